/*
 * Request subtype with no fields beyond those inherited from Request.
 */
package com.melverel.xekele.request;

public class DownloadContactsRequest extends Request {

    private static final long serialVersionUID = 1L;
}
