/*
 * Each test starts from the state setUp builds: media that lasts one second, AsyncTasks run
 * inline, services built before the screen, and the screen opened by clicking its row on the home
 * screen. The helpers act on the screen and then call services.run(true), so started intents,
 * worker work and broadcasts are finished before the next assertion. contextMenu with false is the
 * exception and leaves a download running. Tests that touch remote tracks call serve() first.
 * Teardown stops the activity, then the server.
 */
package com.mivorio.dev546104.app988566;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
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
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Audio546528 screen opened from the home screen and driven as a user drives it, with its
 * services run for real (AppServices) and its remote tracks served on 127.0.0.1:8080.
 * Robolectric's MediaPlayer stands in for the device's player: every track lasts one second.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio546528Test {

    /**
     * The link of the second row, Morning walk; the cache stores and finds that row's download
     * under it, and share sends it.
     */
    private static final String MORNING = "http://localhost:8080/media/Audio546528/morning.wav";
    /**
     * The number of bytes the server sends for the track; a finished download's file must be
     * exactly this long.
     */
    private static final int LENGTH = 3000;

    /**
     * Stays null until serve(), so tests that never call it run with no server.
     */
    private MediaServer server;
    private AppServices services;
    private ActivityController<Audio546528> controller;
    private Audio546528 screen;

    /**
     * Order matters: the services are built before the activity, so the screen's bind finds the
     * binder that AppServices registered.
     */
    @Before
    public void openFromTheHomeScreen() {
        // Every source reports 1000 ms with no preparation delay, which is why the total time
        // reads 0:01.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // AsyncTasks run on the calling thread, so their results are ready once the main looper
        // idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        services = new AppServices();
        Activity home = Robolectric.setupActivity(HomeActivity.class);
        // The home row is found by its title, so the order of the home list does not matter.
        int position = Arrays.asList(home.getResources().getStringArray(R.array.home_screen_titles))
                .indexOf(home.getString(R.string.Audio546528_activity_title));
        ListView list = (ListView) home.findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(position), position, position);
        // The screen is built from the intent the home screen started, so it gets the same extras
        // as a real launch.
        controller = Robolectric.buildActivity(Audio546528.class, shadowOf(home).getNextStartedActivity()).setup();
        screen = controller.get();
        // Lets the start and bind intents from onCreate reach their services before the first test
        // step.
        services.run(true);
    }

    /**
     * LocalBroadcastManager and the cache registry outlive the test: the screen leaves as it would,
     * unregistering its receivers, and the screens' cache is dropped.
     */
    @After
    public void closeTheScreen() {
        // Destroyed only after pause and stop, so the screen leaves in the same order as on a
        // device.
        controller.pause().stop().destroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
        // Only tests that called serve() have a server to stop.
        if (server != null)
            server.stop();
    }

    /** Serves the remote track and the live stream's status page. */
    private void serve() throws IOException {
        // The comma list is what the track-info test reads back: 3 listeners, 10 peak, a limit of
        // 100, 5 unique, 128 kbit/s and the title Evening news. Change it and that test must
        // change too.
        server = new MediaServer("3,1,10,100,5,128,Evening news", LENGTH);
    }

    private AudioService player() {
        // AudioService was registered at construction, so this is the instance the screen is bound
        // to.
        return services.get(AudioService.class);
    }

    private AudioCacheService cache() {
        return services.get(AudioCacheService.class);
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        // Searches the whole window, starting from its decor view.
        return text(screen.getWindow().getDecorView(), id);
    }

    private List<String> rowTitles() {
        // Only rows that are laid out as children are read, so rows scrolled off the screen are
        // missing from the list.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++)
            titles.add(text(list().getChildAt(i), R.id.row_title));
        return titles;
    }

    private boolean rowShowsCached(int row) {
        // Needs the row to be bound: findViewHolderForAdapterPosition gives null for a row that is
        // not laid out, and this line then throws.
        return list().findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.row_cached).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // The services run after every user action, so the next assertion sees finished work.
        services.run(true);
    }

    private void tap(int row) {
        list().findViewHolderForAdapterPosition(row).itemView.performClick();
        services.run(true);
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        services.run(true);
    }

    /** Long-presses the row and picks the context menu's entry with that title. */
    private void contextMenu(int row, int title, boolean waitForWork) {
        // The menu is filled as a long press would fill it, and the matching item is then handed
        // straight to the activity.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Entries are matched by their visible title, so the check follows the string
            // resources, and the first equal title wins.
            if (item.getTitle().toString().equals(screen.getString(title))) {
                screen.onContextItemSelected(item);
                // With false, a download is handed to its worker but not waited for, for tests
                // that must act while the transfer is running.
                services.run(waitForWork);
                return;
            }
        }
        // fail throws, so reaching this line means the entry was not offered.
        fail("No entry " + screen.getString(title));
    }

    /** The row's context menu entries that follow the cache and the player (groups 11 and up). */
    private List<String> cacheEntries(int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() >= 11)
                titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    /** Leaves the screen and comes back to it. */
    private void reopen() {
        // The same activity instance is stopped and resumed, so screen and list() still refer to
        // it.
        controller.pause().stop().restart().resume();
        services.run(true);
    }

    private void download() throws IOException {
        serve();
        // Row 1 is the remote Morning walk track; waiting for work lets the whole transfer finish.
        contextMenu(1, R.string.audio_context_menu_download, true);
    }

    @Test
    public void screenOpensFromTheHomeScreenShowingItsPlaylistTitles() {
        assertEquals(screen.getString(R.string.Audio546528_activity_title), screen.getTitle());
        assertEquals(Arrays.asList("440 Hz tone", "Morning walk", "Evening radio"), rowTitles());
        // Nothing has played yet, so the controls show the no_track text.
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsShowPauseTitleAndTime() {
        // tap runs the services, so the play command has reached AudioService before the
        // assertions.
        tap(1);

        assertTrue(player().isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Morning walk", text(R.id.track_title));
        // The stubbed duration of 1000 ms is 1 s, shown as 0:01.
        assertEquals("0:01", text(R.id.time_total));
    }

    @Test
    public void controlsPausePlayStopMoveAndSeekOnTheService() {
        tap(0);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, player().getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener as a drag by the user would, with fromUser true; progress 400 shows
        // up as a player position of 400.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 400, true);
        // Idling the main looper is enough here for the seek to reach the player.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(400, player().getPosition());

        click(R.id.play);
        assertTrue(player().isPlaying());
        // next and prev move through the playlist order: 440 Hz tone, Morning walk, Evening radio.
        click(R.id.next);
        assertEquals("Morning walk", player().getCurrentTitle());
        click(R.id.prev);
        assertEquals("440 Hz tone", player().getCurrentTitle());
        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, player().getPlaybackState());
        // Stopping puts the title back to no_track.
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatChoicesChangeTheModesAndIndicators() {
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        // The play button's filter is used as the active colour, which an enabled indicator must
        // match.
        Object active = ((ImageView) screen.findViewById(R.id.play)).getColorFilter();
        // Shuffle starts off, so its indicator does not match.
        assertNotEquals(active, shuffle.getColorFilter());

        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        assertEquals(active, shuffle.getColorFilter());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        // getCreatedFromResId shows which drawable the indicator was set from; single repeat uses
        // the repeat-one icon.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(active, repeat.getColorFilter());

        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
        assertEquals(Playlist.RepeatMode.OFF, player().getRepeatMode());
        assertNotEquals(active, repeat.getColorFilter());
    }

    @Test
    @Config(qualifiers = "h300dp")
    public void goToCurrentTrackScrollsToIt() {
        LinearLayoutManager layout = (LinearLayoutManager) list().getLayoutManager();
        // Two nexts move the current index from 0 to 2 without scrolling the list.
        click(R.id.next);
        click(R.id.next);
        assertEquals(2, player().getPlaylist().getCurrentIndex());
        assertTrue(layout.findLastCompletelyVisibleItemPosition() < 2);

        menu(R.id.goto_current_track);
        // The scroll is posted, so the main looper must run before the layout is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, layout.findLastCompletelyVisibleItemPosition());
    }

    @Test
    public void contextMenuDownloadsARemoteTrackAndItsRowShowsItCached() throws IOException {
        download();

        assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getItem(MORNING).state);
        // The file must hold every byte the server sent.
        assertEquals(LENGTH, new File(cache().getFilePath(MORNING)).length());
        assertTrue(rowShowsCached(1));
        // Row 0 was not downloaded, so it stays unmarked.
        assertFalse(rowShowsCached(0));
    }

    @Test
    public void contextMenuOffersEachEntryWhereItDoesItsWork() throws Exception {
        serve();
        // With holding set, the test waits on halfSent before it checks the menu during the
        // transfer, and counts release down to let the transfer end.
        server.holding = true;
        assertEquals(Arrays.asList("Download", "Download and play"), cacheEntries(1));
        // Started but not waited for, so the download is still running at the next check.
        contextMenu(1, R.string.audio_context_menu_download, false);
        // The ten-second limit makes a stalled server fail the assertion instead of hanging the
        // test.
        assertTrue(server.halfSent.await(10, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("Cancel download"), cacheEntries(1));
        server.release.countDown();
        // Now the transfer can finish and the cache records it.
        services.run(true);
        assertEquals(Arrays.asList("Play", "Delete download"), cacheEntries(1));

        contextMenu(1, R.string.audio_context_menu_play, true);
        assertTrue(player().isPlaying());
        // The player is not streaming, so it plays the downloaded file.
        assertFalse(player().isStreaming());
        // While the track plays, playback entries follow the cache entries.
        assertEquals(Arrays.asList("Play", "Delete download", "Pause", "Stop", "Restart track"), cacheEntries(1));
        contextMenu(1, R.string.audio_context_menu_pause, true);
        assertEquals(AudioService.PlaybackState.Paused, player().getPlaybackState());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 400, true);
        shadowOf(Looper.getMainLooper()).idle();
        contextMenu(1, R.string.audio_context_menu_restart, true);
        // Restart goes back to 0 from the 400 seek made above.
        assertEquals(0, player().getPosition());
        contextMenu(1, R.string.audio_context_menu_stop, true);
        assertEquals(AudioService.PlaybackState.Stopped, player().getPlaybackState());
        // After stop the playback entries are gone again.
        assertEquals(Arrays.asList("Play", "Delete download"), cacheEntries(1));
    }

    @Test
    public void contextMenuDownloadAndPlayPlaysTheDownloadedFile() throws IOException {
        serve();
        // One entry both downloads the track and then plays it.
        contextMenu(1, R.string.audio_context_menu_download_and_play, true);

        assertTrue(cache().isReady(MORNING));
        assertTrue(player().isPlaying());
        assertFalse(player().isStreaming());
        assertEquals("Morning walk", text(R.id.track_title));
    }

    @Test
    public void contextMenuCancelsARunningDownload() throws Exception {
        serve();
        server.holding = true;
        contextMenu(1, R.string.audio_context_menu_download, false);
        // The worker thread is read now, while FileDownloader is still running, so the test can
        // join the thread that carries the transfer.
        Thread transfer = ((Looper) ReflectionHelpers.getField(
                services.get(FileDownloader.class), "mServiceLooper")).getThread();
        assertTrue(server.halfSent.await(10, TimeUnit.SECONDS));

        // The cancel is not waited for either, because the worker is still blocked in the held
        // transfer.
        contextMenu(1, R.string.audio_context_menu_cancel_download, false);
        server.release.countDown();
        // Joining the worker, for at most 10 s, makes sure the transfer has ended before the state
        // is read.
        transfer.join(10000);
        // Runs what the cancelled transfer posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheItem.CacheState.CANCELLED, cache().getItem(MORNING).state);
        // A cancelled download leaves no file behind.
        assertFalse(new File(cache().getFilePath(MORNING)).exists());
    }

    @Test
    public void contextMenuDeletesADownload() throws IOException {
        download();
        // The path is read while the download still exists, and checked again after the delete.
        String path = cache().getFilePath(MORNING);
        contextMenu(1, R.string.audio_context_menu_delete, true);

        assertFalse(new File(path).exists());
        assertFalse(cache().isReady(MORNING));
    }

    @Test
    public void reopeningTheScreenKeepsADownloadOnlyWhileItsFileIsThereOnWifi() throws IOException {
        download();
        // Under Robolectric's default network, which is not Wi-Fi, reopening the screen drops the
        // mark.
        reopen();
        assertFalse(rowShowsCached(1));

        ConnectivityManager cm = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The track is downloaded again on Wi-Fi, and this time the mark survives reopening.
        contextMenu(1, R.string.audio_context_menu_download, true);
        reopen();
        assertTrue(rowShowsCached(1));

        // The file is removed without the cache being told; the next reopen notices, unmarks the
        // row, and a tap then streams.
        new File(cache().getFilePath(MORNING)).delete();
        reopen();
        assertFalse(rowShowsCached(1));
        tap(1);
        assertTrue(player().isStreaming());
    }

    @Test
    public void openingTheScreenStartsTheCacheServiceBeforeBindingIt() {
        // The services are not run, so the started-service queue holds only what this restart
        // sent, since setUp drained it.
        controller.pause().stop().restart();

        List<String> cacheIntents = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(screen.getApplication()).getNextStartedService()) != null; )
            if (intent.getComponent().getClassName().equals(AudioCacheService.class.getName()))
                cacheIntents.add(intent.getAction());
        // The START action comes first, then the bind, which appears with no action.
        assertEquals(Arrays.asList("com.mivorio.dev546104.app988566.AudioCache.action.START", null), cacheIntents);
    }

    @Test
    public void ringtoneIsSetOnceWriteSettingsIsGrantedAndNotWhenRefused() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Write-settings starts out refused, so the ringtone entry sends the user to the settings
        // screen.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The media item with id 1 is the URI that the final assertion expects; a stream is
        // registered to receive its copy.
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);
        shadowOf(app.getContentResolver()).registerOutputStream(uri, new ByteArrayOutputStream());

        // In the first pass the op is still refused after returning, so no ringtone is set; in the
        // second it is allowed, so the ringtone is set.
        for (int mode : new int[]{AppOpsManager.MODE_ERRORED, AppOpsManager.MODE_ALLOWED}) {
            contextMenu(0, R.string.audio_context_menu_ringtone, true);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
            shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
            // RESULT_CANCELED is sent both times, yet the second pass sets the ringtone, so the
            // screen checks the app op rather than the result code.
            shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
            services.run(true);
            if (mode == AppOpsManager.MODE_ERRORED)
                assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        }
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void trackInfoShowsALiveStreamsFiguresWithItsTitleAndDescription() throws IOException {
        serve();
        // Row 2 is the live stream, and its figures come from the server's status page.
        contextMenu(2, R.string.audio_context_menu_track_info, true);

        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        // The row title and the stream's title are joined by a blank line.
        assertEquals("Evening radio\n\nEvening news", text(dialog, R.id.title_text));
        assertEquals("A live stream that is never downloaded.", text(dialog, R.id.description_text));
        assertEquals(screen.getString(R.string.metadata_status_online) + "\nListeners: 3 (5 unique)\nPeak listeners: 10"
                + "\nListener limit: 100\nBitrate: 128 kbit/s", text(dialog, R.id.shoutcast_text));
        // The stream has no artist, so that line is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        Playlist before = player().getPlaylist();
        menu(R.id.refresh);

        // The playlist is a new object but still has the same three rows.
        assertNotSame(before, player().getPlaylist());
        assertEquals(3, player().getPlaylist().size());
        assertEquals(Arrays.asList("440 Hz tone", "Morning walk", "Evening radio"), rowTitles());
    }

    @Test
    public void shareSendsTheListeningToTextWithThePlayingTracksTitleAndLink() {
        tap(1);
        menu(R.id.share);

        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is the phrase, then the playing title, then its link, separated by
        // spaces.
        assertEquals("Listening to Morning walk " + MORNING, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void upReturnsToTheHomeScreen() {
        // android.R.id.home is the action bar's Up button.
        menu(android.R.id.home);

        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}

