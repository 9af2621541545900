package com.mivorio.dev546104.app988566;

final class Audio546819InfoRunnable implements Runnable {
    final Audio546819 audio;
    final AudioItem item;

    Audio546819InfoRunnable(Audio546819 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * This is the same result as a null TrackInfo: only title and description come from the item.
     * Here the pending item is cleared before the fields are filled.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.pendingTask = null;
        this.audio.pendingItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoGenre = "";
        this.audio.trackInfoComment = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
