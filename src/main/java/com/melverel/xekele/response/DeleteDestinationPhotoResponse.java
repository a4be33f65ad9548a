/*
 * Outcome of a photo deletion, holding a status, an integer result and the photo id read from
 * id_sitio_foto.
 */
package com.melverel.xekele.response;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

public class DeleteDestinationPhotoResponse implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public String status;
	public int result;
	
	@JsonProperty("id_sitio_foto")
	public String photoId;

}
