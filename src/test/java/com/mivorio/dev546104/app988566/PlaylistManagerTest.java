/*
 * Drives the five playlist manager IntentServices under Robolectric. Each manager's class is found
 * by reflection from its module number, and its static playlist is read and written through a
 * reflected getter and setter. Each test builds request intents with expand, load or cancel and
 * passes them to run. run queues them all on a paused worker looper, drains it, and returns the
 * broadcast names that the receiver registered in listen has collected. The receiver and its list
 * are shared by every call, so run clears the list first and returns only its own broadcasts.
 */
package com.mivorio.dev546104.app988566;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The five playlist managers, each started by intents as its screen starts it; the test reads
 * the local broadcasts that they send.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The numbers are used only as parts of names; their order also fixes the index that folder
     * appends, so reordering them changes every folder name.
     */
    private static final String[] MODULES = {"546528", "546812", "546814", "546817", "546819"};
    /**
     * Shared by every extra key, both in the requests and in the STATUS extra the receiver reads;
     * unlike the action names built by prefix, it has no module number in it.
     */
    private static final String EXTRA = "com.mivorio.dev546104.app988566.PlaylistManager.extra.";
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * One application serves as the context for intents, resources, assets and file storage, so a
     * file saved in one step is the one the managers open in the next.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<String>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // Keeps only what follows the last ".broadcast." plus any status: PLAYLIST_NOT_LOADED
            // with STATUS "STALE" is recorded as "PLAYLIST_NOT_LOADED STALE", and a broadcast
            // without a status as just its action.
            broadcasts.add(intent.getAction().replaceFirst(".*\\.broadcast\\.", "") + (status == null ? "" : " " + status));
        }
    };
    /**
     * Every startCommand in a test takes the next value, both in run and in the audio test, so no
     * two starts share an id.
     */
    private int startId;

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // A broadcast matches only if every category it carries is in the filter, so adding
        // DEFAULT lets broadcasts with that category through as well as those with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String module : MODULES) {
            // Five actions for each of the five modules; a broadcast with any other action is
            // never recorded, so it shows up in the results as something missing rather than
            // something extra.
            for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix(module) + "broadcast." + action);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void stopListening() {
        // Pairs with listen so that the receiver does not outlive its test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void eachManagerExpandsItsTracksSavesThemAndLoadsThemBack() throws Exception {
        for (String module : MODULES) {
            setPlaylist(module, basePlaylist(module));
            // With SAVE_AFTER_EXPANDING set, expanding must send exactly EXPANDED and then SAVED,
            // in that order; the module is the assertion message, so a failure names the manager.
            assertEquals(module, Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(module, expand(module)));
            Playlist playlist = getPlaylist(module);
            List<StreamType> kinds = new ArrayList<StreamType>();
            for (AudioItem item : playlist.items) {
                kinds.add(item.streamType);
            }
            // The expanded items must carry the stream types of the module's types array, in the
            // array's order.
            assertEquals(Arrays.asList(StreamType.ASSET, StreamType.FILE, StreamType.STREAM), kinds);
            // Throws, and so fails the test, if the first item's path joined to the playlist
            // folder is not an asset.
            app.getAssets().open(playlist.folder + "/" + playlist.getItem(0).path).close();
            String expanded = describe(playlist);

            // Clearing the static playlist makes sure the comparison after loading sees what was
            // read back from the file, not what expanding left in memory.
            setPlaylist(module, null);
            // Goes through the manager's own createLoadIntent rather than load, so the extras that
            // factory sets are exercised too; no maximum age is given here.
            Intent load = ReflectionHelpers.callStaticMethod(manager(module), "createLoadIntent",
                    ClassParameter.from(Context.class, app), ClassParameter.from(String.class, filename(module)));
            assertEquals(module, Arrays.asList("PLAYLIST_LOADED"), run(module, load));
            assertEquals(expanded, describe(getPlaylist(module)));
        }
    }

    @Test
    public void loadTellsMissingStaleAndCorruptFilesApart() throws Exception {
        // Nothing in this test saves this module's file, so the load must report NOT_FOUND.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run("546528", load("546528", DAY)));

        new Playlist.PlaylistStore(basePlaylist("546817")).save(app, filename("546817"));
        // Back-dating the file by two days makes it older than a one-day maximum age (STALE) but
        // younger than a three-day one (LOADED).
        app.getFileStreamPath(filename("546817")).setLastModified(System.currentTimeMillis() - 2 * DAY);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), run("546817", load("546817", DAY)));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run("546817", load("546817", 3 * DAY)));

        // The file exists and is fresh but holds truncated JSON, so the load has to fail as
        // ERROR_LOADING rather than as NOT_FOUND or STALE.
        FileOutputStream out = app.openFileOutput(filename("546819"), Context.MODE_PRIVATE);
        out.write("{\"items\": [".getBytes("UTF-8"));
        out.close();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), run("546819", load("546819", DAY)));
    }

    @Test
    public void cancelEndsTheRequestThatIsUnderWay() throws Exception {
        new Playlist.PlaylistStore(basePlaylist("546812")).save(app, filename("546812"));
        // The file is saved first, so the only reason not to report LOADED is the CANCEL that run
        // queues behind the load.
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), run("546812", load("546812", 0), cancel("546812")));

        for (String module : MODULES) {
            setPlaylist(module, basePlaylist(module));
            // Every manager must answer a CANCEL queued behind an expand with the cancellation
            // alone, with neither EXPANDED nor SAVED.
            assertEquals(module, Arrays.asList("ERROR CANCELLED_EXPANDING"), run(module, expand(module), cancel(module)));
        }
    }

    @Test
    public void expandHandsTheExpandedPlaylistToThePlayThatWaitsForIt() {
        // The shadow MediaPlayer needs media info for each data source; this gives every source a
        // 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // One AudioService is shared by all five modules, so each PLAY replaces whatever the
        // previous module left playing.
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        for (String module : MODULES) {
            setPlaylist(module, basePlaylist(module));
            // PLAY names the playlist id before the manager has expanded that playlist; the
            // assertion below checks that the service picks up the first expanded item once
            // expanding ends.
            audio.withIntent(new Intent("com.mivorio.dev546104.app988566.audio.action.PLAY", null, app, AudioService.class)
                    .putExtra("com.mivorio.dev546104.app988566.extra.PLAYLIST_ID", basePlaylist(module).id)).startCommand(0, ++startId);
            run(module, expand(module));
            assertEquals(module, getPlaylist(module).getItem(0), audio.get().getCurrentItem());
        }
        audio.destroy();
    }

    /**
     * Starts a new instance of the module's manager with the given intents, runs them on its worker
     * thread and returns the broadcasts that they sent. The intents are all queued before the
     * worker runs, so a CANCEL finds the requests before it under way.
     */
    private List<String> run(String module, Intent... requests) {
        broadcasts.clear();
        ServiceController<? extends IntentService> controller = Robolectric.buildService(manager(module)).create();
        // IntentService keeps its worker looper in this private field; reading it is what makes it
        // possible to pause the worker.
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        // While the looper is paused, each startCommand only posts its intent, so all requests are
        // queued before any of them is handled.
        shadowOf(worker).pause();
        for (Intent request : requests) {
            controller.withIntent(request).startCommand(0, ++startId);
        }
        shadowOf(worker).idle();
        // LocalBroadcastManager delivers broadcasts through the main looper, so idling it is what
        // lets the receiver record them.
        shadowOf(Looper.getMainLooper()).idle();
        controller.destroy();
        // A copy, so that the next run clearing the shared list does not change a result that is
        // still being compared.
        return new ArrayList<String>(broadcasts);
    }

    /** An empty playlist with the module's folder and id, as a screen gives its manager to expand. */
    private Playlist basePlaylist(String module) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.folder = folder(module);
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.id = "com.mivorio.dev546104.app988566.Audio" + module;
        return builder.build();
    }

    private Intent expand(String module) {
        Intent intent = new Intent(prefix(module) + "action.EXPAND", null, app, manager(module));
        // Each pair is an extra key part and a resource name part: for module 546528, {"TITLES",
        // "titles"} puts the id of array "Audio546528_track_titles" under extra key
        // "...extra.TITLES_RES_ID".
        String[][] arrays = {{"FILES", "files"}, {"TITLES", "titles"}, {"DESCRIPTIONS", "descriptions"}, {"TRACK_TYPES", "types"}};
        for (String[] array : arrays) {
            intent.putExtra(EXTRA + array[0] + "_RES_ID",
                    app.getResources().getIdentifier("Audio" + module + "_track_" + array[1], "array", app.getPackageName()));
        }
        intent.putExtra(EXTRA + "FILENAME", filename(module));
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private Intent load(String module, long maxAgeMillis) {
        Intent intent = new Intent(prefix(module) + "action.LOAD", null, app, manager(module));
        intent.putExtra(EXTRA + "FILENAME", filename(module));
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        return intent;
    }

    private Intent cancel(String module) {
        return new Intent(prefix(module) + "action.CANCEL", null, app, manager(module));
    }

    /**
     * Folds the folder and each item's path, type, title and description into one string, so a
     * single equality check compares all of them.
     */
    private static String describe(Playlist playlist) {
        StringBuilder text = new StringBuilder(playlist.folder);
        for (AudioItem item : playlist.items) {
            text.append(' ').append(item.path).append(' ').append(item.streamType).append(", ")
                    .append(item.title).append(": ").append(item.description).append(';');
        }
        return text.toString();
    }

    private static Class<? extends IntentService> manager(String module) {
        try {
            return Class.forName("com.mivorio.dev546104.app988566.Audio" + module + "_PlaylistManager").asSubclass(IntentService.class);
        } catch (ClassNotFoundException e) {
            // Turns a missing manager class into a test failure that names the class.
            throw new AssertionError(e);
        }
    }

    /** The manager's static playlist: Audio546814_PlaylistManager calls it the loaded playlist. */
    private static String slot(String module) {
        return "546814".equals(module) ? "LoadedPlaylist" : "CurrentPlaylist";
    }

    private static void setPlaylist(String module, Playlist playlist) {
        // ClassParameter carries the declared Playlist type, so the static setter is found even
        // when the value passed is null.
        ReflectionHelpers.callStaticMethod(manager(module), "set" + slot(module), ClassParameter.from(Playlist.class, playlist));
    }

    private static Playlist getPlaylist(String module) {
        return ReflectionHelpers.callStaticMethod(manager(module), "get" + slot(module));
    }

    private static String prefix(String module) {
        return "com.mivorio.dev546104.app988566.Audio" + module + ".PlaylistManager.";
    }

    private static String filename(String module) {
        return "Audio" + module + "_playlist.json";
    }

    private static String folder(String module) {
        // For example, "546812" at index 1 gives "Audio546812/playlist_1".
        return "Audio" + module + "/playlist_" + Arrays.asList(MODULES).indexOf(module);
    }
}
