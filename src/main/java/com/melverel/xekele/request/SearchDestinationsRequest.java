/*
 * Destination search request carrying a pattern and a company code, sent as company_code, plus a
 * method the caller sets.
 */
package com.melverel.xekele.request;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

public class SearchDestinationsRequest implements Serializable{

	private static final long serialVersionUID = 1L;
	
	public String method;
    
    @JsonProperty("company_code")
    public String companyCode;
    
    public String pattern;

}
