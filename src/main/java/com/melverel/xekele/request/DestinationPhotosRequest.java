/*
 * Request for a destination's photos that identifies the destination under the JSON key id_sitio,
 * with a method the caller sets.
 */
package com.melverel.xekele.request;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

public class DestinationPhotosRequest implements Serializable{

	private static final long serialVersionUID = 1L;
    public String method;
    
    @JsonProperty("id_sitio")
    public String destinationId;

}
