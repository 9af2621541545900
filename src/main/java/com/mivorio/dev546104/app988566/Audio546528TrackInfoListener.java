/*
 * The success path of a TrackInfo lookup on Audio546528: title and description always come from
 * the item, and artist, album and year come from the result.
 */
package com.mivorio.dev546104.app988566;

/**
 * Fills the activity's track info fields from one lookup result and then shows DIALOG_TRACK_INFO.
 */
final class Audio546528TrackInfoListener implements TrackInfoListener {
    final Audio546528 outer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // The progress dialog goes first, so it is not left behind the info dialog.
        outer.removeDialog(Audio546528.DIALOG_GETTING_TRACK_INFO);
        outer.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year.
        if(trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        // All the fields and the flag are set before this call, so the dialog is requested only
        // after its values are in place.
        outer.showDialog(Audio546528.DIALOG_TRACK_INFO);
    }

    Audio546528TrackInfoListener(final Audio546528 outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
}
