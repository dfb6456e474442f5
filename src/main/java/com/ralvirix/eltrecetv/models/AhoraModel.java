/*
 * Serializable holder of one item's public fields: ids, title, status, image, background, live
 * stream, tracking, share data and comment and like counts.
 */
package com.ralvirix.eltrecetv.models;

import java.io.Serializable;

public class AhoraModel implements Serializable {
    public long nid;
    public String title;
    public String status;
    public String type;
    public long programa_nid;
    public ImageModel image;
    public String[] contenido;
    public BackgroundModel background;
    public VivoModel vivo;
    public Tracking tracking;
    public C13ShareData c13_share_data;
    public long comment_count;
    public int comment;
    public long likes_count;
}
