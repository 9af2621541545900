/*
 * Drives the Audio546817 screen the way its user does: playing rows, using the controls and menus,
 * downloading and deleting, reopening the screen, setting a ringtone and showing track info. setUp
 * fetches the cache and player services from one AppServices instance and opens the screen from
 * the home list's second entry. After each action the test hands pending work to those services,
 * through runServices, click or menu, before it asserts. Assertions read state straight from the
 * service objects as well as from the views. tearDown stops the optional MediaServer, then the
 * screen, then the services, and clears the static cache registry.
 */
package com.mivorio.dev546104.app988566;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ColorFilter;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Audio546817 screen opened from the home screen and driven as its user drives it, with the
 * real services: Robolectric starts none by itself, so the test hands each started intent to its
 * service and binds the screens to the running ones.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio546817Test {

    /**
     * Package prefix for the app's intent actions and extras, for example PREFIX +
     * "extra.TRACK_INDEX".
     */
    private static final String PREFIX = "com.mivorio.dev546104.app988566.";
    /**
     * URL of the second row, River walk; the cache keys the downloaded file by it, and the share
     * text ends with it.
     */
    private static final String RIVER = "http://localhost:8080/media/Audio546817/river.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so every test gets fresh services.
     */
    private final AppServices services = new AppServices();
    private ActivityController<Audio546817> controller;
    private Audio546817 screen;
    private AudioService player;
    private AudioCacheService cache;
    private MediaServer server;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The tests read playback and cache state directly from these two service objects.
        cache = services.get(AudioCacheService.class);
        player = services.get(AudioService.class);
        Activity home = Robolectric.setupActivity(HomeActivity.class);
        ListView list = (ListView) home.findViewById(android.R.id.list);
        // Position 1 of the home list opens this screen; the clicked view is not needed, so null
        // is passed.
        list.performItemClick(null, 1, 1);
        controller = Robolectric.buildActivity(Audio546817.class, shadowOf(home).getNextStartedActivity()).setup();
        screen = controller.get();
        // Runs the work the screen's setup handed to the services, so the playlist rows exist
        // before any test starts.
        runServices();
    }

    private void runServices() {
        services.run(true);
    }

    /** The list laid out in a window of that height. */
    private RecyclerView rows(int height) {
        // Gives the list an exact 320-pixel width and the given height, so it lays out only the
        // rows that fit: 480 fits all three, while 40 leaves position 2 without a view.
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 320, height);
        return recycler;
    }

    private String text(int id) {
        // Searches the screen's whole window, so views outside the list are found too.
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Serves the module's remote tracks and the live stream's status page. */
    private void serve() throws IOException {
        // The 3000 is the byte length the download tests later find on disk for RIVER; the status
        // figures show up in the track info test's expected text.
        server = new MediaServer("5,1,9,100,4,128,Market song", 3000);
    }

    /** Closes the screen and the services, whose receivers would otherwise hear the next test. */
    @After
    public void tearDown() {
        // Only tests that call serve() start a server.
        if (server != null)
            server.stop();
        controller.pause().stop().destroy();
        services.destroy();
        AudioCacheService.registerCache("audio_cache.dat", null); // the registry is static
    }

    @Test
    public void opensFromTheHomeScreenWithItsTracksAndUpGoesBack() {
        List<String> titles = new ArrayList<>();
        // rows(480) lays out all three rows, so getChildCount covers the full playlist; each call
        // measures and lays out the list again.
        for (int i = 0; i < rows(480).getChildCount(); i++)
            titles.add(((TextView) rows(480).getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        assertEquals(Arrays.asList("659 Hz tone", "River walk", "Market radio"), titles);
        assertEquals("Audio 546817", screen.getTitle());

        // The home menu item is the up button; the screen answers it by starting HomeActivity.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tapOnATrackPlaysItAndTheControlsShowIt() {
        rows(480).getChildAt(0).performClick();
        runServices();

        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("659 Hz tone", text(R.id.track_title));
        // The total time 0:01 comes from the 1000 ms length set in setUp.
        assertEquals("0:01", text(R.id.time_total));
    }

    /**
     * Clicks the view, then lets the services handle the command the click sent.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        runServices();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        runServices();
    }

    /** Long-presses the row and taps the entry of its context menu with that title. */
    private void contextMenu(int row, int title) {
        // Finds the entry by comparing its title with the resource string, so the test does not
        // depend on the menu's order.
        rows(480).getChildAt(row).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        int entry = 0;
        while (!((MenuItem) menu.getListView().getItemAtPosition(entry)).getTitle().equals(screen.getString(title)))
            entry++;
        shadowOf(menu).clickOnItem(entry);
    }

    @Test
    public void controlsPausePlayMoveSeekAndStop() {
        rows(480).getChildAt(0).performClick();
        runServices();
        // Each step follows the last: pause, resume, next to row 1, then prev back to row 0.
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, player.getPlaybackState());
        click(R.id.play);
        assertTrue(player.isPlaying());
        click(R.id.next);
        assertEquals("River walk", player.getCurrentTitle());
        click(R.id.prev);
        assertEquals("659 Hz tone", text(R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would, asking for 400 ms of
        // the 1000 ms track.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 400, true);
        runServices();
        // The check is >= rather than equals, so the position may already have moved past 400 by
        // the time it is read.
        assertTrue(player.getPosition() >= 400);
        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, player.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void tapOnAnotherTrackWhilePausedPlaysThatTrackFromItsStart() {
        List<Integer> changes = new ArrayList<>();
        // Records each TRACK_CHANGED broadcast's index, or -1 when the extra is missing.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changes.add(intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(PREFIX + "broadcast.TRACK_CHANGED"));
        rows(480).getChildAt(0).performClick();
        runServices();
        click(R.id.pause);

        rows(480).getChildAt(1).performClick();
        runServices();
        assertTrue(player.isPlaying());
        assertEquals("River walk", text(R.id.track_title));
        // Exactly [0, 1]: one broadcast for each track started and none for the pause.
        assertEquals(Arrays.asList(0, 1), changes);
        // Next moves on from index 1 to index 2, showing the tapped track became the current one.
        click(R.id.next);
        assertEquals("Market radio", player.getCurrentTitle());
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void shuffleAndRepeatChoicesSetTheModesAndTheirIndicators() {
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        // Keeps the filter the shuffle indicator has while shuffle is off, so the change after
        // switching it on can be detected.
        ColorFilter off = shuffle.getColorFilter();
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        assertNotEquals(off, shuffle.getColorFilter());

        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        // Repeat-one shows its own drawable, checked by the resource the drawable was made from.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNoneUntilATrackPlaysThenScrollsToIt() {
        // With no track current, the menu item only shows a toast, so no services need to run.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        // Prev with no current track starts the first row, as the next assertion shows.
        click(R.id.prev);
        assertEquals("659 Hz tone", player.getCurrentTitle());

        rows(480).getChildAt(2).performClick();
        runServices();
        // At height 40 only the top rows are laid out, so the playing row 2 has no view yet.
        assertNull(rows(40).getLayoutManager().findViewByPosition(2));

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // After the menu item the list has scrolled, so row 2 is laid out even at height 40.
        assertTrue(rows(40).getLayoutManager().findViewByPosition(2) != null);
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        Playlist before = player.getPlaylist();
        menu(R.id.refresh);

        // Refresh builds a new Playlist object rather than changing the old one, and it still
        // holds the three tracks.
        assertNotSame(before, player.getPlaylist());
        assertEquals(3, player.getPlaylist().size());
        // The playlist manager reports the refreshed list as saved.
        assertEquals(PlaylistStatus.SAVED, Audio546817_PlaylistManager.getStatus(screen));
    }

    @Test
    public void shareSendsThePlayingTracksTitleAndLink() {
        rows(480).getChildAt(1).performClick();
        runServices();
        menu(R.id.share);

        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The share text is "Listening to", then the title, then the track's URL.
        assertEquals("Listening to River walk " + RIVER, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadShowsTheRowCachedAndDeleteRemovesTheFile() throws Exception {
        serve();
        contextMenu(1, R.string.audio_context_menu_download);
        runServices();
        // The cache maps the track's URL to its local file, which must hold the 3000 bytes the
        // server sends.
        String file = cache.getFilePath(RIVER);
        assertEquals(3000, new File(file).length());
        assertEquals(View.VISIBLE, rows(480).getChildAt(1).findViewById(R.id.row_cached).getVisibility());

        contextMenu(1, R.string.audio_context_menu_delete);
        runServices();
        assertFalse(new File(file).exists());
        assertEquals(View.GONE, rows(480).getChildAt(1).findViewById(R.id.row_cached).getVisibility());
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() throws Exception {
        serve();
        contextMenu(1, R.string.audio_context_menu_download_and_play);
        runServices();

        assertTrue(player.isPlaying());
        // isStreaming is false, which shows playback reads the downloaded file rather than the
        // URL.
        assertFalse(player.isStreaming());
        assertEquals("River walk", text(R.id.track_title));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        serve();
        // The test waits on halfSent so that the transfer is under way before it cancels. It
        // counts down release only after the cancel, so the transfer thread can finish.
        server.holding = true;
        contextMenu(1, R.string.audio_context_menu_download);
        // run(false) is used here instead of runServices() while the transfer is held open.
        services.run(false);
        // Keeps the downloader's looper thread so the test can wait for it to end.
        Thread transfer = AppServices.looperOf(services.get(FileDownloader.class)).getThread();
        assertTrue(server.halfSent.await(10, TimeUnit.SECONDS));
        // Runs the main-thread work queued so far before the cancel entry is chosen.
        shadowOf(Looper.getMainLooper()).idle();

        contextMenu(1, R.string.audio_context_menu_cancel_download);
        services.run(false);
        server.release.countDown();
        // Waits up to 10 s for the transfer thread, so the cache item's state is final when it is
        // checked.
        transfer.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(RIVER).state);
    }

    /** The titles of the download and playback entries (groups 11 to 19) of the row's context menu. */
    private List<String> entries(int row) {
        // Lists only the entries with group id 11 or more, which drops the entries every row has.
        rows(480).getChildAt(row).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            MenuItem item = (MenuItem) menu.getListView().getItemAtPosition(i);
            if (item.getGroupId() >= 11)
                titles.add(item.getTitle().toString());
        }
        // Dismissing the menu makes the next long press produce a new latest dialog.
        menu.dismiss();
        return titles;
    }

    @Test
    public void contextMenuOffersEachEntryWhereItActs() throws Exception {
        serve();
        assertEquals(Arrays.asList("Download", "Download and play"), entries(1));
        contextMenu(1, R.string.audio_context_menu_download);
        // Checked before the services run: a download that is still pending offers only its cancel
        // entry.
        assertEquals(Arrays.asList("Cancel download"), entries(1));
        runServices();
        assertEquals(Arrays.asList("Play", "Delete download"), entries(1));

        contextMenu(1, R.string.audio_context_menu_play);
        runServices();
        assertTrue(player.isPlaying());
        assertFalse(player.isStreaming());
        // Row 0 is a track shipped with the app, so it has no download or playback entries even
        // while row 1 plays.
        assertEquals(Arrays.asList(), entries(0));
        // While row 1 plays, its menu adds Pause, Stop and Restart track to the entries for a file
        // that is already downloaded.
        assertEquals(Arrays.asList("Play", "Delete download", "Pause", "Stop", "Restart track"), entries(1));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 400, true);
        runServices();
        contextMenu(1, R.string.audio_context_menu_restart);
        runServices();
        // Restart moves the position back below the 400 ms reached by the seek.
        assertTrue(player.getPosition() < 400);
        contextMenu(1, R.string.audio_context_menu_pause);
        runServices();
        assertEquals(AudioService.PlaybackState.Paused, player.getPlaybackState());
        // Once paused, the Pause entry is gone and the other playback entries stay.
        assertEquals(Arrays.asList("Play", "Delete download", "Stop", "Restart track"), entries(1));
        contextMenu(1, R.string.audio_context_menu_stop);
        runServices();
        assertEquals(AudioService.PlaybackState.Stopped, player.getPlaybackState());
        // Once stopped, only the download entries are left.
        assertEquals(Arrays.asList("Play", "Delete download"), entries(1));
    }

    /** Leaves the screen and comes back to it. */
    private void reopen() {
        // Runs the screen through leaving and coming back, then lets the services act on what it
        // asked for on return.
        controller.pause().stop().restart().resume();
        runServices();
    }

    /**
     * Visibility of row 1's cached mark, row 1 being River walk.
     */
    private int cachedMark() {
        return rows(480).getChildAt(1).findViewById(R.id.row_cached).getVisibility();
    }

    @Test
    public void reopeningTheScreenKeepsADownloadOnlyOnWifiWithItsFileOnDisk() throws Exception {
        serve();
        contextMenu(1, R.string.audio_context_menu_download);
        runServices();
        reopen();
        // A download made off Wi-Fi is not kept after the screen is reopened.
        assertEquals(View.GONE, cachedMark());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the active network a connected, available Wi-Fi network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        contextMenu(1, R.string.audio_context_menu_download);
        runServices();
        reopen();
        assertEquals(View.VISIBLE, cachedMark());

        // Deleting the file behind the cache's back makes the next reopen clear the mark, and
        // playing the row falls back to streaming.
        assertTrue(new File(cache.getFilePath(RIVER)).delete());
        reopen();
        assertEquals(View.GONE, cachedMark());
        rows(480).getChildAt(1).performClick();
        runServices();
        assertTrue(player.isStreaming());
    }

    @Test
    public void openingTheScreenStartsTheCacheServiceBeforeBindingIt() {
        controller.pause().stop().restart(); // Robolectric's restart() runs onStart too
        List<String> cacheIntents = new ArrayList<>();
        // Drains the started-service queue and keeps only the actions of intents for
        // AudioCacheService.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            if (intent.getComponent().getClassName().equals(AudioCacheService.class.getName()))
                cacheIntents.add(intent.getAction());
        // The order shows the START intent comes first, followed by an intent with no action.
        assertEquals(Arrays.asList(PREFIX + "AudioCache.action.START", null), cacheIntents);
        // Brings the screen back to resumed, so tearDown's pause starts from the expected state.
        controller.resume();
    }

    private void writeSettings(int mode) {
        // Sets the write-settings app-op for this app's uid and package.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void ringtoneIsSetOnlyOnceWritingSettingsIsGranted() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Both rounds begin with the op denied, so choosing the ringtone leads to the settings
        // screen. The first round returns still denied; the second returns with it allowed.
        for (int mode : new int[]{AppOpsManager.MODE_ERRORED, AppOpsManager.MODE_ALLOWED}) {
            writeSettings(AppOpsManager.MODE_ERRORED);
            contextMenu(0, R.string.audio_context_menu_ringtone);
            ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The screen asks for the write-settings page for a result, and the test answers that
            // request below with receiveResult.
            Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
            writeSettings(mode);
            shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        }
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        // The extras name the ringtone type and the row 0 track, as a parcelable AudioItem.
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("659 Hz tone", ((AudioItem) set.getParcelableExtra(PREFIX + "SetRingtoneService.AUDIO_ITEM")).title);
        // The assertions expect exactly one start, the one from the allowed round.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void trackInfoShowsTheLiveStreamsFiguresAndATracksDescription() throws Exception {
        serve();
        contextMenu(2, R.string.audio_context_menu_track_info);
        shadowOf(Looper.getMainLooper()).idle();
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // For the live stream, the title line is followed by the current song from the status
        // page.
        assertEquals("Market radio\n\nMarket song", text(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 5 (4 unique)\nPeak listeners: 9\nListener limit: 100\nBitrate: 128 kbit/s",
                text(info, R.id.shoutcast_text));

        screen.removeDialog(2); // Robolectric prepares a managed dialog only when it makes it
        contextMenu(0, R.string.audio_context_menu_track_info);
        shadowOf(Looper.getMainLooper()).idle();
        info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // A track shipped with the app shows its description instead of stream figures.
        assertEquals("659 Hz tone", text(info, R.id.title_text));
        assertEquals("A short tone shipped with the app.", text(info, R.id.description_text));
    }
}
