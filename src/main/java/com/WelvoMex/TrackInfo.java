package com.WelvoMex;

/** The tags of a track's file. */
public class TrackInfo {
    /**
     * Each field is null when the file has no such tag.
     */
    public String title, artist, album, year;
}
