package com.melverel.xekele.request;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * An attendance mark (action 1 in, 2 out) at a destination; the class sets its own method.
 */
public class SendHoraryMarkRequest extends Request {

    private static final long serialVersionUID = 1L;

    @JsonProperty("accion")
    private int action;
    @JsonProperty("codigo_sitio")
    private String destinationCode;
    @JsonProperty("latitud")
    private double latitude;
    @JsonProperty("longitud")
    private double longitude;
    @JsonProperty("fecha_registro")
    private String registeredDate;

    public SendHoraryMarkRequest() {
        super();
        setMethod("SendHoraryMark");
    }

    public void setAction(int action) {
        this.action = action;
    }

    public void setDestinationCode(String destinationCode) {
        this.destinationCode = destinationCode;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setregisteredDate(String registeredDate) {
        this.registeredDate = registeredDate;
    }

}
