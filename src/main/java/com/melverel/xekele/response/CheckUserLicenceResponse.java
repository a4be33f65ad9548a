/*
 * A server answer whose int result defaults to 0 when the JSON leaves it out.
 */
package com.melverel.xekele.response;

/**
 * result is the licence id the server gives the device.
 */
public class CheckUserLicenceResponse extends Response {

    private static final long serialVersionUID = 1L;
    private int result;

    public int getResult() {
        return result;
    }

}
