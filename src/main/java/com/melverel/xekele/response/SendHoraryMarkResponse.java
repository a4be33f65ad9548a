/*
 * Adds nothing, so a result is read exactly as SendVisitMarkResponse reads it.
 */
package com.melverel.xekele.response;

/**
 * The answer to an attendance mark: the same result as a visit mark's.
 */
public class SendHoraryMarkResponse extends SendVisitMarkResponse {

    private static final long serialVersionUID = 1L;

}
