package com.ralvirix.libs.agenda;

import com.ralvirix.libs.utils.Persona;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One agenda activity: its day and track ids, its time ("H:mm") and its speakers. Serializable
 * because it travels as an Intent or Bundle extra.
 */
public class AgendaClass implements Serializable {

    private final String title;
    private final String description;
    private final String day;
    private final String track;
    private final String time;
    private final ArrayList<Persona> speakers;

    /**
     * speakers may be null; it is kept as an empty list so getSpeaker never has to check.
     */
    public AgendaClass(String title, String description, String day, String track, String time, ArrayList<Persona> speakers) {
        this.title = title;
        this.description = description;
        this.day = day;
        this.track = track;
        this.time = time;
        this.speakers = speakers == null ? new ArrayList<Persona>() : speakers;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getDay() {
        return day;
    }

    public String getTrack() {
        return track;
    }

    public String getTime() {
        return time;
    }

    /**
     * The held list, not a copy: changes made through it show up here.
     */
    public ArrayList<Persona> getSpeakers() {
        return speakers;
    }

    /** The first speaker, or null when the activity has none. */
    public Persona getSpeaker() {
        // Only the first speaker is returned even when there are several.
        return speakers.isEmpty() ? null : speakers.get(0);
    }
}
