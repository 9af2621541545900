package com.mivorio.dev546104.app988566;

final class Audio546817TrackInfoListener implements TrackInfoListener {
    final Audio546817 audio;
    final AudioItem item;

    Audio546817TrackInfoListener(Audio546817 audioActivity, AudioItem audioItem) {
        audio = audioActivity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is dismissed before dialog 2 is shown.
        audio.removeDialog(3);
        // State is cleared first. Clearing after the assignments below would wipe them.
        audio.metadataTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        // A null trackInfo still opens the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The track info is refreshed only after all fields are assigned, so it reflects the new
        // values.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(0x2);
    }
}
