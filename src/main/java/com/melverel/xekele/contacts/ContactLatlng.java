/*
 * A read-only record that Jackson builds from one entry of the locations download, writing the
 * annotated private fields directly because there are no setters. ContactLocation copies its
 * coordinates and time.
 */
package com.melverel.xekele.contacts;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One position of a contact as the locations download sends it.
 */
public class ContactLatlng {

	/**
	 * ContactManager matches this against Contact.getId, not against a phone number.
	 */
	@JsonProperty(value="id_usuario")
	private String id_usuario;

	@JsonProperty(value="latitud")
	private double latitude;

	@JsonProperty(value="longitud")
	private double longitude;

	/**
	 * Jackson reads it from epoch milliseconds or an ISO-8601 text.
	 */
	@JsonProperty(value="fecha")
	private Date date;

	public String getId_usuario() {
		return id_usuario;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public Date getDate() {
		return date;
	}

}
