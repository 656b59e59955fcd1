package com.dev.app.georg.alrassi;

/** The tags of an audio file; a field is null when the file has no such tag. */
public class LocalTrackMetadata {
    public String title;
    public String album;
    public String artist;
    public String year;
}
