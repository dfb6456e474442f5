/*
 * Serializable live source: rtsp, rtmp, youtubeVideo, akamai and iframe strings, a provider and a
 * QualitiesModel.
 */
package com.ralvirix.eltrecetv.models;

import java.io.Serializable;

public class VivoModel implements Serializable {
    public String rtsp;
    public String rtmp;
    public String provider;
    public String youtubeVideo;
    public String akamai;
    public QualitiesModel qualities;
    public String iframe;
}
