/*
 * Serializable request that holds a device IMEI and a method name fixed when the object is
 * constructed.
 */
package com.melverel.xekele.request;

import java.io.Serializable;

public class CheckUserLicenceRequest implements Serializable {

    private static final long serialVersionUID = 1L;
    @SuppressWarnings("unused")
    private final String method;
    private String imei;

    public CheckUserLicenceRequest() {
        super();
        // Calls the overridable getMethod, so a subclass override decides the stored name.
        this.method = getMethod();
    }

    public String getMethod() {
        return "CheckUserLicence";
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

}
