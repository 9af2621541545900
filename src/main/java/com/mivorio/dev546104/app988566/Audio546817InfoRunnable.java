/*
 * The fallback for when a lookup yields only the item: it ends the pending lookup, writes the
 * item's title and description, blanks the other fields and opens the info dialog.
 */
package com.mivorio.dev546104.app988566;

/**
 * Fallback that shows the track-info dialog with only the item's title and description filled in.
 */
final class Audio546817InfoRunnable implements Runnable {
    final Audio546817 owner;
    final AudioItem item;

    Audio546817InfoRunnable(Audio546817 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio546817.DIALOG_GETTING_TRACK_INFO);
        // Setting metadataTask and pendingItem to null marks the lookup as finished before the
        // dialog opens.
        owner.metadataTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll position goes back to 0, so the new text is shown from its top and not where
        // the previous track was scrolled.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio546817.DIALOG_TRACK_INFO);
    }
}
