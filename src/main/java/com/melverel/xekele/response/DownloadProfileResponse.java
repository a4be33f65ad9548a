/*
 * Profile download response that holds the device IMEI and a Tecnico object read from the JSON key
 * result, with plain getters and setters.
 */
package com.melverel.xekele.response;

import com.melverel.xekele.tecnicos.Tecnico;

import org.codehaus.jackson.annotate.JsonProperty;

public class DownloadProfileResponse extends Response {

    private static final long serialVersionUID = 1L;

    @JsonProperty("result")
    private Tecnico result;

    @JsonProperty("imei")
    private String imei;


    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public Tecnico getResult() {
        return result;
    }

    public void setResult(Tecnico result) {
        this.result = result;
    }

}
