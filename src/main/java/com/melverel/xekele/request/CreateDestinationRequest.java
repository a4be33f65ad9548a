/*
 * Public-field request describing a new destination site, where Jackson maps each English field to
 * a Spanish JSON key, for example name to nombre_sitio and city to ciudad.
 */
package com.melverel.xekele.request;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

public class CreateDestinationRequest implements Serializable {

    public static final long serialVersionUID = 1L;
    public String method;
    public String imei;
    @JsonProperty("codigo_sitio")
    public String code;
    @JsonProperty("nombre_sitio")
    public String name;
    @JsonProperty("direccion")
    public String address;
    @JsonProperty("ciudad")
    public String city;
    @JsonProperty("estado")
    public String state;
    @JsonProperty("pais")
    public String country;
    @JsonProperty("codigo_postal")
    public String postalZip;
    @JsonProperty("uso_horario")
    public int timeZone;
    /**
     * Primitive doubles, so unset coordinates serialize as 0.0 and are not omitted; timeZone
     * likewise goes out as 0.
     */
    @JsonProperty("latitud")
    public double latitude;
    @JsonProperty("longitud")
    public double longitude;
    @JsonProperty("fecha_creacion")
    public String date;
    @JsonProperty("company_code")
    public String companyCode;

}
