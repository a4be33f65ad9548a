/*
 * A server answer whose results array Jackson turns into Contact objects, each read through that
 * class's own annotated keys.
 */
package com.melverel.xekele.response;

import com.melverel.xekele.contacts.Contact;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class DownloadContactsResponse extends Response {

    private static final long serialVersionUID = 1L;

    /**
     * Read from the JSON key results; it stays null when that key is absent.
     */
    @JsonProperty("results")
    private List<Contact> contacts;

    public List<Contact> getContacts() {
        return contacts;
    }

}
