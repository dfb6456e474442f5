/*
 * Serializable content item: title, volanta, images, body, video, share data, status, tracking
 * codes and comment and like counts, all public and mutable.
 */
package com.ralvirix.eltrecetv.models;

import java.io.Serializable;
import java.util.List;

public class ContenidoModel implements Serializable {

    public long nid;
    public String type;
    public String title;
    public String volanta;
    public long published;
    public String masthead;
    public List<ImageModel> images;
    public BodyModel body;
    public VideoModel video;
    public C13ShareData c13_share_data;
    public int status;
    /**
     * Uses the inner TrackingCM type rather than the shared Tracking model, carrying only a
     * comscore and a ga string.
     */
    public TrackingCM tracking;
    public long comment_count;
    public int comment;
    public long likes_count;

    /**
     * Inner, non-static and Serializable, so it is serialized together with its ContenidoModel.
     */
    public class TrackingCM implements Serializable {
        public String comscore;
        public String ga;
    }
}
