/*
 * Opens the home screen, finds the row titled "Audio 546814" and builds the Audio546814 screen
 * from the intent that row starts. The test then drives the screen as a user would, against real
 * AppServices. It checks the title and the first row, then taps the row to play it. Last, it
 * long-presses the row and picks the first context entry to open the track info dialog. Because
 * controller and services are only set during the test, tearDown relies on the test having reached
 * them.
 */
package com.mivorio.dev546104.app988566;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Audio546814 screen as a user opens and drives it, with the app's real services. */
@RunWith(RobolectricTestRunner.class)
public class Audio546814Test {

    private AppServices services;
    private ActivityController<Audio546814> controller;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        services.destroy();
        // The cache registry is static, so clearing it keeps this test's registration out of later
        // tests.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void opensUnderItsTitleShowsThePlaylistPlaysByTapAndShowsTrackInfo() throws Exception {
        // Every source reports a 1000 ms length and no preparation delay, so playback can start at
        // once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Async tasks run on the calling thread, so their results are in place before the next
        // assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity home = Robolectric.setupActivity(HomeActivity.class);
        ListView screens = (ListView) home.findViewById(android.R.id.list);
        // Looks up the entry by its title rather than by a fixed index; position ends as that
        // row's index.
        int position = 0;
        while (!"Audio 546814".equals(screens.getItemAtPosition(position)))
            position++;
        screens.performItemClick(screens.getChildAt(position), position, position);
        // Robolectric records started activities without launching them, so the screen is built
        // below from this intent.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(Audio546814.class.getName(), next.getComponent().getClassName());

        services = new AppServices();
        controller = Robolectric.buildActivity(Audio546814.class, next).setup();
        Audio546814 screen = controller.get();
        // Lets the services act on what the screen asked for during setup before anything is
        // checked.
        services.run(true);
        assertEquals("Audio 546814", screen.getTitle().toString());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        View row = list.getLayoutManager().findViewByPosition(0);
        assertEquals("523 Hz tone", text(row, R.id.row_title));

        row.performClick();
        services.run(true);
        assertTrue(services.audio.isPlaying());
        assertEquals("523 Hz tone", services.audio.getCurrentTitle());

        // The long press opens an AlertDialog of context entries; the first entry is the one that
        // opens the track info dialog.
        row.performLongClick();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        entries.performItemClick(entries.getChildAt(0), 0, 0);
        services.run(true);
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertTrue(text(info, R.id.title_text).startsWith("523 Hz tone"));
        assertEquals("A short tone shipped with the app.", text(info, R.id.description_text));
    }
}
