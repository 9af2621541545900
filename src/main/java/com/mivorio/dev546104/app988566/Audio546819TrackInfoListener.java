/*
 * The success path of a TrackInfo lookup on Audio546819: it clears pendingTask, writes title and
 * description from the item and artist, album and genre from the result, clears the comment and
 * pendingItem, and replaces the progress dialog with the info dialog.
 */
package com.mivorio.dev546104.app988566;

final class Audio546819TrackInfoListener implements TrackInfoListener {
    final Audio546819 owner;
    final AudioItem item;

    Audio546819TrackInfoListener(Audio546819 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Fills the track-info fields from the item and the fetched info, then shows dialog 2 in place
     * of dialog 3.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(Audio546528.DIALOG_GETTING_TRACK_INFO);
        // The finished task is no longer referenced once the fields start to be filled.
        this.owner.pendingTask = null;
        this.owner.trackInfoTitle = this.item.title;
        // With no info, artist, album and genre become empty strings instead of keeping the
        // previous track's values.
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoGenre = info.genre;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoGenre = "";
        }
        // The comment is always cleared, because TrackInfo supplies none here.
        this.owner.trackInfoComment = "";
        this.owner.trackInfoDescription = this.item.description;
        // The scroll position goes back to 0, so the dialog opens at the top of the new text.
        this.owner.trackInfoScrollY = 0;
        // The flag is set before showDialog, so it is already true when dialog 2 is created.
        this.owner.showingTrackInfo = true;
        // pendingItem is cleared only after every field is written, while Audio546819InfoRunnable
        // clears it before.
        this.owner.pendingItem = null;
        this.owner.showDialog(Audio546528.DIALOG_TRACK_INFO);
    }
}
