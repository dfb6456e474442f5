/*
 * Serializable featured season with URL, id, title, background, image, colour string, id_iamat,
 * contenido strings, Tracking and atcode.
 */
package com.ralvirix.eltrecetv.models;

import java.io.Serializable;

public class TemporadasDestacadasModel implements Serializable {
    public String url;
    public long nid;
    public String title;
    public BackgroundModel background;
    public ImageModel image;
    public String background_color;
    public String id_iamat;
    public String[] contenido;
    public Tracking tracking;
    public String atcode;
}
