/*
 * Response holding only the inherited code and status, both set by its constructor.
 */
package com.melverel.xekele.response;

public class ChangeTaskDueDateResponse extends Response {


    public ChangeTaskDueDateResponse(int code, String status) {

        super();
        this.code = code;
        this.status = status;
    }
   
}
