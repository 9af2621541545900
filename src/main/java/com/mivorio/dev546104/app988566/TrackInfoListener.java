/*
 * The single callback through which a track's tags arrive.
 */
package com.mivorio.dev546104.app988566;

/** Hears a track's tags; null when none were found. */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
