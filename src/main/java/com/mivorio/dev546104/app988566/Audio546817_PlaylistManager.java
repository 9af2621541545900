/*
 * Loads, expands and saves playlists on the IntentService worker thread. It reports each outcome
 * through local broadcasts and stores a PlaylistStatus in shared preferences, which the static
 * helpers read back for other components. LOAD reads a file through Playlist.PlaylistStore and
 * checks its age. EXPAND builds a new Playlist from the static currentPlaylist plus four
 * string-array resources named in the intent, and SAVE writes currentPlaylist to a file.
 * ACTION_CANCEL is acted on in onStartCommand on the main thread, which flags the running store or
 * builder. Load and expand replace currentPlaylist when they broadcast success, and expand and
 * save read it, so these need a prior load or setCurrentPlaylist.
 */
package com.mivorio.dev546104.app988566;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles queued intents one at a time on one worker thread, so a LOAD followed by
 * an EXPAND runs in that order; only onStartCommand sees a CANCEL before earlier work finishes.
 */
public class Audio546817_PlaylistManager extends IntentService {
    /**
     * These extra keys are used both in request intents and in the result broadcasts, so senders
     * and receivers must agree on them.
     */
    static final String PLAYLIST_FILENAME_EXTRA = "com.mivorio.dev546104.app988566.PlaylistManager.extra.FILENAME";
    static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev546104.app988566.PlaylistManager.extra.PLAYLIST_ID";
    static final String FILES_RES_ID_EXTRA = "com.mivorio.dev546104.app988566.PlaylistManager.extra.FILES_RES_ID";
    static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev546104.app988566.PlaylistManager.extra.TITLES_RES_ID";
    static final String DESCRIPTIONS_RES_ID_EXTRA
            = "com.mivorio.dev546104.app988566.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String TRACK_TYPES_RES_ID_EXTRA
            = "com.mivorio.dev546104.app988566.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String MAX_AGE_MILLISECS_EXTRA
            = "com.mivorio.dev546104.app988566.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String SAVE_AFTER_EXPANDING_EXTRA
            = "com.mivorio.dev546104.app988566.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries status.name() in not-loaded and error broadcasts so receivers can tell which failure
     * happened.
     */
    static final String STATUS_EXTRA = "com.mivorio.dev546104.app988566.PlaylistManager.extra.STATUS";
    /**
     * The action prefix differs from the extra prefix; receivers filter on actions built from it,
     * which getActionPrefix exposes.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev546104.app988566.Audio546817.PlaylistManager.";
    private static final String STATUS_PREF = "STATUS";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Static, so the playlist outlives each service instance and is visible to other classes
     * through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread; nothing clears it, so it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the store for whichever load or save ran last, so a cancel or onDestroy can reach the
     * operation in progress.
     */
    private volatile Playlist.PlaylistStore playlistLoader;
    /**
     * Mirrors the last status written to preferences; broadcasts read this field rather than the
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the builder of the latest expansion; the LOAD cancel check also consults it.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    public Audio546817_PlaylistManager() {
        super("Audio546817_PlaylistManager");
    }

    // a max age of 0 loads the playlist file regardless of its age
    static Intent createLoadIntent(Context context, String playlistFile) {
        // An explicit component intent, so it is delivered only to this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio546817_PlaylistManager.class);
        intent.putExtra(PLAYLIST_FILENAME_EXTRA, playlistFile);
        // Zero disables the age test in loadPlaylist, which only applies when the limit is greater
        // than zero.
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    /**
     * Reads the persisted status, giving UNKNOWN when no status has been stored yet; a stored
     * string that matches no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Must match the preferences name in putStatus or the two would read and write different
        // files.
        final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev546104.app988566.Audio546817.PlaylistManager";
        SharedPreferences sharedPref = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (sharedPref != null) {
            if (sharedPref.contains(STATUS_PREF)) {
                status = PlaylistStatus.valueOf(sharedPref.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets callers supply the source playlist that EXPAND and SAVE read.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set in onCreate, before any intent is handled, because every broadcast method uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFile = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
                // When the extra is absent the default limit is 24 * 60 * 60 * 1000 = 86,400,000
                // ms; createLoadIntent always sets 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 24 * 60 * 60 * 1000);
                Playlist playlist = null;
                // A null or empty filename ends the request at once with ERROR_LOADING and no load
                // attempt.
                if (playlistFile != null && !"".equals(playlistFile)) {
                    playlist = loadPlaylist(playlistFile, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFile, null);
                    return;
                }
                // Checked after the load finishes, so a cancel that arrived meanwhile discards
                // even a successfully loaded playlist.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFile, null);
                    return;
                }
                // A null playlist covers stale, not found, failed and store-cancelled loads; the
                // not-loaded broadcast carries the status that tells them apart.
                if (playlist != null) {
                    if (playlist != null) {
                        broadcastPlaylistLoaded(playlistFile, playlist);
                    }
                } else {
                    broadcastPlaylistNotLoaded(playlistFile);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so a concurrent setCurrentPlaylist cannot change the
                // source halfway through.
                final Playlist playlistSource = currentPlaylist;
                if (playlistSource == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String sourcePlaylistId = playlistSource.id;
                // A missing id extra leaves 0, which is not a valid resource id, so getStringArray
                // throws Resources.NotFoundException; callers must pass all four.
                int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                final String filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
                // An empty filename turns saving off, but a null one does not: with the flag true,
                // saveAfter is true and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfter = !"".equals(filename)
                        && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

                Playlist playlistDestination = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                    return;
                } else if (playlistSource != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder takes only id and folder, so the remaining metadata is copied
                        // from the source below.
                        this.playlistExpander = new Playlist.PlaylistBuilder(
                                playlistSource.id, playlistSource.folder);
                        if (this.playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            this.playlistExpander.description = playlistSource.description;
                            this.playlistExpander.author = playlistSource.author;
                            this.playlistExpander.imageUrl = playlistSource.imageUrl;
                            this.playlistExpander.link = playlistSource.link;

                            playlistDestination = this.playlistExpander.addTracks(files, titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                }
                // Success requires that the builder was not cancelled, since a cancel from
                // onStartCommand can arrive while tracks are being added.
                if (this.playlistExpander == null || !this.playlistExpander.isCancelled()) {
                    if (playlistDestination != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the new playlist before receivers hear the
                        // broadcast.
                        AudioService.playlistExpanded(playlistDestination);
                        if (playlistDestination != null) {
                            broadcastPlaylistExpanded(playlistDestination);
                        }
                        if (saveAfter) {
                            // Saves the expanded result, which broadcastPlaylistExpanded has just
                            // made the current playlist.
                            savePlaylist(playlistDestination, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever is current; if nothing was loaded or set, savePlaylist
                // reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    // The store is cancelled by setting its state directly, while the builder uses
                    // its own cancel method.
                    playlistLoader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by super, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails before any store is created.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces playlistLoader so that a cancel or onDestroy targets this save rather than
            // an earlier load.
            playlistLoader = playlist != null ? new Playlist.PlaylistStore(playlist) : null;
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Returns null for stale, missing, failed or cancelled loads, leaving the reason in status for
     * the caller's broadcast.
     */
    private Playlist loadPlaylist(String filename, long desiredMaxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistStore();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the time spent loading does not count
                // toward the file's age.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Example: a file stamped 1,000 ms before now with the 86,400,000 ms default
                    // has age 1,000 and loads as FRESH; a timestamp later than now gives a
                    // negative age, which counts as STALE.
                    long age = now - playlistLoader.timestamp;
                    if (desiredMaxAgeMillisecs > 0L && (age < 0 || age > desiredMaxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Tells AudioService before the caller broadcasts that the playlist has
                        // loaded.
                        AudioService.playlistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes both the field and the preferences, so broadcasts and the static helpers see the same
     * status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_PREF, status);
    }

    @Override
    public void onDestroy() {
        // While the service is SAVING the store is left running so an in-progress write can
        // finish; a load or save under any other status is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistLoader != null) && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
                playlistLoader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            // Only a builder still pending or running is cancelled; a finished one is left as it
            // is.
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    private void putStatus(String key, PlaylistStatus value) {
        final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev546104.app988566.Audio546817.PlaylistManager";
        SharedPreferences sharedPref = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so getStatus in another component sees the new
                // value as soon as this returns; its boolean result is ignored.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending so receivers that call getCurrentPlaylist get the playlist just
        // loaded.
        Audio546817_PlaylistManager.currentPlaylist = playlist;
        intent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
        intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Lets receivers distinguish STALE, NOT_FOUND, ERROR_LOADING and other outcomes.
        intent.putExtra(STATUS_EXTRA, status.name());
        intent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Audio546817_PlaylistManager.currentPlaylist = playlist;
        intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String sourcePlaylistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        // Filename and playlist id are added only when known, so receivers must allow either to be
        // absent.
        if (filename != null) {
            intent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
        }
        if (sourcePlaylistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, sourcePlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns null until a load, expansion or setCurrentPlaylist has supplied a playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted preference rather than the field, so they work from
     * components that hold no reference to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING || status == PlaylistStatus.SAVING;
    }
}
