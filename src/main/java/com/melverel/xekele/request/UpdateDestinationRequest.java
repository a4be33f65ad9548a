/*
 * Public-field request for editing a destination that uses the same Spanish JSON keys as the
 * create request and adds the site identifier under id_sitio.
 */
package com.melverel.xekele.request;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

public class UpdateDestinationRequest implements Serializable {

    private static final long serialVersionUID = 1L;
    public String method;
    public String imei;
    /**
     * Identifies the site being updated, kept apart from code, which is sent as codigo_sitio.
     */
    @JsonProperty("id_sitio")
    public String id;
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
    /**
     * Primitive fields, so an unset time zone or coordinate serializes as 0 and is not omitted.
     */
    @JsonProperty("uso_horario")
    public int timeZone;
    @JsonProperty("latitud")
    public double latitude;
    @JsonProperty("longitud")
    public double longitude;
    @JsonProperty("fecha_creacion")
    public String date;
    @JsonProperty("company_code")
    public String companyCode;


}
