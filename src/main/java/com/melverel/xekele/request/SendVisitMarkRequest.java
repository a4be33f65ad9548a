/*
 * Request body for one visit. The constructor names the method, and the setters fill the annotated
 * fields, which Jackson writes as codigo_sitio, latitud, longitud and fecha_registro.
 */
package com.melverel.xekele.request;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A visit registered at a destination; the class sets its own method.
 */
public class SendVisitMarkRequest extends Request {

    private static final long serialVersionUID = 1L;

    @JsonProperty("codigo_sitio")
    private String destinationCode;
    @JsonProperty("latitud")
    private double latitude;
    @JsonProperty("longitud")
    private double longitude;
    @JsonProperty("fecha_registro")
    private String registeredDate;

    public SendVisitMarkRequest() {
        super();
        // SendHoraryMarkRequest overwrites this value after calling super().
        setMethod("SendVisitMark");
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
        // The date text is sent exactly as given; nothing here checks its format.
        this.registeredDate = registeredDate;
    }

}
