/*
 * Reads settings from the default shared preferences on each call, with no caching.
 */
package com.mivorio.dev546104.app988566;

import android.content.Context;
import android.preference.PreferenceManager;

/** The audio screens' settings, kept in the app's default shared preferences. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** How remote tracks are played, saved under "playback_mode"; STREAM until set. */
    public static StreamType getPlaybackMode(Context context) {
        // A stored value that names no StreamType makes valueOf() throw IllegalArgumentException.
        return StreamType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("playback_mode", StreamType.STREAM.name()));
    }
}
