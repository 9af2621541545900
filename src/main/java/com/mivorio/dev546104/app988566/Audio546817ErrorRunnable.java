/*
 * The failure handler of a track-info lookup on Audio546817, holding the activity that it acts on.
 */
package com.mivorio.dev546104.app988566;

import android.widget.Toast;

/**
 * Failure path: dismisses dialog 3 and shows a long toast instead of the info dialog.
 */
final class Audio546817ErrorRunnable implements Runnable {
    final Audio546817 owner;

    Audio546817ErrorRunnable(Audio546817 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio546817.DIALOG_GETTING_TRACK_INFO);
        // On this path metadataTask and pendingItem stay as they are, unlike in
        // Audio546817InfoRunnable.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
