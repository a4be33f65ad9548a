package com.melverel.xekele.response;

public class UpdateUserDataResponse extends Response {

    private static final long serialVersionUID = 1L;
    private String message;

    public UpdateUserDataResponse(int code, String status, String message) {
        super();
        this.code = code;
        this.status = status;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

}
