/*
 * A Response whose constructor copies its code and status arguments into the inherited fields.
 */
package com.melverel.xekele.response;

public class UpdateUserDataResponse extends Response {

    private static final long serialVersionUID = 1L;

    public UpdateUserDataResponse(int code, String status, String message) {
        super();
        this.code = code;
        this.status = status;
    }

}
