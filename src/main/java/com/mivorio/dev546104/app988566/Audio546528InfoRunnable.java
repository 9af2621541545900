package com.mivorio.dev546104.app988566;

/**
 * Shows dialog 2 with only the item's title and description; artist, album and year are always
 * blank.
 */
final class Audio546528InfoRunnable implements Runnable {
    final Audio546528 outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio546528InfoRunnable(final Audio546528 audio, final AudioItem item)
    {
        outer = audio;
        this.item = item;
    }
}
