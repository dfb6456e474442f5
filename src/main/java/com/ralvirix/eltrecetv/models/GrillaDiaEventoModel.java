/*
 * Serializable schedule event with integer inicio and fin values, title, id, image and atcode.
 */
package com.ralvirix.eltrecetv.models;

import java.io.Serializable;

public class GrillaDiaEventoModel implements Serializable {
    public int inicio;
    public String title;
    public int fin;
    public int nid;
    public ImageModel image;
    public String atcode;
}
