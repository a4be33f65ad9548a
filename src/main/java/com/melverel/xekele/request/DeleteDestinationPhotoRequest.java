/*
 * Request naming the destination photo to delete, sent as id_destination_photo, with a method name
 * the caller sets.
 */
package com.melverel.xekele.request;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

public class DeleteDestinationPhotoRequest implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public String method;
	
	@JsonProperty("id_destination_photo")
	public String photoId;

}
