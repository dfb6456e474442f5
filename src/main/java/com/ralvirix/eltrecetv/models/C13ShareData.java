/*
 * Serializable share record: title, share and plain URLs, a bundle string, a total, per-network
 * counts, an entity id and per-network last-update values.
 */
package com.ralvirix.eltrecetv.models;

import java.io.Serializable;

public class C13ShareData implements Serializable {
    public String title;
    public String url_share;
    public String bundle;
    public String url;
    public int total;
    public long facebook;
    public long twitter;
    public long email;
    public long gplus;
    public long entity_id;
    public long last_update_facebook;
    public long last_update_twitter;
    public long last_update_gplus;
}
