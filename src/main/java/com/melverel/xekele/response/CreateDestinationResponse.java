/*
 * Outcome of creating a destination, where result is compared against CREATED_SUESSFULL 1,
 * UPDATED_SUESSFULL 0 and ERROR -1.
 */
package com.melverel.xekele.response;

import java.io.Serializable;

public class CreateDestinationResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    public String imei;
    public String status;
    public int result;

    public static final int CREATED_SUESSFULL = 1;
    public static final int UPDATED_SUESSFULL = 0;
    public static final int ERROR = -1;

}
