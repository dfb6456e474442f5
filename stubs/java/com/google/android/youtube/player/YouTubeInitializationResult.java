/*
 * Stand-in for the YouTube Android Player API's YouTubeInitializationResult (the player API is
 * not served by a public registry; a player is not rebuilt: see YouTubePlayer).
 */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS,
    SERVICE_MISSING
}
