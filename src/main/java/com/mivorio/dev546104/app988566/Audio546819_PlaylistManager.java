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
 * IntentService that loads, expands and saves playlists on one worker thread, handling queued
 * requests in order, and reports results as local broadcasts. The status is also kept in shared
 * preferences so the static is...() methods can read it without an instance.
 */
public class Audio546819_PlaylistManager extends IntentService {

    // Prefix of the intent and broadcast actions of this service.
    private static final String ACTION_PREFIX = "com.mivorio.dev546104.app988566.Audio546819.PlaylistManager.";

    // Name of the shared preferences holding the status.
    private static final String PREFS_NAME = "com.mivorio.dev546104.app988566.Audio546819.PlaylistManager";

    // Intent actions.
    private static final String ACTION_LOAD = "com.mivorio.dev546104.app988566.Audio546819.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev546104.app988566.Audio546819.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev546104.app988566.Audio546819.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev546104.app988566.Audio546819.PlaylistManager.action.EXPAND";

    // Common extras.
    private static final String EXTRA_PREFIX = "com.mivorio.dev546104.app988566.";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Other extras.
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLIS = EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcast actions.
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // The current, i.e. most recently loaded, playlist.
    private static Playlist currentPlaylist;
    // The status of this IntentService instance;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // DO NOT USE MIXED CASE IN ANY OF THE KEY NAMES!
    private static final String KEY_STATUS = "STATUS";

    // The store used by this service.
    private volatile Playlist.PlaylistStore store;

    // The builder used to expand the current playlist.
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    public Audio546819_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio546819_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to perform action ACTION_LOAD with the given parameters. If the service is already performing a task this action will be queued.
     * 
     * @param context Context - the context of the calling activity.
     * @param filename String - the filename of the playlist to load.
     * @return Intent  - the <code>Intent</code> for this service.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                null,
                context,
                Audio546819_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 disables the age check in loadPlaylist(String, long).
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
        
