/*
 * The fallback for when a lookup gives nothing beyond the item itself: it fills the activity's
 * track-info fields and replaces the progress dialog with the info dialog.
 */
package com.mivorio.dev546104.app988566;

/**
 * Shows DIALOG_TRACK_INFO with only the item's title and description; artist, album and year are always
 * blank.
 */
final class Audio546528InfoRunnable implements Runnable {
    final Audio546528 outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        outer.removeDialog(Audio546528.DIALOG_GETTING_TRACK_INFO);
        outer.trackInfoTitle = item.title;
        // These fields become blank rather than keeping an earlier track's artist, album and year.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        // Every field is assigned before this call, so the dialog is requested with this track's
        // values.
        outer.showDialog(Audio546528.DIALOG_TRACK_INFO);
    }

    Audio546528InfoRunnable(final Audio546528 outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
}
