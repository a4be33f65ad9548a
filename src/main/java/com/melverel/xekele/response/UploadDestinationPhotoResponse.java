/*
 * Photo upload outcome holding a status, a result string, the relative_path value and the
 * destination id read from id_sitio.
 */
package com.melverel.xekele.response;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

public class UploadDestinationPhotoResponse implements Serializable {

    private static final long serialVersionUID = 1L;
    public String status;
    
    @JsonProperty("result")
    public String result;

    @JsonProperty("relative_path")
    public String path;
    
    @JsonProperty("id_sitio")
    public String destinyId;

}
