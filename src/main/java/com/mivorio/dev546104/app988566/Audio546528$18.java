package com.mivorio.dev546104.app988566;

/**
 * Shows dialog 2 with only the item's title and description; artist, album, year and genre are
 * always blank.
 */
final class Audio546528$18 implements Runnable {
    final Audio546528 outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio546528.stopBusyDialog(outer);
        Audio546528.removeToasts(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoGenre = "";
        outer.trackInfoDescription = item.description;
        Audio546528.updateAlbumArt(outer);
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }

    Audio546528$18(final Audio546528 audio, final AudioItem item)
    {
        outer = audio;
        this.item = item;
    }
}
