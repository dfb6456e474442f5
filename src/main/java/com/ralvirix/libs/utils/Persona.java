package com.ralvirix.libs.utils;

import java.io.Serializable;

/**
 * A person of the atcode's "people" list (a speaker of an agenda event). Serializable because it
 * travels inside an AgendaClass as an Intent or Bundle extra.
 */
public class Persona implements Serializable {

    private final String id;
    private final String name;
    private final String position;
    private final String company;
    private final String twitter;
    private final String photo;
    private final String bio;
    private final String category;

    /**
     * Values are kept as given, nulls included; nothing here checks them.
     */
    public Persona(String id, String name, String position, String company, String twitter, String photo, String bio, String category) {
        this.id = id;
        this.name = name;
        this.position = position;
        this.company = company;
        this.twitter = twitter;
        this.photo = photo;
        this.bio = bio;
        this.category = category;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPosition() {
        return position;
    }

    public String getCompany() {
        return company;
    }

    /** The photo's media id. */
    public String getPhoto() {
        return photo;
    }
}
