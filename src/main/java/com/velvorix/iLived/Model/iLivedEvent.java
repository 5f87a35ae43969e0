package com.velvorix.iLived.Model;

import java.io.Serializable;

/**
 * One timed event of events.json: its whole JSON object as properties, its type and its start and
 * end timecodes ("HH:MM:SS:FF"). It travels as an Intent extra and a fragment argument.
 */
public class iLivedEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String properties;
    private final String type;
    private final String start;
    private final String end;

    public iLivedEvent(String properties, String type, String start, String end) {
        this.properties = properties;
        this.type = type;
        this.start = start;
        this.end = end;
    }

    public String getProperties() {
        return properties;
    }

    public String getType() {
        return type;
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }
}
