/*
 * Serializable label with a page type and a link string.
 */
package com.ralvirix.eltrecetv.models;

import java.io.Serializable;

public class ManchetaModel implements Serializable {
    public String label;
    public String pagetype;
    public String link;
}
