/*
 * A subclass of Audio546528 with its own toolbar title and two more track-info fields, genre and
 * comment, which its helper classes fill in.
 */
package com.mivorio.dev546104.app988566;

import android.os.Bundle;

/**
 * The Audio546528 screen under its own title, showing the parent's playlist. Its helper classes
 * (Audio546819MetadataListener, Audio546819TrackInfoListener, Audio546819InfoRunnable and
 * Audio546819ErrorRunnable) are the parent's; they also name a genre and a comment, which the
 * parent does not keep.
 */
public class Audio546819 extends Audio546528 {
    /**
     * Package-private so that Audio546819TrackInfoListener and Audio546819InfoRunnable can write
     * it directly.
     */
    String trackInfoGenre;

    String trackInfoComment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio546819_activity_title);
    }
}
