/*
 * A server answer that carries one ApplicationUpdate as its result, alongside the inherited code
 * and status.
 */
package com.melverel.xekele.response;

public class AppActualizationResponse extends Response {

    private static final long serialVersionUID = 1L;
    private ApplicationUpdate result;

    public ApplicationUpdate getResult() {
        return result;
    }

}
