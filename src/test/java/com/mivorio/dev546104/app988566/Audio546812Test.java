/*
 * setUp starts the media server and builds the screen directly for every test, and tearDown stops
 * the server, then the screen, then the services. Long-pressing a row opens an AlertDialog list
 * here, so contextMenu and offered read or click the latest dialog. Unlike click and menu, they do
 * not run the services, so tests call services.run after each pick. Playback and cache state are
 * read from the AppServices fields, the same instances the screen binds.
 */
package com.mivorio.dev546104.app988566;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.graphics.ColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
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
 * The Audio546812 screen as a user drives it, with the app's real services and its remote tracks
 * served on 127.0.0.1:8080: the harbour recording and the live stream's status page.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio546812Test {

    /**
     * The link of row 1, Harbour walk; the cache files its download under it, and share sends it.
     */
    private static final String HARBOUR = "http://localhost:8080/media/Audio546812/harbour.wav";
    /**
     * The number of bytes the server sends for that track; a finished download's file length must
     * match it.
     */
    private static final int LENGTH = 4000;

    /**
     * Used for strings and system services, which do not depend on which screen instance is open.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MediaServer server;
    private AppServices services;
    private ActivityController<Audio546812> controller;
    private Audio546812 screen;
    /**
     * Set again by open(), because each new screen has its own RecyclerView.
     */
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        // Started for every test; the comma list feeds the track-info figures, such as 12
        // listeners, 40 peak and 9 unique, plus the title Harbour FM.
        server = new MediaServer("12,1,40,100,9,128,Harbour FM", LENGTH);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // AsyncTasks run on the calling thread, so their results are ready once the main looper
        // idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        services = new AppServices();
        open();
    }

    private void open() {
        // setup() takes the activity to resumed and visible, and the services are then run so its
        // start and bind intents are served.
        controller = Robolectric.buildActivity(Audio546812.class).setup();
        screen = controller.get();
        services.run(true);
        list = (RecyclerView) screen.findViewById(R.id.recycler);
    }

    @After
    public void tearDown() {
        server.stop();
        // The screen's and the services' receivers stay in the process-wide LocalBroadcastManager
        // unless they are stopped.
        controller.pause().stop().destroy();
        // The services end after the screen has left, so the screen unbinds first.
        services.destroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    private View row(int position) {
        // Gives null for a row that is not laid out, so callers that use its result fail there.
        return list.getLayoutManager().findViewByPosition(position);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        services.run(true);
    }

    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        services.run(true);
    }

    /** Long-presses the row and picks the context menu's entry with that title. */
    private void contextMenu(int position, int title) {
        // The long press opens a dialog list, and the entry is clicked in that list.
        row(position).performLongClick();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            // Items are compared by their toString, so they must be plain text labels.
            if (app.getString(title).equals(entries.getItemAtPosition(i).toString())) {
                // Assumes the item's view is laid out inside the dialog's list.
                entries.performItemClick(entries.getChildAt(i), i, i);
                return;
            }
        }
        // Reaching this line means the entry was not offered.
        throw new AssertionError("No entry " + app.getString(title));
    }

    /** The cache and playback entries that the row's context menu offers. */
    private List<String> offered(int position) {
        row(position).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < dialog.getListView().getCount(); i++) {
            String title = dialog.getListView().getItemAtPosition(i).toString();
            // The fixed entries are dropped by their English labels, so the check follows those
            // strings.
            if (!title.startsWith("Set as") && !title.equals("Share") && !title.equals("Track info"))
                titles.add(title);
        }
        // Dismissed so that no dialog stays open under the next step.
        dialog.dismiss();
        return titles;
    }

    private void reopen() {
        controller.pause().stop();
        controller.restart().resume();
        services.run(true);
    }

    private void okDialog() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeScreenOpensItWithItsPlaylistAndUpGoesBack() {
        Activity home = Robolectric.setupActivity(HomeActivity.class);
        ListView screens = (ListView) home.findViewById(android.R.id.list);
        int position = 0;
        // The home row is found by its title, so the order of the home list does not matter.
        while (!screen.getString(R.string.Audio546812_activity_title).equals(screens.getItemAtPosition(position)))
            position++;
        screens.performItemClick(screens.getChildAt(position), position, position);
        // Only the started intent is checked; the screen under test is still the one setUp built.
        assertEquals(Audio546812.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        assertEquals("523 Hz tone", text(row(0), R.id.row_title));
        assertEquals("A recording to download and keep.", text(row(1), R.id.row_description));
        assertEquals("Station radio", text(row(2), R.id.row_title));

        // Up is checked without running the services.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tapPlaysTheTrackAndTheControlsShowIt() throws Exception {
        // The row is clicked directly, so the services are run by hand.
        row(0).performClick();
        services.run(true);

        assertTrue(services.audio.isPlaying());
        assertEquals("523 Hz tone", services.audio.getCurrentTitle());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("523 Hz tone", text(screen.getWindow().getDecorView(), R.id.track_title));
        // The stubbed one-second duration shows as 0:01.
        assertEquals("0:01", text(screen.getWindow().getDecorView(), R.id.time_total));
    }

    @Test
    public void controlsPausePlayMoveSeekAndStop() throws Exception {
        row(0).performClick();
        services.run(true);

        click(R.id.pause);
        assertTrue(services.audio.isPaused());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Progress 400, with fromUser true, becomes a player position of 400 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 400, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(400, services.audio.getPosition());
        click(R.id.play);
        assertTrue(services.audio.isPlaying());
        click(R.id.next);
        // From row 0, next reaches row 1, Harbour walk.
        assertEquals("Harbour walk", services.audio.getCurrentTitle());
        click(R.id.prev);
        assertEquals("523 Hz tone", services.audio.getCurrentTitle());
        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, services.audio.getPlaybackState());
        // After stop the play button shows again.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatChoicesChangeTheModesAndIndicators() throws Exception {
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        // The indicator's starting filter stands for off: turning shuffle on must change it, and
        // turning it off must bring it back.
        ColorFilter off = shuffle.getColorFilter();
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_single);

        // Read once; the indicator click below changes this same object.
        Playlist playlist = services.audio.getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        assertNotEquals(off, shuffle.getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        // Tapping the repeat indicator moves ONE_TRACK to ALL_TRACKS, and the icon follows.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        menu(R.id.shuffle_mode_off);
        assertEquals(off, shuffle.getColorFilter());
    }

    @Test
    public void goToCurrentTrackScrollsToIt() throws Exception {
        // Row 2 becomes the current track before the list is shrunk.
        row(2).performClick();
        // A list 100 px high, scrolled to the top, leaves row 2 off the screen, so row(2) is null.
        list.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 100));
        list.scrollToPosition(0);
        services.run(true);
        // Layout and scrolling are posted, and 100 ms of main-looper time lets them run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNull(row(2));

        menu(R.id.goto_current_track);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // After the menu action, row 2 is at the top of the list.
        assertEquals(2, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
    }

    @Test
    public void contextMenuDownloadMarksTheRowCachedAndDeleteUnmarksIt() throws Exception {
        contextMenu(1, R.string.audio_context_menu_download);
        // contextMenu does not run the services, so the test runs them after each pick.
        services.run(true);
        File file = new File(services.cache.getFilePath(HARBOUR));
        assertEquals(LENGTH, file.length());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_cached).getVisibility());

        contextMenu(1, R.string.audio_context_menu_delete);
        services.run(true);
        assertFalse(file.exists());
        // Deleting also clears the row's mark.
        assertEquals(View.GONE, row(1).findViewById(R.id.row_cached).getVisibility());
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() throws Exception {
        contextMenu(1, R.string.audio_context_menu_download_and_play);
        services.run(true);

        assertTrue(services.cache.isReady(HARBOUR));
        assertTrue(services.audio.isPlaying());
        assertEquals("Harbour walk", services.audio.getCurrentTitle());
        assertFalse(services.audio.isStreaming());
    }

    @Test
    public void contextMenuOffersEachEntryWhereItActsAndPlayPlaysTheKeptFile() throws Exception {
        // Before any download, only the download entries are offered.
        assertEquals(Arrays.asList("Download", "Download and play"), offered(1));
        contextMenu(1, R.string.audio_context_menu_download);
        services.run(true);
        assertEquals(Arrays.asList("Play", "Delete download"), offered(1));

        contextMenu(1, R.string.audio_context_menu_play);
        services.run(true);
        assertTrue(services.audio.isPlaying());
        assertFalse(services.audio.isStreaming());
        assertEquals(Arrays.asList("Play", "Delete download", "Pause", "Stop", "Restart track"), offered(1));
        // Row 0 gets none of these entries.
        assertEquals(Arrays.asList(), offered(0));

        // Lets playback move on, so the later restart has a position to reset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        contextMenu(1, R.string.audio_context_menu_pause);
        services.run(true);
        assertTrue(services.audio.isPaused());
        // While the track is paused, Pause is no longer offered.
        assertEquals(Arrays.asList("Play", "Delete download", "Stop", "Restart track"), offered(1));
        contextMenu(1, R.string.audio_context_menu_restart);
        services.run(true);
        assertEquals(0, services.audio.getPosition());
        contextMenu(1, R.string.audio_context_menu_stop);
        services.run(true);
        assertEquals(AudioService.PlaybackState.Stopped, services.audio.getPlaybackState());
    }

    @Test
    public void reopeningTheScreenSyncsTheCacheMarksWithTheFilesAndTheNetwork() throws Exception {
        contextMenu(1, R.string.audio_context_menu_download);
        services.run(true);
        // The screen is destroyed and opened afresh, unlike reopen(), so it is rebuilt from the
        // cache's state.
        controller.pause().stop().destroy();
        open();
        // On a mobile network a kept file does not count, so the entry is reset.
        assertEquals(View.GONE, row(1).findViewById(R.id.row_cached).getVisibility());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // On Wi-Fi, a download made now is kept across reopening.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        contextMenu(1, R.string.audio_context_menu_download);
        services.run(true);
        reopen();
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_cached).getVisibility());

        // The file is removed by hand; the next reopen sees it gone and unmarks the row, so a tap
        // then streams.
        assertTrue(new File(services.cache.getFilePath(HARBOUR)).delete());
        reopen();
        assertEquals(View.GONE, row(1).findViewById(R.id.row_cached).getVisibility());
        row(1).performClick();
        services.run(true);
        assertTrue(services.audio.isStreaming());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        server.holding = true;
        contextMenu(1, R.string.audio_context_menu_download);
        // The download intent is handed over, but its work is not waited for.
        services.run(false);
        assertTrue(server.halfSent.await(10, TimeUnit.SECONDS));

        assertEquals(Arrays.asList("Cancel download"), offered(1));
        contextMenu(1, R.string.audio_context_menu_cancel_download);
        // The cancel is delivered while the transfer is still held.
        services.run(false);
        server.release.countDown();
        // Releasing and waiting lets the worker end, so the cancel takes effect.
        services.run(true);
        assertEquals(CacheItem.CacheState.CANCELLED, services.cache.getItem(HARBOUR).state);
        // A cancelled download leaves no file behind.
        assertFalse(new File(services.cache.getFilePath(HARBOUR)).exists());
    }

    private void writeSettings(int mode) {
        // Sets the write-settings op for this app's uid and package; the tests below change it
        // between steps.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void ringtoneIsSetOnlyOnceWriteSettingsIsGranted() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Refused at first, so the ringtone entry leads to the settings screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(0, R.string.audio_context_menu_ringtone);
        okDialog();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Cancelled while still refused, so no ringtone is set.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        services.run(true);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // The track's copy is written into this stream, and its size shows that the write
        // happened.
        ByteArrayOutputStream copied = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1), copied);
        contextMenu(0, R.string.audio_context_menu_ringtone);
        okDialog();
        // Granted before the result arrives, so this time the ringtone is set.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, null);
        services.run(true);
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertTrue(copied.size() > 0);
    }

    @Test
    public void trackInfoShowsTheLiveStreamsFiguresTitleAndDescription() throws Exception {
        contextMenu(2, R.string.audio_context_menu_track_info);
        services.run(true);

        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Station radio\n\nHarbour FM", text(info, R.id.title_text));
        // Only the start of the status text is pinned here.
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40"));
        assertEquals("A live stream that is never downloaded.", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void trackInfoWithTheStatusServerDownToastsThatItCouldNotGetIt() throws Exception {
        // With the server down, the status page cannot be fetched, and a toast reports it.
        server.stop();
        contextMenu(2, R.string.audio_context_menu_track_info);
        services.run(true);
        assertEquals(app.getString(R.string.could_not_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openingTheScreenStartsTheCacheServiceBeforeBindingIt() {
        // The services are not run, so the queue holds exactly what the restart sent: the START
        // action, then the bind with a null action, which the concatenation turns into the text
        // null.
        controller.pause().stop();
        controller.restart().resume();
        String actions = "";
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            if (intent.getComponent().getClassName().equals(AudioCacheService.class.getName()))
                actions += intent.getAction() + " ";
        assertEquals("com.mivorio.dev546104.app988566.AudioCache.action.START null ", actions);
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        // Read through the manager's static accessor before the refresh replaces the playlist.
        Playlist before = Audio546812_PlaylistManager.getCurrentPlaylist();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        services.run(true);

        // Refresh ends with the status SAVED and a new Playlist object with three rows.
        assertEquals(PlaylistStatus.SAVED, Audio546812_PlaylistManager.getStatus(screen));
        assertNotSame(before, Audio546812_PlaylistManager.getCurrentPlaylist());
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void shareSendsThePlayingTrackWithItsLink() throws Exception {
        row(1).performClick();
        services.run(true);
        // Share sends the track that the click on row 1 started.
        menu(R.id.share);

        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Harbour walk " + HARBOUR, send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
