package com.mivorio.dev546104.app988566;

import android.widget.Toast;

final class Audio546819ErrorRunnable implements Runnable {
    final Audio546819 audio;

    Audio546819ErrorRunnable(Audio546819 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
