/*
 * The fallback for when a lookup on Audio546819 yields nothing but the item: it ends the pending
 * lookup, writes the item's title and description, blanks artist, album, genre and comment, and
 * opens the info dialog.
 */
package com.mivorio.dev546104.app988566;

final class Audio546819InfoRunnable implements Runnable {
    final Audio546819 owner;
    final AudioItem item;

    Audio546819InfoRunnable(Audio546819 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * This is the same result as a null TrackInfo: only title and description come from the item.
     * Here the pending item is cleared before the fields are filled.
     */
    @Override
    public final void run() {
        this.owner.removeDialog(Audio546528.DIALOG_GETTING_TRACK_INFO);
        this.owner.pendingTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoGenre = "";
        this.owner.trackInfoComment = "";
        this.owner.trackInfoDescription = this.item.description;
        // The scroll position goes back to 0, so the dialog opens at the top of the new text.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio546528.DIALOG_TRACK_INFO);
    }
}
