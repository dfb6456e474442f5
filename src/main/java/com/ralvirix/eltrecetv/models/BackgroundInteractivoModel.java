/*
 * Serializable file record for a background image: ids, name, URI, MIME type, size, status,
 * timestamp, alt text, title and pixel dimensions.
 */
package com.ralvirix.eltrecetv.models;

import java.io.Serializable;

public class BackgroundInteractivoModel implements Serializable {
    public int fid;
    public int uid;
    public String filename;
    public String uri;
    public String filemime;
    public int filesize;
    public int status;
    public int timestamp;
    public String alt;
    public String title;
    public int width;
    public int height;
}
