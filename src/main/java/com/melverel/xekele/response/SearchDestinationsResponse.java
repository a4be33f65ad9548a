/*
 * Destination search outcome holding a status, the pattern, a count and the list of Destination
 * results.
 */
package com.melverel.xekele.response;

import com.melverel.xekele.destination.Destination;

import java.io.Serializable;
import java.util.List;

public class SearchDestinationsResponse implements Serializable {

    private static final long serialVersionUID = 1L;
    public String status;
    public String pattern;
    public int count;
    public List<Destination> results;
}