        return intent;
    }    

    /**
     * Loads a playlist from the given file after performing validity checks.
     * 
     * @param filename String - the name of the playlist file to load.
     * @param maximumAgeMillis long - the maximum age of the stored playlist; 0 or less means no limit.
     * @return Playlist - the loaded playlist, null if not loaded or invalid.
     */
    private Playlist loadPlaylist(String filename, long maximumAgeMillis) {
        Playlist playlist = null;
        
        // Stored in the field before loading so that onStartCommand and onDestroy can cancel this
        // load.
        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                long millisNow = System.currentTimeMillis();
                // Load the playlist store from the given file.
                store.load(this, filename);
                // Stop if loading was cancelled or failed.
                if (store.isCancelled() || store.hasFailed()) {
                    if (store.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                long ageInMillis = millisNow - store.timestamp;
                // A negative age means the stored timestamp lies in the future; it is treated as
                // stale just like an over-age file.
                if (maximumAgeMillis > 0L
                        && (ageInMillis < 0 || ageInMillis > maximumAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = store.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // Hand the new playlist to AudioService.
                AudioService.playlistLoaded(playlist);
            } catch (FileNotFoundException fileNotFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    /**
     * Reads the last status written by any instance, including one that has since been destroyed;
     * UNKNOWN if none was ever written.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                // valueOf throws IllegalArgumentException if the stored text is not a constant
                // name, so renaming a PlaylistStatus constant makes older stored values
                // unreadable.
                result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));                
            }
        }
        
        return result;
    }
    
    /**
     * Returns the action prefix used to communicate with this intent service.
     * 
     * @return String - the action prefix used to communicate with this intent service.
     */
    public static String getActionPrefix() {
        // All broadcast actions start with this prefix, so receivers can recognise them by it.
        return ACTION_PREFIX;
    }
    
    /**
     * Sets the current playlist.
     * 
     * @param playlist Playlist - the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio546819_PlaylistManager.currentPlaylist = playlist;
    }
    
    /**
     * Save the playlist as a file.
     * 
     * @param playlist Playlist - The playlist to save.
     * @param filename String - The file to save the playlist to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips saving and falls through to
        // ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistStore(playlist);
            if (store != null) {
                try {
                    // Save the playlist.
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }            
        }
        // Also reached when store.save throws; the error broadcast then carries the filename,
        // which may be null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Set the current status and saves the status in shared preferences.
     * 
     * @param newStatus PlaylistStatus
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // commit() writes synchronously, so readStatus in other components sees the new status as
        // soon as this returns.
        putStatusPreference(KEY_STATUS, newStatus);
    }

    /**
     * Broadcast a BROADCAST_PLAYLIST_SAVED indicating the playlist has been persisted as a file.
     * 
     * @param filename String - the name of the file where the playlist has been saved.
     */
    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Save the playlist status in private preferences.
     * 
     * @param key String - the preference key to store the status under.
     * @param newStatus PlaylistStatus
     */
    private void putStatusPreference(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, newStatus.name());
                prefsEditor.commit();
            }
        }

    }

    /**
     * Broadcast a BROADCAST_ERROR indicating an error occurred or an action was cancelled.
     * 
     * @param filename String - the name of the playlist file involved, or null.
     * @param playlistId String - the id of the playlist involved, or null.
     */
    private void broadcastError(String filename, String playlistId) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_ERROR);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The individual, i.e. SAVING, LOADING, EXPANDING state when the error occurred.
            intent.putExtra(EXTRA_STATUS, status.name()); 
            if (filename != null) {
                intent.putExtra(EXTRA_FILENAME, filename);
            } 
            if (playlistId != null) {
                intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
            } 
            broadcaster.sendBroadcast(intent);
    }
    
    /**
     * Get the current playlist. 
     * 
     * @return Playlist - the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return Audio546819_PlaylistManager.currentPlaylist;
    }
    
    /**
     * Check if playlist expansion is underway.
     * 
     * @param wrapper ContextWrapper
     * @return boolean - true if expanding, false otherwise.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Check if the playlist is being loaded or expanded.
     *
     * @param wrapper ContextWrapper
     * @return boolean - true if the playlist is being loaded or expanded, false otherwise.  
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Check if the playlist is being saved or expanded.
     * 
     * @param wrapper ContextWrapper
     * @return boolean - true if the playlist is being saved or expanded, false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;

    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Set here, before the first call to onHandleIntent, which uses it for every broadcast;
        // LocalBroadcastManager delivers only within this process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Cancels unfinished store operations and expansions; a save in progress is left alone.
     */
    @Override
    public void onDestroy() {
        // A save in progress is left to finish so the file is not left half written by a cancel.
        if (status != PlaylistStatus.SAVING) {
            if (store != null) {
                if (store.isLoading() || store.isSaving()) {
                    // Cancel the unfinished store operation.
                    store.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                // Kill expansion if started.
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    
    /**
     * <code>IntentService</code> calls <code>onHandleIntent(Intent)</code> on a separate background
     * thread whenever a request is started via <code>startService(Intent)</code>.
     * This method does not return until it has performed the requested action.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
       if (intent != null) {
            final String action = intent.getAction();
                if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is 1 day.
                final long maximumAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 1000L * 60 * 60 * 24);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maximumAgeMillis);
                    // The cancel flag is checked before the result, so a cancel that arrives after
                    // the file was read is still reported as CANCELLED_LOADING and currentPlaylist
                    // keeps its old value.
                    if (cancelled
                            || (store != null && store.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else if (playlist != null){
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            
                            broadcastIntent.putExtra(
                                    EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            // Fire the BROADCAST_PLAYLIST_LOADED intent.
                            broadcaster.sendBroadcast(broadcastIntent);
                        }                         
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        // Fire the BROADCAST_PLAYLIST_NOT_LOADED intent.
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Taken into a local once so the whole expansion works from one base, even if
                // currentPlaylist is replaced meanwhile.
                Playlist playlistBase = currentPlaylist;
                if (playlistBase == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept for the error broadcasts below, which are sent after the expansion may have
                // failed.
                String playlistId = playlistBase.id;
                // A missing extra yields resource id 0, which getStringArray cannot resolve, so
                // all four array ids must be supplied.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = true;
                // An empty filename turns saving off regardless of the extra; a null filename with
                // the extra set reaches savePlaylist, which reports ERROR_SAVING.
                if ("".equals(filename)) {
                    saveAfterExpanding = false;
                } else {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistBase.id);
                    return;
                } else if (playlistBase != null) {
                    Resources resources = getResources();
                    if (resources!= null) {
                        // The expanded playlist has the same fields as the base playlist, with the tracks
                        // from the given arrays of file names, titles, descriptions and track types.
                        expander = new Playlist.PlaylistBuilder(playlistBase.id, playlistBase.folder);
                        String[] files;
                        if (expander != null) {
                            files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = playlistBase.description;
                            expander.imageUrl = playlistBase.imageUrl;
                            expander.author = playlistBase.author;
                            expander.category = playlistBase.category;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked before the result so that a cancelled expansion is reported as
                // CANCELLED_EXPANDING, not as an error.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Let AudioService know the playlist has been expanded.
                    AudioService.playlistExpanded(playlist);
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        currentPlaylist = playlist;
                        // Fire the BROADCAST_PLAYLIST_EXPANDED intent.
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // Saving starts only after BROADCAST_PLAYLIST_EXPANDED has been sent, so
                    // receivers hear about the expansion before the save result.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);                        
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }                    
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; this line also covers the case where it
                // goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand(Intent, int, int).
                return;
            }
        }
    }
    
    /**
     * Cancel a load or expand action in progress, i.e. being run in onHandleIntent(Intent).
     * 
     * @param intent Intent - the intent that started this service.
     * @param startFlags int
     * @param startId int 
     * @return int - the result of the superclass implementation.
     */
    @Override
    public int onStartCommand(Intent intent, int startFlags, int startId) {
        // Runs on the main thread while onHandleIntent may be busy; the flags set here are read by
        // the worker thread through the volatile fields.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Once set, this stays true for the life of this service instance, so any later
                // LOAD or EXPAND handled by the same instance is reported as cancelled.
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass, and its branch in onHandleIntent
        // returns without doing anything.
        return super.onStartCommand(intent, startFlags, startId);
    }   
    
}
