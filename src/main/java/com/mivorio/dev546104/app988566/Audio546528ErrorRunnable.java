/*
 * The failure path of a track-info lookup on Audio546528, holding the activity that it acts on.
 */
package com.mivorio.dev546104.app988566;

import android.widget.Toast;

/**
 * Dismisses DIALOG_GETTING_TRACK_INFO and shows a long toast saying track info is unavailable.
 */
final class Audio546528ErrorRunnable implements Runnable {
    final Audio546528 outer;

    @Override
    public final void run()
    {
        // The progress dialog is removed before the toast, so the two are not left on screen
        // together.
        outer.removeDialog(Audio546528.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio546528ErrorRunnable(final Audio546528 outer)
    {
        this.outer = outer;
    }
}
