/*
 * Drives one MediaPlayer through a playlist and keeps the screens and a notification in step with
 * it. Commands arrive as start intents in onStartCommand or as method calls from bound screens.
 * play, playTrack and the MediaPlayer callbacks move the state from Preparing to Playing or Paused
 * and back to Stopped, always through setState, which broadcasts the change and rebuilds or
 * removes the foreground notification. A PLAY for a playlist the service does not hold is kept in
 * startIndex, autoStart and pendingPlaylistId until offer, run on the main handler, sees that
 * playlist arrive. The service binds to AudioCacheService when created, so playTrack can prefer a
 * cached file over the stream, and unbinds in onDestroy.
 */
package com.mivorio.dev546104.app988566;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer: an asset from the playlist's folder in the assets,
 * a downloaded track from its file in the audio cache, anything else streamed from its URL. The
 * screens bind to it through ServiceBinder and start it with the actions that getPlayAction and
 * the others name; it tells them what happens through local broadcasts and, while it has a
 * track, shows a notification whose buttons start those same actions.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Screens receive these as name() in the STATE extra, so renaming a constant changes what they
     * are told.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Every action, extra and broadcast name starts with this prefix; the notification buttons and
     * the screens must use the same strings, and the action getters at the end hand out the
     * actions.
     */
    private static final String PREFIX = "com.mivorio.dev546104.app988566.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    /**
     * The channel id is used both when onCreate creates the channel and by every notification that
     * setState builds; on Android O and later a notification on an unknown channel is not shown.
     */
    private static final String CHANNEL = "audio_playback";

    /** The running service, to which the playlist managers hand their playlists. */
    private static volatile AudioService instance;

    /** The track that a PLAY waiting for its playlist starts once the playlist arrives. */
    public int startIndex;
    /**
     * Set by a PLAY that waits for its playlist, and cleared once offer starts it or the load
     * intent turns out to be cancelled; while it is false, a delivered playlist is ignored.
     */
    private boolean autoStart;
    /**
     * The id that an arriving playlist must match; it is never cleared, so autoStart alone decides
     * whether a match still counts.
     */
    private String pendingPlaylistId;

    /**
     * Null until setPlaylist runs; play, NEXT, PREV and completion all check for it, and the
     * repeat and shuffle getters fall back to defaults without it.
     */
    private Playlist playlist;
    /**
     * Set in playTrack before the player is prepared and cleared by stop; play compares it with
     * the requested item to tell a resume from a new track.
     */
    private AudioItem currentItem;
    private String title = "";
    /**
     * A new MediaPlayer is made for every track and releasePlayer frees the old one first, so at
     * most one exists; null while stopped.
     */
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Reset to false for each track and set only when neither the assets nor the cache supplied
     * the file.
     */
    private boolean streaming;
    /**
     * Sent back in every STATE_CHANGED broadcast; an intent without PLAYER_TYPE keeps the last
     * value, which starts at 0.
     */
    private int playerType;
    /**
     * A main-thread handler; offer posts to it, so playlists handed over from worker threads
     * change the service's state on the main thread.
     */
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    /**
     * Null until the cache service connects, and again after it disconnects; playTrack then
     * streams tracks that may well be cached.
     */
    private AudioCacheService cacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Only a ServiceBinder carries the service; any other binder leaves the cache unused,
            // as if it were not bound.
            cacheService = binder instanceof ServiceBinder
                    ? (AudioCacheService) ((ServiceBinder) binder).serviceRef.get() : null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /** A playlist manager loaded a playlist: a PLAY that waits for it starts now. */
    public static void playlistLoaded(Playlist playlist) {
        offer(playlist);
    }

    /** A playlist manager expanded a playlist: a PLAY that waits for it starts now. */
    public static void playlistExpanded(Playlist playlist) {
        offer(playlist);
    }

    /** The managers call from their worker threads; the service takes the playlist on its own. */
    private static void offer(final Playlist playlist) {
        // The volatile field is read once, so the null check and the post use the same service
        // even if onDestroy clears it in between.
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the playlist that the last waiting PLAY asked for starts playback, and
                    // only once: autoStart is cleared before playing, so a second load or
                    // expansion of the same playlist does nothing. Example: PLAY with PLAYLIST_ID
                    // a and TRACK_INDEX 3 sets startIndex to 3; when playlist a arrives here,
                    // track 3 plays.
                    if (service.autoStart && playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
                        service.autoStart = false;
                        service.setPlaylist(playlist);
                        service.playTrack(service.startIndex);
                    }
                }
            });
        }
    }

    /** The asset's name in the assets: the playlist's folder, if it has one, and the track's path. */
    static String assetName(String folder, String path) {
        // Example: folder albums/x and path 01.mp3 give albums/x/01.mp3; a null or empty folder
        // gives 01.mp3 alone.
        return folder == null || folder.isEmpty() ? path : folder + "/" + path;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The handler exists before instance is published, so offer never posts through a null
        // handler.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.playback_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        // The bind creates the cache service if needed; until onServiceConnected runs, cached
        // tracks are streamed.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this service, which screens unwrap the way
        // cacheConnection unwraps the cache service.
        return new ServiceBinder<>(this);
    }

    /**
     * START only starts the service. PLAY plays TRACK_INDEX (the current track, or the first while
     * nothing has played, without one), resumes the paused track when it is that track, or, when
     * PLAYLIST_ID names a playlist that the service does not hold, shows TITLE and sends
     * PLAYLIST_LOAD_INTENT, whose manager hands the playlist over through playlistLoaded.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Read before the action runs, so the state broadcasts that the action causes already
            // carry the new player type.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                // PAUSE is ignored while preparing, paused or stopped, because only a started
                // player is paused.
                if (state == PlaybackState.Playing) {
                    player.pause();
                    setState(PlaybackState.Paused);
                }
            } else if (ACTION_NEXT.equals(action)) {
                // When advance reports no move, the current track is left as it is.
                if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                    playTrack(playlist.getCurrentIndex());
                }
            } else if (ACTION_PREV.equals(action)) {
                if (playlist != null) {
                    // PREV always replays whatever index previous leaves current, even when it did
                    // not move.
                    playlist.previous();
                    playTrack(playlist.getCurrentIndex());
                }
            } else if (ACTION_STOP.equals(action)) {
                stop();
            }
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it unless
        // start intents are pending, so killed playback stays stopped.
        return START_NOT_STICKY;
    }

    private void play(Intent intent) {
        // -1 means that no TRACK_INDEX was given.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
        // A PLAY for a playlist other than the one held defers playback; an intent without
        // PLAYLIST_ID always uses the current playlist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // A missing index (-1) becomes 0, so the new playlist starts at its first track.
            startIndex = Math.max(index, 0);
            autoStart = true;
            pendingPlaylistId = playlistId;
            String text = intent.getStringExtra(PREFIX + "extra.TITLE");
            // The title that PLAY brings is shown while the playlist loads, before any track is
            // known.
            setTitle(text == null ? "" : text);
            PendingIntent load = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
            // A cancelled load intent will never deliver the playlist, so the wait is called off;
            // a PLAY without a load intent keeps waiting for a manager to offer the playlist on
            // its own.
            if (load != null) {
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    autoStart = false;
                }
            }
        } else if (state == PlaybackState.Paused && (index < 0 || AudioItem.isSame(playlist.getItem(index), currentItem))) {
            player.start();
            setState(PlaybackState.Playing);
        } else if (playlist != null) {
            // Without an index, the playlist's fromIndex picks the track.
            playTrack(index < 0 ? playlist.fromIndex() : index);
        }
    }

    private void playTrack(int index) {
        // An index that the playlist cannot resolve leaves playback untouched, because nothing has
        // been released yet.
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The previous player is released first, so only one MediaPlayer ever holds the audio.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        // TRACK_CHANGED goes out before preparation, so screens learn the index even if preparing
        // then fails.
        broadcastManager.sendBroadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED").putExtra(EXTRA_TRACK_INDEX, index));
        setTitle(item.title);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        // Reset here because only the URL branch below sets it.
        streaming = false;
        try {
            // The source is chosen in this order: the bundled asset, then a file that the cache
            // reports ready, then the URL itself.
            if (item.isAsset()) {
                AssetFileDescriptor asset = getAssets().openFd(assetName(playlist.folder, item.path));
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                // setDataSource has taken its own hold of the descriptor, so the asset's
                // descriptor can be closed here.
                asset.close();
            } else if (cacheService != null && cacheService.isReady(item.path)) {
                player.setDataSource(cacheService.getFilePath(item.path));
            } else {
                streaming = true;
                player.setDataSource(item.path);
            }
            // The state becomes Preparing before prepareAsync; onPrepared later moves it to
            // Playing.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException e) {
            // A source that cannot be opened stops playback and reports ERROR, just as a
            // MediaPlayer error does.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback starts as soon as preparation ends; no separate start command is needed.
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When the playlist cannot advance at the end of a track, the whole service stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_END)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Screens learn the reached position from here, because seekTo returns before the seek is
        // done.
        broadcastManager.sendBroadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED")
                .putExtra(PREFIX + "extra.SEEK_POSITION", mp.getCurrentPosition()));
    }

    private void fail() {
        // The message is built before stop because stop clears currentItem.
        String message = getString(R.string.playback_error_unable_to_play, currentItem.title);
        stop();
        // ERROR goes out after stop, so a screen reacting to it already finds the service Stopped.
        broadcastManager.sendBroadcast(new Intent(PREFIX + "broadcast.ERROR")
                .putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        setTitle("");
        // stopSelf ends a started service, but one that screens are bound to is destroyed only
        // after they unbind.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setTitle(String text) {
        // The title is stored before the broadcast, so getCurrentTitle already returns it to a
        // screen reacting to NOW_PLAYING_TEXT_CHANGED.
        title = text;
        broadcastManager.sendBroadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text));
    }

    private void setState(PlaybackState newState) {
        state = newState;
        broadcastManager.sendBroadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
        // Stopped leaves the foreground and removes the notification; every other state rebuilds
        // it.
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
            return;
        }
        // The notification shows the title from setTitle and the playlist's title, so any state
        // other than Stopped needs a playlist.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title)
                .setContentText(playlist.title)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.playback_previous), action(ACTION_PREV));
        // The middle button flips: a paused track gets PLAY, which play turns into a resume
        // because it sends no index; Preparing and Playing get PAUSE.
        if (newState == PlaybackState.Paused) {
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.playback_play), action(ACTION_PLAY));
        } else {
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.playback_pause), action(ACTION_PAUSE));
        }
        builder.addAction(android.R.drawable.ic_media_next, getString(R.string.playback_next), action(ACTION_NEXT))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.playback_stop), action(ACTION_STOP));
        // Each call uses the same notification id, so the notification is replaced rather than
        // added.
        startForeground(R.id.audio_playback_notification, builder.build());
    }

    private PendingIntent action(String action) {
        // Every button uses request code 0 but its own action, so the four PendingIntents stay
        // distinct; FLAG_IMMUTABLE stops senders from changing the intent.
        return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class),
                PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onDestroy() {
        // The player is freed and the cache unbound before instance is cleared, so offer finds no
        // service after this.
        releasePlayer();
        unbindService(cacheConnection);
        instance = null;
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the playlist without touching the player, so a track that is playing keeps going
     * while NEXT and PREV work on the new list.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Clearing it cancels a waiting PLAY; setting it lets the next matching playlist that is
     * offered start startIndex.
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /** The track being played, paused or prepared; null when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title, or the title a PLAY gave while its playlist loads. */
    public String getCurrentTitle() {
        return title;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** True while a track is being prepared. */
    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    /** True when the current track plays from its URL, not from the assets or the cache. */
    public boolean isStreaming() {
        return streaming;
    }

    /** True when a prepared track is playing or paused. */
    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** The track's length in milliseconds, or -1 without a track. */
    public int getDuration() {
        // hasTrack leaves out Preparing because a MediaPlayer that is not yet prepared cannot
        // report a duration or a position.
        return hasTrack() ? player.getDuration() : -1;
    }

    /** The position in the track in milliseconds, or -1 without a track. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** Moves to the position in milliseconds; POSITION_CHANGED tells when it is there. */
    public void seekTo(int position) {
        // A seek during preparation or while stopped is dropped, and no POSITION_CHANGED follows.
        if (hasTrack()) {
            player.seekTo(position);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // The mode lives in the playlist, so it goes with the playlist when setPlaylist or a
            // loaded playlist replaces it.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }
}
