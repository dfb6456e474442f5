/*
 * Serializable season record with title, backgrounds, colour string, share data, counts, type and
 * URL.
 */
package com.ralvirix.eltrecetv.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TemporadaModel implements Serializable {
    public long nid;
    public String title;
    /**
     * Gson reads the JSON key field_bg_interactivo into the differently named field below.
     */
    @SerializedName("field_bg_interactivo")
    public BackgroundInteractivoModel backgroundInteractivo;
    public BackgroundModel background;
    public String background_color;
    public C13ShareData c13_share_data;
    public long comment_count;
    public int likes_count;
    public String type;
    public String url;

}
