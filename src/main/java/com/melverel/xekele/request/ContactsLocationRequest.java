/*
 * Request subtype that adds no fields and only fixes its own serialization version.
 */
package com.melverel.xekele.request;

public class ContactsLocationRequest extends Request{

	private static final long serialVersionUID = 1L;
}
