/*
 * Drives the Audio546819 screen the way a user reaches it. The test finds the screen's label in
 * HomeActivity's list, taps it and checks that the started intent names Audio546819. It then
 * builds the screen from that same intent. After each user step (opening, tapping the first row,
 * choosing the first context-menu item), services.run(true) is called before the assertions read
 * the row text, the playback state of services.audio and the track-info dialog. The controller and
 * services live in fields so that tearDown can dispose of both after the test.
 */
package com.mivorio.dev546104.app988566;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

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

/** The Audio546819 screen as a user opens and drives it, with the app's real services. */
@RunWith(RobolectricTestRunner.class)
public class Audio546819Test {

    private AppServices services;
    private ActivityController<Audio546819> controller;

    /**
     * Tears down in the reverse of the build order: the screen goes through pause, stop and
     * destroy, and only then are services destroyed.
     */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        services.destroy();
    }

    /**
     * Reads the text of the TextView with that id under parent; a view of another kind gives a
     * ClassCastException.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void opensUnderItsTitleShowsThePlaylistPlaysByTapAndShowsTrackInfo() {
        // Every source given to Robolectric's MediaPlayer reports a 1000 ms duration with no
        // preparation delay, so a tapped track can start without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Runs AsyncTask work inline on the calling thread, so background work started by the
        // screens has finished before the next line runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity home = Robolectric.setupActivity(HomeActivity.class);
        ListView screens = (ListView) home.findViewById(android.R.id.list);
        // Scans the home list from the top until an item equals the screen's label; position then
        // holds that adapter position.
        int position = 0;
        while (!"Audio 546819".equals(screens.getItemAtPosition(position)))
            position++;
        // getChildAt takes an index among laid-out children, which matches the adapter position
        // here because the freshly set-up list is unscrolled.
        screens.performItemClick(screens.getChildAt(position), position, position);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(Audio546819.class.getName(), next.getComponent().getClassName());

        services = new AppServices();
        // Building from the intent the home screen actually sent means any extras it carries reach
        // Audio546819 as they would in the app.
        controller = Robolectric.buildActivity(Audio546819.class, next).setup();
        Audio546819 screen = controller.get();
        services.run(true);
        assertEquals("Audio 546819", screen.getTitle().toString());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // findViewByPosition gives null for a row that is not laid out; row 0 must exist and carry
        // the first track's title.
        View row = list.getLayoutManager().findViewByPosition(0);
        assertEquals("440 Hz tone", text(row, R.id.row_title));

        row.performClick();
        services.run(true);
        assertTrue(services.audio.isPlaying());
        assertEquals("440 Hz tone", services.audio.getCurrentTitle());

        // Nothing creates a context menu on its own here, so the test fills a ContextMenuBuilder
        // through the row's createContextMenu and passes the first item to the screen's handler,
        // as a long press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row.createContextMenu(menu);
        assertEquals(screen.getString(R.string.audio_context_menu_track_info), menu.getItem(0).getTitle().toString());
        screen.onContextItemSelected(menu.getItem(0));
        services.run(true);
        // The most recently shown dialog holds the info view, whose title and description must
        // match the first track.
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("440 Hz tone", text(info, R.id.title_text));
        assertEquals("A short tone shipped with the app.", text(info, R.id.description_text));
    }
}
