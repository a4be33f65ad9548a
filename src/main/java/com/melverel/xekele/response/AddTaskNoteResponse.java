/*
 * Response for adding a task note that sets the inherited code and status and keeps an extra
 * integer result value.
 */
package com.melverel.xekele.response;

public class AddTaskNoteResponse extends Response {

    private int response_value;

    public AddTaskNoteResponse(int code, String status, int response_value) {

        super();
        this.code = code;
        this.status = status;
        this.response_value = response_value;
    }

    public int getResponseValue() {

        return response_value;
    }
}
