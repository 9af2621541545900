package com.mivorio.dev546104.app988566;

final class Audio546819TrackInfoListener implements TrackInfoListener {
    final Audio546819 audio;
    final AudioItem item;

    Audio546819TrackInfoListener(Audio546819 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Fills the track-info fields from the item and the fetched info, then shows dialog 2 in place
     * of dialog 3.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.audio.removeDialog(3);
        this.audio.pendingTask = null;
        this.audio.trackInfoTitle = this.item.title;
        // With no info, artist, album and genre become empty strings instead of keeping the
        // previous track's values.
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoGenre = info.genre;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoGenre = "";
        }
        // The comment is always cleared, because TrackInfo supplies none here.
        this.audio.trackInfoComment = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        // The flag is set before showDialog, so it is already true when dialog 2 is created.
        this.audio.showingTrackInfo = true;
        this.audio.pendingItem = null;
        this.audio.showDialog(2);
    }
}
