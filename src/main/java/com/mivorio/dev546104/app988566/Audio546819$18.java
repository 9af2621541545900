package com.mivorio.dev546104.app988566;

final class Audio546819$18 implements Runnable {
    final Audio546819 audio;
    final AudioItem item;

    Audio546819$18(Audio546819 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * This is the same result as a null TrackInfo: only title and description come from the item.
     * Here access$5500 runs before the fields are filled.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio546819.access$5300(this.audio);
        Audio546819.access$5500(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoGenre = "";
        this.audio.trackInfoComment = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio546819.access$5100(this.audio);
        this.audio.trackInfoDialogShown = true;
        this.audio.showDialog(2);
    }
}
