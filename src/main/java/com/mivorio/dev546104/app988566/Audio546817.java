/*
 * Shows one audio playlist in a RecyclerView and drives it through a bound AudioService for
 * playback and a bound AudioCacheService for downloads, updating the control bar from local
 * broadcasts. The playlist is either built at once from resource arrays or loaded and expanded by
 * Audio546817_PlaylistManager, whose broadcasts PlaylistManagerReceiver turns into a new playlist
 * for the adapter, the service and a CacheSyncTask. onStart binds both services and registers four
 * receivers, and onStop unbinds and unregisters them, so the service fields can be null at many
 * points and are checked before most uses. Context menu and option items play, download and share
 * tracks, open track-info dialogs filled by background metadata tasks, and set a track as a system
 * sound after a write-settings and storage permission chain. Shuffle and repeat modes are stored
 * in a private preferences file and pushed to both this screen's playlist and the service's.
 */
package com.mivorio.dev546104.app988566;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio546817 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog: the
     * track-info dialog shows the collected text, and the "getting track info" progress dialog
     * stays up while a metadata task runs.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * -1 means not read yet; onCreate fills it from AppConfig, and the share actions use it to
     * fall back to the app's name.
     */
    int appId = -1;
    /**
     * The requested sound (1 ringtone, 2 notification, 3 alarm) and the track index are kept
     * across the confirm dialogs, the system settings screen and the permission callback; -1 means
     * nothing is pending. The type doubles as the permission request code.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private StreamType playbackMode = StreamType.STREAM;
    /**
     * One Toast is reused by showToast, so a new shuffle or repeat message replaces the text of
     * the last one.
     */
    private Toast toast = null;
    /**
     * Both tints start at the same value until applyToolbarColors derives them; activeColor marks
     * controls that are on, inactiveColor dims the shuffle and repeat indicators when they are
     * off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * True while bound to AudioCacheService: set from bindService's result in onStart and cleared
     * in onStop or on disconnect.
     */
    private boolean cacheBound;
    /**
     * serviceBinding is true from bindService until the connection arrives, serviceBound after it;
     * together they keep onStart from binding twice and let onStop unbind in either state.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the context menu entries and their handlers; all start true and
     * nothing in the class changes them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Flipped by progressBlinker on each tick to alternate the current-time view between visible
     * and invisible.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity, so posted runnables run on the main thread; dialog removal and
     * showTrackInfo's work go through it.
     */
    private final Handler uiHandler = new Handler();

    /**
     * The text last put in the title view. It is saved in instance state and compared with the
     * no_track string to decide whether an incoming title may overwrite it.
     */
    private String statusText;
    /**
     * Background color taken from the toolbar swatch and applied to the music controls bar.
     */
    private int toolbarColor;

    private int displayRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is played once
     * the service connects or the playlist is refreshed, then reset to -1 so it fires at most
     * once.
     */
    private int autoPlayTrack = -1;

    /**
     * Looked up lazily; updatePlayPauseButtons shows exactly one of the two at a time by
     * visibility.
     */
    private ImageButton pauseButton;
    private ImageButton playButton;

    private LocalBroadcastManager broadcastManager;

    /**
     * The list on screen. It is replaced when the playlist manager loads or expands a list, and by
     * the service's own copy when the service already holds a matching playlist.
     */
    private Playlist playlist;

    /**
     * Looked up again in updatePlaybackState and cleared in onStop, since the reference is only
     * trusted while the activity is started.
     */
    private SeekBar seekBar;

    private TextView currentTimeView, totalTimeView;
    private TextView trackTitleView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set from the binder in playerConnection, null before the first connection and after
     * onDestroy.
     */
    private AudioService audioService;

    private AudioCacheService cacheService;

    /**
     * The refresh menu item, or null when the menu removed it; startRefreshAnimation swaps its
     * action view for a progress layout.
     */
    private MenuItem refreshItem;
    /**
     * True when a refresh animation was asked for before refreshItem existed; onCreateOptionsMenu
     * starts it once the item is there. Saved across recreation.
     */
    private boolean refreshing;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist comes from the
     * playlist manager.
     */
    private boolean needRefreshAction;

    /**
     * Each receiver is non-null only while registered with broadcastManager between onStart and
     * onStop.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * At most one runs at a time; startCacheTask checks its status and onStop cancels it.
     */
    private CacheSyncTask cacheTask;

    private static boolean enabled = true;

    /**
     * Shared theme helper used by isParentReachable.
     */
    private static MivorioActivity.ThemeHelper helper = new MivorioActivity.ThemeHelper();

    /**
     * Applies AudioService broadcasts to the control bar and list, but only while the service
     * holds this screen's playlist, so playback started from another list leaves this bar alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev546104.app988566.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev546104.app988566.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app988566.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState constant
                // name, so senders must always include it.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                // Each state sets the play/pause buttons, the blink of the current time and, where
                // a track starts or ends, the seek bar and time text.
                switch (state) {
                    // A new track is loading: show its title, show the pause button and reset
                    // position to zero before any POSITION_CHANGED arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // updatePlaybackState re-reads duration, position and title from the service
                    // and schedules progressUpdater.
                    case Playing:
                        updatePlaybackState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // While paused the current time blinks until the next state change calls
                    // stopBlinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) progressBlinker.start();
                        break;
                    // The seek bar may have been cleared by onStop, so it is looked up again
                    // before being reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared unless it already shows the no_track text; for
                        // example a stopped "Song" becomes "", while the no_track text stays.
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Rows are redrawn on every state change so their playing marks follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev546104.app988566.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev546104.app988566.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev546104.app988566.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.mivorio.dev546104.app988566.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text that arrives while the service
                // is stopped is replaced by "" unless the title shows no_track, in which case the
                // new text is shown.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            trackTitle = "";
                        }
                    }
                }
                setTrackTitle(trackTitle);
            } else if ("com.mivorio.dev546104.app988566.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev546104.app988566.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev546104.app988566.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the cache service's STATUS_CHANGE broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A status change redraws the rows, whose cached marks follow the cache.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService result actions; neither branch changes
     * the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app988566.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev546104.app988566.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Builds the title, the present artist, album and year in parentheses, and the URL when
     * hasLink() is true. For example, title "Song", artist "A" and album "B" give "Song (A, B)".
     * Without a title only the URL is used.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                text = item.title;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    // Parts follow in the order artist, album, year, separated by ", ". For
                    // example title "Song", no artist, album "B" and year "1999" give "Song (B,
                    // 1999)".
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // The path is appended after one space, so a linked item reads "Song (A, B) "
                // followed by its path.
                if (item.hasLink()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.path;
                }
            } else if (item.path != null && item.path.length() > 0) {
                text = item.path;
            }
        }
        // An empty text stays empty, so the callers can fall back to the app's name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Records the request first, because the permission answer comes back asynchronously and must
     * know which sound and track to set. Without storage permission it either explains first
     * through a confirm dialog or asks at once; with permission it sets the sound now and clears
     * the pending request.
     */
    private void checkPermissionThenSet(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission if the user agrees.
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio546817.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            // showConfirmDialog passes this same listener for both buttons, so
                            // Cancel and any other button drop the pending request here.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing with back or outside touch also drops the pending request, so a later
                // settings result will not resume it.
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        onClickListener,
                        onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission has already been granted
            switch (ringtoneType) {
                case 1: // ringtone
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: // notification
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: // alarm
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, accepting it only up to
     * the given age; onCreate passes 0 when restoring track info or a pending item and 86400000
     * (24 hours) otherwise. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
     * which makes the receiver expand the list instead.
     */
    private void loadPlaylist(long milliseconds) {
        Intent intent = new Intent("com.mivorio.dev546104.app988566.Audio546817.PlaylistManager.action.LOAD",
                null, this, Audio546817_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev546104.app988566.PlaylistManager.extra.FILENAME",
                "Audio546817_playlist.json");
        intent.putExtra(
                "com.mivorio.dev546104.app988566.PlaylistManager.extra.MAX_AGE_MILLISECS",
                milliseconds);
        startService(intent);
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the network, the
     * files on disk and what the audio service is playing, returning true when any record changed
     * so onPostExecute redraws the list. activity must be assigned before execute, as
     * startCacheTask does.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio546817 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updateNeeded = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Pinned and downloaded files are kept only on Wi-Fi, while queued downloads start
                // on any available network.
                boolean saveOffline = NetworkStatus.isWifi();
                boolean downloadAutomatically = NetworkStatus.isAvailable();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, comparing against the empty item
                    // means no row counts as the current one.
                    AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String url = item.path;
                        boolean isCurrentItem = item.sameTrackAs(currentItem);
                        if (activity.cacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            // A pinned item loses its pin when not on Wi-Fi or when its cached
                            // file is gone.
                            if (cacheItem.pinned) {
                                if (!(saveOffline && activity.cacheFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setItemFlag(url, false);
                                    updateNeeded = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Update item flag according to cache settings
                                if (saveOffline && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                updateNeeded = true;
                            }

                            CacheItem.CacheState status = cacheItem.state;
                            // Queued items start downloading only when a network is up, and never
                            // for live streams or items that are not downloadable.
                            if (downloadAutomatically && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.streamType.isLive()) {
                                    activity.cacheService.downloadItem(item.path);
                                }
                            } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                if (isPlayingThisPlaylist == false || isCurrentItem == false) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    updateNeeded = true;
                                }
                            }
                        }
                        // The current track's record mirrors the service: STREAMING or PLAYING
                        // while it plays, PAUSED while paused; in any other service state the
                        // record is left as it is.
                        if (isPlayingThisPlaylist && isCurrentItem) {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setItemStatus(url, newState);
                            updateNeeded = true;
                        }
                    }
                } else {
                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String url = item.path;
                        if (activity.cacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.pinned) {
                                if (saveOffline && activity.cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setItemFlag(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (saveOffline && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            updateNeeded = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return updateNeeded;
        }

        /**
         * Runs on the main thread; the list is redrawn only if the task was not cancelled,
         * something changed and the list view still exists.
         */
        @Override
        protected final void onPostExecute(Object resultObject) {
            Boolean updateNeeded = (Boolean)resultObject;
            if (!isCancelled() && updateNeeded && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * False unless the cache service is bound and the name is non-empty; the file is looked up
     * under the path the service gives for that name.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Starts a CacheSyncTask once both the playlist and the cache service are here, unless one is
     * still running. Either may arrive last, so each arrival calls this.
     */
    private void startCacheTask() {
        if (playlist != null && cacheService != null
                && (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED)) {
            // A fresh task is made each time because an AsyncTask instance can execute only once.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * A background of -1 means no swatch color, so the controls keep their background, while the
     * text color is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * A textColor of -1 means the active tint comes from the contrast color of the host toolbar
     * theme; if that attribute resolves to 0 the previous activeColor stays. The inactive tint
     * starts equal to the active one and is dimmed through the same theme when it resolves.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int hostToolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (hostToolbarTheme != 0) {
                activeColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeFromRes(this, hostToolbarTheme));
            }
        } else {
            activeColor = textColor;
        }
        inactiveColor = activeColor;
        int hostToolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (hostToolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeFromRes(this, hostToolbarTheme), activeColor);
        }
        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        button = (ImageView)findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start dimmed here; updateShuffleIndicator and updateRepeatIndicator
        // re-tint them from the current modes.
        button = (ImageView)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The parent is reachable only when the theme helper reports the "material" theme.
     */
    @Override
    protected boolean isParentReachable() {
        return helper.hasTheme(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones only, that the device has telephony; each
     * failure shows a long toast. On success SetRingtoneService gets the item, the playlist folder
     * and the type, which here is a RingtoneManager constant rather than 1, 2 or 3.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted() == false) {
            int messageId = R.string.unable_to_set_no_external_storage;
            String ringtoneTypeName = getRingtoneTypeName(type);
            String message = getString(messageId, ringtoneTypeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (item != null) {
                if (item.streamType.isLive()) {
                    String ringtoneTypeName = getRingtoneTypeName(type);
                    String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                } else if (hasTelephony() == false && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev546104.app988566.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev546104.app988566.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev546104.app988566.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The group id of each entry encodes the action and the item id carries the row position,
     * which onContextItemSelected reads back: 6 info, 11 download and play, 12 download, 13
     * cancel, 14 play, 16 pause, 17 stop, 18 restart, 19 delete, 1 to 3 system sounds and 4 share.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                if (item.isDownloadable() && !item.streamType.isLive()) {
                    // Each entry is offered only where its handler acts. An unbound cache
                    // service holds nothing and loads nothing.
                    CacheItem.CacheState state = cacheService != null ? cacheService.getItem(item.path).state : CacheItem.CacheState.NONE;
                    // The three cache cases exclude each other: a QUEUED or DOWNLOADING item
                    // offers only cancel, a held item offers play and delete, and any other item
                    // offers the two download entries.
                    boolean loading = state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
                    boolean held = cacheService != null && cacheService.isReady(item.path);
                    if (!held && !loading) {
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    }
                    if (loading) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    if (held) {
                        menu.add(14, position, 0, R.string.audio_context_menu_play);
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
                // The pause, stop and restart entries act only on the track the service holds
                // from this list.
                if (audioService != null && audioService.hasTrack()
                        && playlist.matches(audioService.getPlaylist()) && playlist.canModify(position)) {
                    if (audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    menu.add(18, position, 0, R.string.audio_context_menu_restart);
                }
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony, matching the check in setAsRingtone.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other value throws, so callers must
     * pass one of the three types.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * Play hands this playlist to the service and starts at its current index. Previous and next
     * go through the service only when it holds this playlist; otherwise they move the local
     * cursor and redraw the rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
     * and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (null == view) {
            return;
        }
        switch (view.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev546104.app988566.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev546104.app988566.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.prev: {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next: {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.indicator_shuffle: {
                // Any mode other than SEQUENTIAL counts as on, so a tap then turns shuffle off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(newMode, message);
                } else {
                    Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(newMode, message);
                }
                break;
            }
            case R.id.indicator_repeat:
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateContextMenu; -1 marks an entry this menu
        // did not add.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        boolean consumesEvent = true;
        int groupId = item.getGroupId();
        // The item is stored for onPrepareDialog, which starts the metadata fetch when the
        // progress dialog is shown.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
        } else {
            switch (groupId) {
                case 1: { // ringtone
                    // Without the write-settings permission the user is first sent to the system
                    // settings screen; onActivityResult with code 50 resumes through
                    // checkPermissionThenSet.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionThenSet(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                }
                case 2: { // notification
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionThenSet(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                }
                case 3: { // alarm
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionThenSet(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                }
                case 4: { // share
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String shareText = buildShareText(audioItem);
                                // An item with neither title nor path yields empty text, so the
                                // share falls back to the app's name.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppConfig.getAppName(this, appId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Builds a PLAY intent for this row with the playlist id, the manager's action
                // prefix, the title and a PendingIntent that reloads the saved playlist, then
                // wraps it in an immutable PendingIntent and hands it to the cache service with
                // the download request. Each PendingIntent takes its own request code from
                // RequestCodeSource.
                case 11: { // play and cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                            int requestCode = RequestCodeSource.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev546104.app988566.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev546104.app988566.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev546104.app988566.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev546104.app988566.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev546104.app988566.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio546817_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev546104.app988566.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio546817_PlaylistManager.createLoadIntent(this, "Audio546817_playlist.json");
                            playIntent.putExtra("com.mivorio.dev546104.app988566.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodeSource.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.requestDownload(audioItem.path, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev546104.app988566.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev546104.app988566.extra.FROM_URI", audioItem.path);
                                    intent.putExtra("com.mivorio.dev546104.app988566.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev546104.app988566.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: { // cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                            // Downloads without playing: directly when the cache service is bound,
                            // otherwise through a DOWNLOAD intent with AUTOPLAY false.
                            if (cacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev546104.app988566.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev546104.app988566.extra.FROM_URI", audioItem.path);
                                intent.putExtra("com.mivorio.dev546104.app988566.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.downloadItem(audioItem.path);
                            }
                        }
                    }
                    break;
                }
                case 13: { // cancel
                    // Cancelling needs a bound cache service; otherwise the entry does nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.path);
                        }
                    }
                    break;
                }
                case 14:
                case 15: { // play
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the service holds this playlist and canModify
                // allows the row; startIndex is reset and auto start turned off before the command
                // is sent.
                case 16: { // pause
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.canModify(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17: { // stop
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.canModify(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // When the service holds this playlist the service seeks its current track to zero
                // and the row's cached size is set to 0; otherwise only the cached size is zeroed.
                // The rows are redrawn when either happened.
                case 18: { // reset
                    if (audioService != null && playlist != null) {
                        boolean updateNeeded = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.canModify(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(position), 0);
                            }
                            updateNeeded = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(position), 0);
                            updateNeeded = true;
                        }
                        if (updateNeeded) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: { // delete
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Deleting goes straight to the cache service when bound and through a
                            // DELETE intent otherwise.
                            if (cacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev546104.app988566.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev546104.app988566.extra.FROM_URI", audioItem.path);
                                startService(intent);
                            } else {
                                cacheService.deleteItem(audioItem.path);
                            }
                        }
                    }
                    break;
                }
                default: {
                    consumesEvent = super.onContextItemSelected(item);
                    break;
                }
            }
        }
        return consumesEvent;
    }

    /**
     * Sets up views first (toolbar title, inflated controls, button listeners, list), then
     * restores saved state and the launch intent, and only then builds or requests the playlist,
     * so the adapter and refresh flags see the restored values.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio546817_activity_title);
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking a
            // new one.
            musicControls.setInflatedId(View.NO_ID);
            View controls = musicControls.inflate();
            if (controls == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler view is required; later code uses it without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppConfig.getAppId(this);
        }
        boolean mayNeedRefresh = false;

        // Keys match onSaveInstanceState. A restored pending item means a track-info fetch was
        // under way, which makes onCreate ask for a fresh playlist with age 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                mayNeedRefresh = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded from its saved JSON, and any
        // other playlist is built at once from the resource arrays, with the class name as its id
        // and the stored shuffle and repeat modes.
        if (Audio546817_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.loadFromResources(this, R.array.Audio546817_track_types, R.array.Audio546817_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxMillis = showingTrackInfo || mayNeedRefresh ? 0L : 86400000L;
                loadPlaylist(maxMillis);
            } else {
                // Set up the playlist with all its metadata:
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.folder = "Audio546817/playlist_3";
                playlistBuilder = playlistBuilder.withResources(
                        this,
                        R.array.Audio546817_track_files,
                        R.array.Audio546817_track_titles,
                        R.array.Audio546817_track_descriptions,
                        R.array.Audio546817_track_types);
                playlistBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.id = getClass().getName();
                playlist = playlistBuilder.build();
                refreshAdapter();
            }
        } else {
            // The manager is already busy, so only the flags are recomputed on a fresh start and
            // the spinner shown if it is expanding; its result reaches PlaylistManagerReceiver
            // once onStart registers it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.loadFromResources(this, R.array.Audio546817_track_types, R.array.Audio546817_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio546817_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Initial tints come from the theme until a toolbar swatch arrives.
        applyToolbarColors(-1);
    }

    /**
     * Share is pinned to the action bar or removed; refresh is kept only when needRefreshAction is
     * set, and an animation requested before the item existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
    }

    /**
     * Cancels any running metadata fetch and drops the pending item and the service reference
     * before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                consumed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            // The shuffle items leave consumed false, so they are also passed to the superclass;
            // the repeat items are consumed only when a playlist exists.
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                break;
            case R.id.refresh: {
                // The scroll position is saved first so restoreListPosition can return to it when
                // the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            }
            case R.id.share: {
                String shareText = "";
                // Prefers the service's current track: its title unless it is no_track, then its
                // path if it has a link. Without a service track the playlist's current item goes
                // through buildShareText, and empty text falls back to the app's name. The
                // service's track may belong to another playlist.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getCurrentTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasLink()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.path;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareText = buildShareText(currentItem);
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppConfig.getAppName(this, appId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                consumed = true;
                break;
            }
        }
        consumed = consumed || super.onOptionsItemSelected(item);
        return consumed;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio546817_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is written on every pause so restoreListPosition finds it on the
        // next adapter refresh.
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Scrolls to the row stored by saveListPosition, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        int listIndex = 0;
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is, along with the playlist's playback
     * state name and current index; commit writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int savePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (savePosition == RecyclerView.NO_POSITION) savePosition = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                if (preferencesEditor != null) {
                    preferencesEditor.putInt("listIndex", savePosition);
                    if (playlist != null) {
                        preferencesEditor.putString("playerState", playlist.playbackState.name());
                        preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    preferencesEditor.commit();
                }
            }
        }
    }

    /**
     * Runs each time a managed dialog is shown. For track info it fills five sections, each hidden
     * when its text is empty; for the progress dialog it starts the fetch that will later open
     * track info.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {

            case DIALOG_TRACK_INFO:
                // Only fills the dialog while it is flagged as showing and its view was inflated
                // by onCreateDialog.
                if (showingTrackInfo && trackInfoView != null) {

                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (null != titleText) {
                        String text = trackInfoTitle;
                        if (text == null || text.length() == 0) {
                            text = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(text);
                    }

                    {
                        // Each section's heading, divider line and text are shown or hidden
                        // together.
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        TextView labeledText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (labeledText != null) {
                                labeledText.setText(trackInfoArtist);
                                labeledText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (labeledText != null) labeledText.setVisibility(View.GONE);
                        }
                    }

                    {
                        View heading = trackInfoView.findViewById(R.id.album_heading);
                        View line = trackInfoView.findViewById(R.id.album_line);
                        TextView labeledText = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (labeledText != null) {
                                labeledText.setText(trackInfoAlbum);
                                labeledText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (labeledText != null) labeledText.setVisibility(View.GONE);
                        }
                    }

                    {
                        View heading = trackInfoView.findViewById(R.id.year_heading);
                        View line = trackInfoView.findViewById(R.id.year_line);
                        TextView labeledText = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (labeledText != null) {
                                labeledText.setText(trackInfoYear);
                                labeledText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (labeledText != null) labeledText.setVisibility(View.GONE);
                        }
                    }

                    {
                        View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View line = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView labeledText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (labeledText != null) {
                                labeledText.setText(trackInfoShoutcast);
                                labeledText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (labeledText != null) labeledText.setVisibility(View.GONE);
                        }
                    }

                    {
                        View heading = trackInfoView.findViewById(R.id.description_heading);
                        View line = trackInfoView.findViewById(R.id.description_line);
                        TextView labeledText = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (labeledText != null) {
                                labeledText.setText(trackInfoDescription);
                                labeledText.setVisibility(View.VISIBLE);
                                // The scroll is posted so it runs after the dialog lays out its
                                // text, restoring the offset saved in onSaveInstanceState.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (null != scrollView) {
                                    scrollView.post(new Runnable() {
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (labeledText != null) labeledText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:

                final AudioItem item = pendingItem;
                // With no item to fetch, the dialog's removal is posted to run after this callback
                // returns.
                if (item == null) {
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                } else {
                    // For a live stream, stream metadata is fetched unless this URL already
                    // failed; a failure records the URL and still opens the dialog with empty
                    // metadata.
                    if (item.streamType.isLive()) {
                        // Streams whose status page failed before are shown without metadata.
                        String url = item.path;
                        if (isNewUrl(url)) {
                            pendingItem = item;
                            final MetadataTask.MetadataListener infoListener = new MetadataTask.MetadataListener() {

                                @Override
                                public void onMetadataDownloaded(StreamMetadata status) {
                                    showTrackInfo(item, status);
                                }

                                @Override
                                public void onDownloadFailed(String source, int errorCode) {
                                    lastFailedUrl = item.path;
                                    showTrackInfo(item, StreamMetadata.empty());
                                }
                            };
                            final MetadataFetchTask remoteTask = new MetadataFetchTask(infoListener);
                            metadataTask = remoteTask;
                            remoteTask.execute(url);
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        // Other items read their tags from the asset or the stream path; a failed
                        // read removes the progress dialog without showing track info.
                        pendingItem = item;

                        final MetadataTask.MetadataListener shoutcastListener = new MetadataTask.MetadataListener() {

                            @Override
                            public void onDownloadFailed(String source, int errorCode) {
                                metadataTask = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onMetadataDownloaded(StreamMetadata status) {
                                metadataTask = null;
                                showTrackInfo(item, status);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(shoutcastListener);
                            metadataTask = assetTask;
                            try {
                                String url = item.path;
                                // Asset paths are relative to the playlist folder; folder
                                // "Audio546817/playlist_3" and path "a.mp3" give
                                // "Audio546817/playlist_3/a.mp3".
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                assetTask.execute(getAssets().openFd(url));
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask shoutcastTask = new StreamInfoTask(shoutcastListener);
                            metadataTask = shoutcastTask;
                            shoutcastTask.execute(item.path);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Text of the track-info dialog, kept in fields so onSaveInstanceState can carry it across
     * recreation.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Refreshes the seek bar and time once a second while playing, rescheduling itself through the
     * seek bar; it stops once the service stops playing, the service is gone or the seek bar is
     * cleared. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (audioService == null) return;

            if (seekBar != null) {
                int position = audioService.getPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Request codes 1 to 3 come from checkPermissionThenSet; on a grant the remembered track is
     * set with the matching RingtoneManager type. The pending request is cleared whatever the
     * answer.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: { // ringtone
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: { // notification
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: { // alarm
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Re-syncs an expandable playlist from the manager's status: EXPANDED triggers a new
     * expansion, SAVED a reload with a 24-hour limit, and other statuses nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio546817_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxMillis = 86400000L;
                loadPlaylist(maxMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys mirror the restore in onCreate; the info dialog's scroll offset is read from its view
     * now, while it still exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent unless bound or binding, starts and binds the
     * cache service, and registers the four receivers only when their fields are null.
     * updatePlaybackState then shows the idle state until the connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlaybackMode(this);
        if (serviceBound == false && serviceBinding == false) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev546104.app988566.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev546104.app988566.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Started first, so a download outlives the binding when the user leaves the screen.
            startService(new Intent("com.mivorio.dev546104.app988566.AudioCache.action.START", null, this, AudioCacheService.class));
            // cacheBound takes bindService's result, so a failed bind leaves it false and onStart
            // tries again next time.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app988566.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app988566.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev546104.app988566.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev546104.app988566.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev546104.app988566.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev546104.app988566.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app988566.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev546104.app988566.SetRingtoneService.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app988566.Audio546817.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app988566.Audio546817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app988566.Audio546817.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app988566.Audio546817.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app988566.Audio546817.PlaylistManager.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Until the service connects this shows the no-track state.
        updatePlaybackState();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds both services, unregisters all receivers and drops the cached title view
     * and seek bar so they are looked up again after the next start.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && Audio546817_PlaylistManager.isSavingOrExpanding(this) == false) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Each tick flips the current time's visibility; it starts when playback pauses, and
     * stopBlinking stops it and leaves the time visible.
     */
    private BlinkController progressBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Does nothing until the current-time view has been found by setCurrentTime.
     */
    private void stopBlinking() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the title survives in saved state.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * On connection the controls are synced and blink if this playlist is paused. An empty service
     * gets this playlist, while a matching one replaces ours and starts the cache task; a
     * different non-empty playlist is left in the service. A pending auto-play then starts.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands over the service through serviceRef, so get() can return null
            // and every use below checks audioService again.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackState();
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) progressBlinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    boolean matchesPlaylist = playlist.matches(servicePlaylist);
                    if (matchesPlaylist) {
                        // Adopt the service's copy of this playlist.
                        playlist = servicePlaylist;
                        startCacheTask();
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.updatePlaylist(servicePlaylist);
                        }
                    }
                }
                // An explicit auto-play track wins over autoPlayPending, which would play row 0;
                // both are cleared after one attempt.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            applyPlaybackState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    // Refreshes the shuffle and repeat indicators.
    private void applyPlaybackState() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The first call creates the adapter with this activity as item and context-menu listener;
     * later calls swap in the current playlist. The scroll position is restored, then the
     * auto-play rules below run.
     */
    @SuppressWarnings("unchecked")
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio546817));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.updatePlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
                // Auto-play fires only when isPreparing() reports true, or when the service is paused
                // on a different playlist. autoPlayTrack is cleared below either way, so a
                // requested track is tried at most once.
                boolean shouldPlay = audioService.isPreparing() || (audioService.isPaused() && !isThisPlaylist);
                if (shouldPlay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
                boolean shouldPlay = audioService.isPreparing() || (audioService.isPaused() && !isThisPlaylist);
                if (shouldPlay) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Both the local and the service playlist take the mode. The local list is reshuffled each
     * time shuffle turns on, the service's only when it does not contain all of ours, or always
     * when we have none. The mode is stored under PLAYLIST_MODE and a toast is shown only for a
     * non-empty message, so the menu items change it silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (servicePlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !servicePlaylist.containsAll(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE only re-tints the current icon; any other mode resets the icon and dims it.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A named preferences file, separate from getPreferences, which holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev546104.app988566.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference comes first; loadShufflePref returns SEQUENTIAL when nothing is
     * stored, so the playlist and service fallbacks apply only when no preferences object is
     * returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShufflePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same order as getShuffleMode, with OFF as the stored default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatPref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws if the stored name is not a ShuffleMode constant, so only names
            // written by setShuffleMode may go under PLAYLIST_MODE.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * The service is told first, then the local playlist, then the indicator; the mode is stored
     * under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon dimmed, ONE_TRACK the repeat-one icon in
     * the active tint and ALL_TRACKS the plain icon in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (mode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Each time the menu opens, the radio item matching the current shuffle and repeat modes is
     * checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleMode = shuffleModeItem.getSubMenu();
            if (shuffleMode != null) {
                Playlist.ShuffleMode shuffleModeValue = getShuffleMode();
                int menuItemId = shuffleModeValue == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem checkedItem = shuffleMode.findItem(menuItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatMode = repeatModeItem.getSubMenu();
            if (repeatMode != null) {
                Playlist.RepeatMode repeatModeValue = getRepeatMode();
                int menuItemId;
                switch (repeatModeValue) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = repeatMode.findItem(menuItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Once bound, the cache service gets the shared cache file name through selectCache and this
     * screen's own file name through queueMergeAndDelete, and the cache task starts if the
     * playlist is already there.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.queueMergeAndDelete("Audio546817_cache.dat");
            startCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheTask = null;
        }
    };

    private CacheRequest pendingCacheTask;

    /**
     * Registers a new playlist built from the folder, modes and class-name id (without the
     * resource arrays) with the manager, then sends it the resource array ids to fill it and save
     * the JSON. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app988566.Audio546817.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio546817_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.folder = "Audio546817/playlist_3";
        playlistBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = getClass().getName();
        Playlist newPlaylist = playlistBuilder.build();
        Audio546817_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.mivorio.dev546104.app988566.PlaylistManager.extra.FILES_RES_ID", R.array.Audio546817_track_files);
        intent.putExtra("com.mivorio.dev546104.app988566.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio546817_track_titles);
        intent.putExtra("com.mivorio.dev546104.app988566.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio546817_track_descriptions);
        intent.putExtra("com.mivorio.dev546104.app988566.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio546817_track_types);
        intent.putExtra("com.mivorio.dev546104.app988566.PlaylistManager.extra.FILENAME", "Audio546817_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app988566.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row no longer bound to data, are ignored.
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshing = false;
    }

    /**
     * Moves the local cursor, then looks the item up through the adapter and sends nothing if it
     * is missing. The whole playlist goes to the service with a PLAY for the index; if the service
     * is not bound yet it is bound with the same intent, otherwise the controls are refreshed.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (null == audioItem) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev546104.app988566.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next setTrackTitle find it again.
            trackTitleView = null;
            if (serviceBound == false) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackState();
            }
        }
    }

    /**
     * The seek bar is looked up on every call because onStop clears it. When the service holds no
     * track of this playlist the bar is disabled and shows zeros and no_track; otherwise it takes
     * duration, position and title from the service and starts progressUpdater while playing.
     */
    private void updatePlaybackState() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        if (audioService == null || isPlayingThisPlaylist() == false) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // A title already shown, such as an error message, is kept unless it is the no_track
            // text.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getCurrentTitle());
            }

            int currentPosition = audioService.getPosition();
            String timePosition;
            // A position of -1 from the service shows as 0 on the bar and "0:00" in the time view;
            // duration -1 likewise shows "0:00".
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                timePosition = TimeFormatter.format(currentPosition);
            } else {
                seekBar.setProgress(0);
                timePosition = "0:00";
            }
            setCurrentTime(timePosition);

            int totalPosition = audioService.getDuration();
            if (totalPosition != -1) {
                timePosition = TimeFormatter.format(totalPosition);
            } else {
                timePosition = "0:00";
            }
            setTotalTime(timePosition);

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, and only while the service holds this playlist; otherwise
                // the time text follows the thumb without moving playback.
                if (fromUser && audioService != null) {
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * True whenever the service holds a matching playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    // Hands the new playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureLoaded();
                if (!serviceList.matchesObject(playlist)) {
                    // A service playing some other list keeps it untouched.
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still names the service's current item;
                    // otherwise that item is searched in the new list by item, then by path. For
                    // example, if index 4 no longer holds it but the new list has it at 7, the new
                    // current index is 7.
                    int newIndex = serviceList.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.isSame(serviceList.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            newIndex = newPlaylist.indexOf(serviceItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfPath(serviceItem.path);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The new list takes over the service's playback state so the adapter shows the
                // same play status.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the playlist manager's answers: LOADED and EXPANDED adopt the manager's current
     * playlist with the user's shuffle and repeat modes and push it to the service, adapter and
     * cache task; NOT_LOADED falls back to expansion; an ERROR with status ERROR_EXPANDING stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app988566.Audio546817.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced: true when the service
                // has no playlist or one matching the old list, so the service follows the new
                // list too.
                boolean servicePlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio546817_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    applyPlaybackState();
                    startCacheTask();
                    // Only a loaded list is saved back here; an expansion is saved by the manager
                    // because of SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (servicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackState();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            AudioService.PlaybackState state = audioService.getPlaybackState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (progressBlinker != null) progressBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev546104.app988566.Audio546817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev546104.app988566.Audio546817.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean servicePlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio546817_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    applyPlaybackState();
                    startCacheTask();
                    if (servicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev546104.app988566.Audio546817.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev546104.app988566.Audio546817.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev546104.app988566.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws if the STATUS extra is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * The playlist is handed to the manager through setCurrentPlaylist before the SAVE intent,
     * under the same file name that load and expand use.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app988566.Audio546817.PlaylistManager.action.SAVE",
                null, this, Audio546817_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev546104.app988566.PlaylistManager.extra.FILENAME",
                "Audio546817_playlist.json");
        Audio546817_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * If the menu item does not exist yet the request is remembered in refreshing and carried out
     * by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshing = false;
        } else {
            // Start once the refresh menu item exists.
            refreshing = true;
        }
    }

    /**
     * Pause shows only while playing and while the service holds this playlist; otherwise play
     * shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean thisPlaylist = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(thisPlaylist ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(thisPlaylist ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True when the resource arrays call for a playlist loaded or expanded by the manager; saved
     * across recreation.
     */
    private boolean playlistExpandable;
    private boolean retainingConfig;

    boolean showingTrackInfo;
    private boolean autoPlayPending;
    /**
     * The item whose info is being fetched. It is saved as a parcelable, so a recreated activity
     * that reshows the progress dialog starts the fetch again in onPrepareDialog.
     */
    AudioItem pendingItem;
    MetadataTask metadataTask;
    /**
     * The last stream URL whose metadata fetch failed; isNewUrl makes later requests for it skip
     * straight to empty metadata.
     */
    volatile String lastFailedUrl;

    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Clears the task and pending item at once, then on the main thread removes the progress
     * dialog, fills the info fields and shows the info dialog. Real metadata adds the station name
     * under the title and lines for status, listeners, peak, maximum and bitrate; artist, album
     * and year are always cleared.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        metadataTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast;
                    // The comparison is by reference against StreamMetadata.empty(), so only the
                    // shared empty instance counts as no metadata.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        String name = metadata.getName();
                        if (name.length() > 0) {
                            trackInfoTitle = item.title + newline + newline + name;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero online value selects the online text, zero the offline text.
                        int statusTextId = metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        shoutcast = getString(statusTextId)
                                + newline + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + newline + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + newline + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.path);
                }
            });
        }
    }

    /**
     * Before Android M no runtime write-settings permission exists, so it counts as granted.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports its
     * absence.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        boolean exists = false;
        String stateReceived = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(stateReceived)) {
            exists = true;
        }
        return exists;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener yesBtnListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, yesBtnListener)
                .setNegativeButton(android.R.string.cancel, yesBtnListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * OK opens the system write-settings page for this package with request code 50, which
     * onActivityResult uses to resume; Cancel or dismissal drops the pending request.
     */
    private void requestWriteSettings(final int ringtoneType, final int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent startIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        startIntent.setData(Uri.parse("package:com.mivorio.dev546104.app988566"));
                        startActivityForResult(startIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                onClickListener,
                onCancelListener);
    }

    /**
     * The track-info view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState; OK
     * or cancel clears showingTrackInfo. Cancelling the progress dialog also cancels a running
     * metadata task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:

                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 returns from the write-settings page. Without the permission the request is
        // dropped; with it and a pending request the storage permission check runs next.
        if (requestCode == 50) {
            if (canWriteSettings() == false) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            } else if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                checkPermissionThenSet(pendingRingtoneType, pendingTrackIndex);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
