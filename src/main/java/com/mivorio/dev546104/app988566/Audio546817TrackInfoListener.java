/*
 * The success path of a TrackInfo lookup on Audio546817: it ends the pending lookup, fills title
 * and description from the item and artist, album and year from the result, blanks the shoutcast
 * field and shows the info dialog.
 */
package com.mivorio.dev546104.app988566;

final class Audio546817TrackInfoListener implements TrackInfoListener {
    final Audio546817 owner;
    final AudioItem item;

    Audio546817TrackInfoListener(Audio546817 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is dismissed before dialog 2 is shown.
        owner.removeDialog(Audio546817.DIALOG_GETTING_TRACK_INFO);
        // State is cleared first. Clearing after the assignments below would wipe them.
        owner.metadataTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        // A null trackInfo still opens the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // No shoutcast value is taken from TrackInfo here, so the field is blanked rather than
        // left holding the previous track's value.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The track info is refreshed only after all fields are assigned, so it reflects the new
        // values.
        owner.trackInfoScrollY = 0;
        // showingTrackInfo is already true by the time showDialog is called.
        owner.showingTrackInfo = true;
        owner.showDialog(Audio546817.DIALOG_TRACK_INFO);
    }
}
