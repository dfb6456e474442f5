/*
 * Serializable video with status, duration, preview image, provider and one VideoStreamModel per
 * resolution.
 */
package com.ralvirix.eltrecetv.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class VideoModel implements Serializable {

    public int status;
    public int duration;
    public ImageModel image;
    public String provider;
    /**
     * Gson maps digit-leading keys like 240p to valid field names.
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
