/*
 * Exercises AudioService with a playlist built from the Audio546528 resource arrays. setUp makes
 * every MediaPlayer source one second long, records the playback and ringtone broadcasts, creates
 * the service, reaches it through its binder and sets the playlist. start delivers an intent and
 * idles the main looper so the player's callbacks run. Tests then read playback state, the
 * playlist's current index and the recorded broadcast extras, and finish a track by advancing the
 * main looper clock one second. The last two tests call Audio546528_PlaylistManager and
 * SetRingtoneService directly through onHandleIntent.
 */
package com.mivorio.dev546104.app988566;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioService playing Audio546528's playlist (an asset, a remote file and a live stream), with
 * Robolectric's MediaPlayer standing in for the device's player: every track lasts one second.
 * Robolectric starts no service by itself, so the test hands each started intent to its service.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private static final String PREFIX = "com.mivorio.dev546104.app988566.";
    /**
     * Prefix of SetRingtoneService's extras and broadcast actions.
     */
    private static final String RINGTONE = PREFIX + "SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every recorded broadcast in arrival order; extras() filters it by action.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // A 1000 ms duration with zero preparation delay for every source, so playToTheEnd's one
        // second always reaches a track's end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter(RINGTONE + "RINGTONE_SET");
        filter.addAction(RINGTONE + "ERROR");
        for (String action : new String[]{"STATE_CHANGED", "TRACK_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"})
            filter.addAction(PREFIX + "broadcast." + action);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        // The instance is read back through the binder's serviceRef, so the test works on the
        // object a bound client would get.
        service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(
                new Intent(PREFIX + "audio.action.START", null, app, AudioService.class))).serviceRef.get();
        // Playlist id "Audio546528" with its folder "Audio546528/playlist_0", built from four
        // resource arrays giving each track's file, title, description and type.
        playlist = new Playlist.PlaylistBuilder("Audio546528", "Audio546528/playlist_0").withResources(app,
                R.array.Audio546528_track_files, R.array.Audio546528_track_titles,
                R.array.Audio546528_track_descriptions, R.array.Audio546528_track_types).build();
        service.setPlaylist(playlist);
    }

    /** Hands the intent to the service as the system would, then lets the player run its callbacks. */
    private void start(Intent intent) {
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The play action is taken from the service itself, and the track is chosen by the TRACK_INDEX
     * extra.
     */
    private Intent play(int index) {
        return new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", index);
    }

    /** Presses the notification's button with that label; its PendingIntent starts the service. */
    private void press(int label) throws Exception {
        // Only the latest foreground notification is searched, and buttons are matched by their
        // visible label.
        for (Notification.Action action : shadowOf(service).getLastForegroundNotification().actions) {
            if (action.title.toString().equals(app.getString(label))) {
                // send() queues a started service. Every queued start is then drained, but only
                // those addressed to AudioService are delivered; others are discarded.
                action.actionIntent.send();
                Intent intent;
                while ((intent = shadowOf(app).getNextStartedService()) != null)
                    if (intent.getComponent().getClassName().equals(AudioService.class.getName()))
                        start(intent);
                return;
            }
        }
        fail("No button " + app.getString(label));
    }

    private void playToTheEnd() {
        // Moves the main looper clock forward by the one-second track length, so the player
        // reports completion and its handlers run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    /**
     * Collects, oldest first, one extra from each broadcast with exactly that action, turned into
     * text by String.valueOf; for example a TRACK_INDEX of 1 becomes "1".
     */
    private List<String> extras(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(PREFIX + action))
                values.add(String.valueOf(intent.getExtras().get(PREFIX + extra)));
        return values;
    }

    @Test
    public void playOfTheSecondTrackPlaysItAndTellsTheScreens() {
        // Track 1 counts as streaming, and its state broadcasts go Preparing, then Playing.
        start(play(1));

        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertEquals("Morning walk", service.getCurrentTitle());
        assertEquals(playlist.getItem(1), service.getCurrentItem());
        assertEquals(Arrays.asList("1"), extras("broadcast.TRACK_CHANGED", "extra.TRACK_INDEX"));
        assertEquals(Arrays.asList("Preparing", "Playing"), extras("broadcast.STATE_CHANGED", "extra.STATE"));
        assertEquals(Arrays.asList("Morning walk"), extras("broadcast.NOW_PLAYING_TEXT_CHANGED", "extra.NOW_PLAYING_TEXT"));
    }

    @Test
    public void notificationButtonsPausePlayMoveAndStop() throws Exception {
        start(play(1));

        // Each press goes through the notification's own PendingIntent. Pause then play resumes
        // track 1, next moves to "Evening radio", previous returns to index 1 still playing, and
        // stop also ends foreground.
        press(R.string.playback_pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        press(R.string.playback_play);
        assertTrue(service.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());
        press(R.string.playback_next);
        assertEquals("Evening radio", service.getCurrentTitle());
        press(R.string.playback_previous);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        press(R.string.playback_stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void trackEndMovesOnAsRepeatAndShuffleSay() {
        // With repeat off, the end of index 2, the last track, stops playback.
        start(play(2));
        playToTheEnd();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

        // ONE_TRACK replays index 2 at its end.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        start(play(2));
        playToTheEnd();
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // Set while index 2 is playing, ALL_TRACKS wraps from the last index to 0 when that track
        // ends.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playToTheEnd();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Shuffle is set on the playlist's field directly. Starting at 1 with repeat off, three
        // track ends must visit 0, 1 and 2 once each and then stop.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        start(play(1));
        HashSet<Integer> played = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            played.add(playlist.getCurrentIndex());
            playToTheEnd();
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), played);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void seekToMovesThePosition() {
        start(play(0));
        // Idling lets any callback the seek posted run before the position and its broadcast are
        // read.
        service.seekTo(400);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(400, service.getPosition());
        assertEquals(Arrays.asList("400"), extras("broadcast.POSITION_CHANGED", "extra.SEEK_POSITION"));
    }

    @Test
    public void trackThatFailsToPrepareEndsInError() {
        // A one-track playlist whose only asset cannot be prepared; playback falls back to Stopped
        // and one ERROR names the title, "Lost".
        service.setPlaylist(new Playlist.PlaylistBuilder("lost", "Audio546528/playlist_0").addTracks(
                new String[]{"missing.wav"}, new String[]{"Lost"}, new String[]{""}, new String[]{"ASSET"}).build());
        start(play(0));

        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(Arrays.asList("Unable to play Lost"), extras("broadcast.ERROR", "extra.ERROR_MESSAGE"));
    }

    @Test
    public void playOfAPlaylistTheServiceLacksWaitsForItsManager() throws Exception {
        // The playlist is saved as JSON under the name the load intent uses, then removed from the
        // service, so playing must go through PLAYLIST_LOAD_INTENT.
        new Playlist.PlaylistStore(playlist).save(app, "Audio546528_playlist.json");
        service.setPlaylist(null);
        PendingIntent load = PendingIntent.getService(app, RequestCodeSource.next(),
                Audio546528_PlaylistManager.createLoadIntent(app, "Audio546528_playlist.json"), PendingIntent.FLAG_IMMUTABLE);
        // The TITLE extra becomes the current title at once, before the playlist is available.
        start(play(2).putExtra(PREFIX + "extra.PLAYLIST_ID", "Audio546528")
                .putExtra(PREFIX + "extra.TITLE", "Evening radio").putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", load));
        assertEquals("Evening radio", service.getCurrentTitle());

        Intent intent;
        // Discards started services until the first one addressed to a PlaylistManager; the
        // condition does all the work, so the loop body is empty.
        while (!(intent = shadowOf(app).getNextStartedService()).getComponent().getClassName().endsWith("_PlaylistManager")) {
        }
        // The manager is created and its intent handled on the test thread; idling then lets the
        // service pick up the loaded playlist and resume at index 2.
        Robolectric.buildService(Audio546528_PlaylistManager.class).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Audio546528", service.getPlaylist().id);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void setRingtoneServiceMakesATrackTheDefaultRingtone() throws Exception {
        // The resolver is given an output stream for external audio row 1, so the bytes copied for
        // the ringtone can be counted against the asset's length.
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream copied = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(uri, copied);
        // available() is taken as the asset's full length, the figure the copied byte count must
        // equal.
        InputStream asset = app.getAssets().open("Audio546528/playlist_0/tone.wav");
        int length = asset.available();
        asset.close();

        SetRingtoneService ringtones = Robolectric.buildService(SetRingtoneService.class).create().get();
        // Handled directly on the test thread with the first track, its folder and the ringtone
        // type.
        ringtones.onHandleIntent(new Intent(app, SetRingtoneService.class).putExtra(RINGTONE + "AUDIO_ITEM", playlist.getItem(0))
                .putExtra(RINGTONE + "AUDIO_FOLDER", playlist.folder).putExtra(RINGTONE + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals(length, copied.size());
        // The first statement the resolver recorded must be an insert whose values set IS_RINGTONE
        // to true.
        assertTrue(((ShadowContentResolver.InsertStatement) shadowOf(app.getContentResolver()).getStatements().get(0)).getContentValues().getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals(RINGTONE + "RINGTONE_SET", broadcasts.get(0).getAction());

        // A second call with an item named missing.wav, for the alarm type, must broadcast ERROR,
        // recorded after RINGTONE_SET.
        ringtones.onHandleIntent(new Intent(app, SetRingtoneService.class)
                .putExtra(RINGTONE + "AUDIO_ITEM", new AudioItem("missing.wav", "Lost", "", StreamType.ASSET))
                .putExtra(RINGTONE + "AUDIO_FOLDER", playlist.folder).putExtra(RINGTONE + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RINGTONE + "ERROR", broadcasts.get(1).getAction());
    }
}
