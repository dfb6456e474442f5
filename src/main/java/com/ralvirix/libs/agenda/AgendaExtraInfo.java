package com.ralvirix.libs.agenda;

import java.io.Serializable;

/**
 * A day (name "dd/MM/yy", extra = order) or a track (name = title, extra = colour "RRGGBB") of the
 * agenda.
 */
public class AgendaExtraInfo implements Serializable {

    private final String id;
    private final String name;
    private final String extra;

    /**
     * What extra holds depends on the kind: a day's order, or a track's colour.
     */
    public AgendaExtraInfo(String id, String name, String extra) {
        this.id = id;
        this.name = name;
        this.extra = extra;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getExtra() {
        return extra;
    }
}
