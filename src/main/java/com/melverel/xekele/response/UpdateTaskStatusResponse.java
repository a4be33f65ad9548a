/*
 * Task status update outcome whose result is compared against SUCESSFULL 1, Invalid_Task_Id 0 and
 * SERVER_ERROR -1, alongside status and IMEI.
 */
package com.melverel.xekele.response;

import java.io.Serializable;

public class UpdateTaskStatusResponse implements Serializable {

    private static final long serialVersionUID = 1L;
    public String status;
    public String imei;
    public int result;

    public static final int SUCESSFULL = 1;
    public static final int SERVER_ERROR = -1;
    public static final int Invalid_Task_Id = 0;

}
