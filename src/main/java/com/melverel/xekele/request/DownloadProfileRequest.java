/*
 * Profile download request that adds a single flag, serialized as withPhoto.
 */
package com.melverel.xekele.request;

import org.codehaus.jackson.annotate.JsonProperty;

public class DownloadProfileRequest extends Request {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to false, so withPhoto goes out false unless setDownloadPhoto(true) is called.
     */
    @JsonProperty("withPhoto")
    private boolean downloadPhoto;

    public boolean getDownloadPhoto() {

        return downloadPhoto;
    }

    public void setDownloadPhoto(boolean downloadPhoto) {

        this.downloadPhoto = downloadPhoto;
    }


}
