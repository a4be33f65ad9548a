/*
 * A plain holder for one contact's identity and contact details. Jackson fills it from the
 * download by setting the annotated private fields directly, and ContactManager fills it from a
 * peers row through the setters. Only id, name, email and phone are set from the table. lastName1
 * and lastName2 have getters but no setters, so only the JSON keys fill them.
 */
package com.melverel.xekele.contacts;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A peer of the technician. Jackson maps the annotated JSON keys of the contacts download onto the
 * fields; the local copy lives in the peers table.
 */
public class Contact {

	@JsonProperty(value="id_usuario")
	private String id;

	@JsonProperty(value="username")
	private String username;

	@JsonProperty(value="nombre")
	private String name;

	@JsonProperty(value="apellido1")
	private String lastName1;

	@JsonProperty(value="apellido2")
	private String lastName2;

	/**
	 * ContactManager stores this number with its separators stripped and uses it as the key of its
	 * map.
	 */
	@JsonProperty(value="numero")
	private String phoneNumber;

	@JsonProperty(value="email")
	private String email;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLastName1() {
		return lastName1;
	}

	public String getLastName2() {
		return lastName2;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
