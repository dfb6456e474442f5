/*
 * Serializable set of per-section TrackItem entries, each holding a ga and a comscore string.
 */
package com.ralvirix.eltrecetv.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Tracking implements Serializable {
    public TrackItem articulos;
    public TrackItem inicio;
    public TrackItem listas;
    public TrackItem vivo;
    public TrackItem interactivo;
    /**
     * Hyphenated JSON keys are not valid Java names, so Gson maps them onto camel-case fields.
     */
    @SerializedName("contenidos-exclusivos")
    public TrackItem contenidosExclusivos;
    @SerializedName("momentos-culminantes")
    public TrackItem momentosCulminantes;
    @SerializedName("capitulos-completos")
    public TrackItem capitulosCompletos;
    /**
     * Non-static inner class, so each instance is bound to an enclosing Tracking.
     */
    public class TrackItem implements Serializable {
        public String ga;
        public String comscore;

    }

}
