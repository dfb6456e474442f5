/*
 * Serializable featured entry with image, an optional video flagged by has_video, a ManchetaModel
 * and a row position.
 */
package com.ralvirix.eltrecetv.models;

import java.io.Serializable;

public class DestacadosModel implements Serializable {

    public long nid;
    public String type;
    public boolean has_video;
    public String title;
    public ImageModel image;
    public ManchetaModel mancheta;
    public VideoModel video;
    public int row_position;
}
