/*
 * Outcome of a destination update, where result is compared against UPDATE_SUESSFULL 1,
 * DESTINY_BELONG_ANOTHER_COMPANY 0 and ERROR -1, plus the site id.
 */
package com.melverel.xekele.response;

import java.io.Serializable;

public class UpdateDestinationResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    public String status;
    public int result;
    public String id_sitio;

    public static final int UPDATE_SUESSFULL = 1;
    public static final int DESTINY_BELONG_ANOTHER_COMPANY = 0;
    public static final int ERROR = -1;
}
