/*
 * Serializable set of four VideoStreamModel entries, one per resolution.
 */
package com.ralvirix.eltrecetv.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class QualitiesModel implements Serializable {
    /**
     * Gson maps keys such as 240p, which can't start a Java identifier, onto these fields.
     */
    @SerializedName("240p")
    public VideoStreamModel p240;
    @SerializedName("360p")
    public VideoStreamModel p360;
    @SerializedName("480p")
    public VideoStreamModel p480;
    @SerializedName("720p")
    public VideoStreamModel p720;

}
