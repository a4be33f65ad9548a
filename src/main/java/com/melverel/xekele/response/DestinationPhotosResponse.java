/*
 * Lists a destination's photos as nested Photo objects whose toString gives a usable location:
 * synced photos get the application's base URL prepended to their relative path, and unsynced ones
 * return the path alone.
 */
package com.melverel.xekele.response;

import com.melverel.xekele.XEKELEAplication;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class DestinationPhotosResponse implements Serializable {

    private static final long serialVersionUID = 1L;
    public String status;

    @JsonProperty("id_destination")
    public String destinationId;

    public List<Photo> result;


    public static class Photo implements Serializable {

        private static final long serialVersionUID = 1L;

        @JsonProperty("id_destination_photo")
        public String id;

        @JsonProperty("relative_path")
        public String path;

        public String data;

        /**
         * Defaults to true, so a photo counts as synced unless something sets this false.
         */
        public boolean isSync = true;

        public String idDestinto;

        @Override
        public boolean equals(Object o) {

            if (this == o)
                return true;

            if (!(o instanceof Photo))
                return false;

            Photo that = (Photo) o;

            // Equality needs both the same id and the same sync flag, so a synced and an unsynced
            // photo with one id differ.
            return this.id.equals(that.id) && this.isSync == that.isSync;
        }
        
        @Override
        public String toString() {
        
            return isSync ? XEKELEAplication.getDestinationPhotosBaseUrl() + path : path;
        }
    }
}
