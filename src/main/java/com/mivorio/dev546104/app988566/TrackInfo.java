/*
 * Holds four tag strings as public fields, read and written directly.
 */
package com.mivorio.dev546104.app988566;

/** A track's tags, as a TrackInfoListener hears them. */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
    public String genre;
}
