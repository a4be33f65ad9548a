/*
 * Holds the id, address and coordinates of a task's site, set once in the constructor and only
 * read afterwards; the coordinates are boxed Doubles, so they may also be null.
 */
package com.melverel.xekele.tasks;

/**
 * The site of a task. A coordinate of Double.POSITIVE_INFINITY means no position.
 */
public class Destiny {

	private String id;
	private String address;
	private Double latitude;
	private Double longitude;

	public Destiny(String id, String address, Double latitude, Double longitude) {
		this.id = id;
		this.address = address;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public String getId() {
		return id;
	}

	public String getAddress() {
		return address;
	}

	public Double getLatitude() {
		return latitude;
	}

	public Double getLongitude() {
		return longitude;
	}
}
