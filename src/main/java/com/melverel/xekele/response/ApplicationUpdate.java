/*
 * A serializable description of one offered version. AppUpdatesPoller stores the whole object in
 * the application and shows name in the notification. It also passes code, name, description and
 * url on to the update screen.
 */
package com.melverel.xekele.response;

import java.io.Serializable;

/**
 * A version of the application the server offers; code is compared with the installed
 * versionCode.
 */
public class ApplicationUpdate implements Serializable {

    private static final long serialVersionUID = 1L;
    private int code;
    private String name;
    private String description;
    /**
     * Passed to the update screen as the extra xekele_download_link.
     */
    private String url;
    private String date;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

}
