/*
 * Request body for the version check. The constructor fixes the method to GetAppActualization.
 * setVersion and setLanguage fill version_code and language_code, which Jackson reads from the
 * annotated private fields.
 */
package com.melverel.xekele.request;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Asks for the latest version of the application; the class sets its own method.
 */
public class AppActualizationRequest extends Request {

    private static final long serialVersionUID = 1L;

    @JsonProperty("version_code")
    private int version;
    @JsonProperty("language_code")
    private String language;

    public AppActualizationRequest() {
        super();
        setMethod("GetAppActualization");
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

}
