/*
 * Extends the visit mark body with an action sent under the key accion.
 */
package com.melverel.xekele.request;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * An attendance mark (action 1 in, 2 out) at a destination: a visit mark's fields plus the
 * action; the class sets its own method.
 */
public class SendHoraryMarkRequest extends SendVisitMarkRequest {

    private static final long serialVersionUID = 1L;

    @JsonProperty("accion")
    private int action;

    public SendHoraryMarkRequest() {
        super();
        // Must run after super(), which sets SendVisitMark. This call overwrites it, so the body
        // names SendHoraryMark.
        setMethod("SendHoraryMark");
    }

    public void setAction(int action) {
        this.action = action;
    }

}
