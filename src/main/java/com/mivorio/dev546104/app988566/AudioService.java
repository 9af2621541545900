package com.mivorio.dev546104.app988566;

/**
 * The audio player service. For now it holds only the calls that the playlist managers make
 * when a playlist is loaded or expanded; they do nothing yet.
 */
public class AudioService {

    public static void playlistLoaded(Playlist playlist) {
    }

    public static void playlistExpanded(Playlist playlist) {
    }
}
