package com.melverel.xekele.response;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

public class SendHoraryMarkResponse extends Response {

    private static final long serialVersionUID = 1L;

    /**
     * The destination id stays null when the server did not register the mark.
     */
    private Result result;

    public Result getResult() {
        return result;
    }

    public static class Result implements Serializable {

        private static final long serialVersionUID = 1L;
        @JsonProperty("id_sitio")
        private String destinationId;
        @JsonProperty("codigo_sitio")
        private String destinationCode;
        @JsonProperty("nombre_sitio")
        private String destinationName;
        @JsonProperty("fecha_registro")
        private String registeredAt;

        public String getDestinationId() {
            return destinationId;
        }

        public String getDestinationCode() {
            return destinationCode;
        }

        public String getDestinationName() {
            return destinationName;
        }

        public String getRegisteredAt() {
            return registeredAt;
        }
    }
}
