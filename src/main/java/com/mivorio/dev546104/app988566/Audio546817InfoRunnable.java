package com.mivorio.dev546104.app988566;

/**
 * Fallback that shows the track-info dialog with only the item's title and description filled in.
 */
final class Audio546817InfoRunnable implements Runnable {
    final Audio546817 audio;
    final AudioItem item;

    Audio546817InfoRunnable(Audio546817 audioActivity, AudioItem audioItem) {
        audio = audioActivity;
        item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.metadataTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
