/*
 * Serializable stream variant: status, rtmp, rtsp, hls and http strings, encoding, bitrate, width,
 * height and ss.
 */
package com.ralvirix.eltrecetv.models;

import java.io.Serializable;

public class VideoStreamModel implements Serializable {
    public int status;
    public String rtmp;
    public String rtsp;
    public String hls;
    public String http;
    public String encoding;
    public int bitrate;
    public int width;
    public int height;
    public String ss;
}
