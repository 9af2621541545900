/*
 * The failure handler of a track-info lookup on Audio546819: it drops the progress dialog and then
 * shows a long toast, leaving pendingTask and pendingItem as they are.
 */
package com.mivorio.dev546104.app988566;

import android.widget.Toast;

final class Audio546819ErrorRunnable implements Runnable {
    final Audio546819 owner;

    Audio546819ErrorRunnable(Audio546819 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio546528.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
