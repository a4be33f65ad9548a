/*
 * Base of all server answers. code stays 0 and status stays null until a subclass constructor or
 * the deserializer sets them.
 */
package com.melverel.xekele.response;

import java.io.Serializable;

/**
 * Code and status of a server answer; subclasses assign them directly.
 */
public class Response implements Serializable {

    private static final long serialVersionUID = 1L;
    protected int code;
    protected String status;

    public int getCode() {
        return code;
    }

    public String getStatus() {
        return status;
    }

}
