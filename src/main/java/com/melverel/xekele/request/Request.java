/*
 * Base of all request bodies: subclass constructors set method and the caller sets imei. Neither
 * field is annotated, so both are sent under their property names.
 */
package com.melverel.xekele.request;

import java.io.Serializable;

/**
 * Common payload of the lowercase-keyed server: the method to call and the device's imei.
 */
public class Request implements Serializable {

    private static final long serialVersionUID = 1L;
    private String method;
    private String imei;

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

}
