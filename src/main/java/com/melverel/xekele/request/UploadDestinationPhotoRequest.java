/*
 * Photo upload request that pairs the photo payload string with its destination, sent as id_sitio.
 */
package com.melverel.xekele.request;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

public class UploadDestinationPhotoRequest implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	public String method;
    public String photo;
    
    @JsonProperty("id_sitio")
    public String destination;
}
