/*
 * Response carrying the device IMEI and a list of contact coordinates mapped from the JSON key
 * results.
 */
package com.melverel.xekele.response;

import com.melverel.xekele.contacts.ContactLatlng;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class ContactsLocationsResponse extends Response{

	private static final long serialVersionUID = 1L;
	
	private String imei;
	
    @JsonProperty("results")
    private List<ContactLatlng> locations;

    public String getImei() {
        return imei;
    }
    public void setImei(String imei) {
        this.imei = imei;
    }

    public List<ContactLatlng> getLocations() {
        return locations;
    }
    /**
     * Stores the given list itself, so later changes to that list show through getLocations.
     */
    public void setLocations(List<ContactLatlng> results) {
        this.locations = results;
    }

}
