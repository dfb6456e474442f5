/*
 * Serializable image file record: ids, URI, MIME type, size, status, timestamp, title, filename,
 * alt text, and width and height.
 */
package com.ralvirix.eltrecetv.models;

import java.io.Serializable;

public class ImageModel implements Serializable
{
    public long fid;
    public long uid;
    public String uri;
    public String filemime;
    public long filesize;
    public int status;
    public long timestamp;
    public String title;
    public String filename;
    public String alt;
    public int width;
    public int height;
}
