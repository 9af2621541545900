/*
 * Shows a list of audio tracks, plays them through a bound AudioService and keeps per-track
 * downloads through a bound AudioCacheService. The playlist is either built at once from resource
 * arrays or, when Playlist.loadFromResources reports it expandable, obtained from the
 * Audio546528_PlaylistManager service, which loads, expands and saves a JSON file and answers by
 * local broadcast. onStart binds both services and registers four local receivers, and onStop
 * saves the playlist, cancels the cache sync, unbinds and unregisters, so each start is paired
 * with a stop. Context-menu entries set ringtones through a write-settings step and a storage
 * permission step, share text, show track metadata in managed dialogs, and queue, play or delete
 * cached downloads. Shuffle and repeat modes are kept in shared preferences and copied onto both
 * this screen's playlist and the service's playlist.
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
import android.content.res.AssetFileDescriptor;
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

public class Audio546528 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Starts at -1 to mean not read yet; onCreate fetches it from AppConfig only in that case, and
     * the share paths use it to name the app when no track text can be built.
     */
    int appId = -1;

    /**
     * Vertical scroll offset of the track info dialog's scroll view. onSaveInstanceState reads it
     * from the live view, onPrepareDialog re-applies it with a posted scrollTo, and showTrackInfo
     * resets it to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;

    /**
     * This and the following trackInfo strings hold the text the track info dialog shows; they are
     * filled by showTrackInfo, read by onPrepareDialog and carried across recreation through the
     * saved-state bundle.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    /**
     * Multi-line block of stream status, listener counts and bitrate built from stream metadata;
     * it is the empty string when no metadata came back, which makes onPrepareDialog hide that
     * section.
     */
    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Track whose info is being fetched. It must be set before
     * showDialog(DIALOG_GETTING_TRACK_INFO), because onPrepareDialog reads it to start the fetch;
     * it is cleared when the fetch ends or is cancelled, and it is saved as a parcelable so a
     * recreated screen starts the fetch again.
     */
    AudioItem pendingItem;

    /**
     * Running metadata fetch, kept so the progress dialog's cancel and onDestroy can call
     * cancel(true) on it.
     */
    MetadataTask pendingTask;
    /**
     * URL of the last live stream whose metadata fetch failed. isNewUrl compares against it, so
     * the same stream is not fetched again right after a failure; it is saved and restored with
     * the instance state.
     */
    volatile String lastFailedUrl;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Ringtone request kept across the write-settings screen and the storage permission prompt; -1
     * in both fields means nothing is pending, and every exit path of those steps puts them back
     * to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * These codes serve both as permission request codes and as the key that picks the
     * RingtoneManager type in setRingtoneWithPermission and onRequestPermissionsResult.
     */
    private final static int REQUEST_CODE_SET_RINGTONE = 1;
    private final static int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
    private final static int REQUEST_CODE_SET_ALARM_SOUND = 3;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private StreamType playbackMode = StreamType.STREAM;

    private LocalBroadcastManager broadcastManager;

    /**
     * Each receiver field is null while unregistered; onStart creates and registers a receiver
     * only when its field is null and onStop unregisters and nulls it, so a receiver is never
     * registered twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * One Toast reused by showToast, so repeated taps on the mode indicators replace the text
     * shown instead of queueing new toasts.
     */
    private Toast toast = null;
    /**
     * Toolbar background taken from onToolbarSwatchReady and painted on the music controls bar.
     */
    private int toolbarColor;
    /**
     * activeColor tints the play controls and a mode indicator that is on; inactiveColor tints a
     * mode indicator that is off. applyColors recomputes both.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Shared by all instances; isParentReachable asks it whether the "material" theme is in use.
     */
    private static MivorioActivity.ThemeHelper activityHelper = new MivorioActivity.ThemeHelper();

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * serviceBinding is true from the bindService call until onStop, serviceBound from
     * onServiceConnected until disconnection; onStart binds only when both are false, which keeps
     * a second bind from starting while one is in progress.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private ServiceConnection serviceConnection;

    /**
     * True when Playlist.loadFromResources reports that the playlist comes through the manager
     * service; then onStop saves the playlist file and onRestart re-reads the manager's status.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or list refresh starts track 0 and clears the flag.
     */
    private boolean autoStartPending;
    /**
     * Whether the options menu keeps its refresh entry; saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set when showRefreshItem runs before the options menu exists, so onCreateOptionsMenu can
     * show the progress view once the refresh item is created.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshItem;
    /**
     * Playlist shown in the list. It may be replaced by the service's own instance when the two
     * match, or by a playlist the manager loaded or expanded.
     */
    private Playlist playlist;

    /**
     * Keys of the saved-state bundle written in onSaveInstanceState and read back in onCreate.
     */
    private static final String EXTRA_SHOWN_TRACK_INFO = "ShowingTrackInfo";

    private static final String EXTRA_PENDING_TRACK_INFO = "GettingTrackInfo";

    private static final String EXTRA_LAST_FAILED_URL = "LastBad7Html";

    private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";

    private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";

    private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";

    private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";

    private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

    private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    private static final String EXTRA_TRACK_INFO_SCROLLY = "TrackInfoScrollY";

    private static final String EXTRA_REFRESH_ACTION = "StartProgressWhenActionReady";

    private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";

    private static final String EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * True while the track info dialog is open; the dialog's OK and cancel clear it. When it is
     * true at creation, onCreate asks for a playlist load with a maximum age of 0.
     */
    boolean showingTrackInfo;

    private static boolean sEnabled = true;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
     * once both the service and the playlist are available, in the service connection or in
     * refreshList.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection, service reference and bound flag for the cache service; cacheBound comes from
     * bindService's return value, so a failed bind leaves it false and onStop skips the unbind.
     */
    private ServiceConnection cacheServiceConnection;
    private AudioCacheService audioCacheService;
    private AudioCacheManager cacheManager;
    private boolean cacheBound;
    /**
     * Switches for the context-menu and options-menu entries; all are true here.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareAction = true;

    /**
     * Records the request, then checks the storage write permission. Without it, either a confirm
     * dialog explains the need first and its OK requests the permission, or the permission is
     * requested directly; the answer comes back in onRequestPermissionsResult under the same code.
     * With the permission granted, the code is mapped to a ringtone type and setRingtone runs at
     * once.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The negative button, any other button and cancelling all drop the
                        // pending request, so a later permission result cannot act on a stale
                        // position.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending code is used as the permission request code, so
                                // onRequestPermissionsResult routes the answer to the same
                                // ringtone type.
                                ActivityCompat.requestPermissions(Audio546528.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            default:
                                // Cancel
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Each request code maps to one RingtoneManager type; an unknown code sets nothing,
            // but the pending fields are still cleared below.
            switch (requestCode) {
                case REQUEST_CODE_SET_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_CODE_SET_ALARM_SOUND:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Cleared here because no callback waits for this request any more.
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Runs its checks in order, each ending in a long toast on failure: external storage mounted,
     * a playlist present, a valid index, a non-live item, and a phone radio when the type is a
     * ringtone. The work itself is done by SetRingtoneService, which gets the item, the playlist
     * folder and the type as extras.
     */
    private void setRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An invalid position yields null and so ends in the could-not-get-item toast
                // below.
                AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);

                if (item != null) {
                    if (item.streamType.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Without a phone radio, as hasPhone reports it, notification and alarm sounds
                    // may still be set; only the ringtone type is refused.
                    if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev546104.app988566.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev546104.app988566.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev546104.app988566.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its localized label for toast messages; any type other than
     * the three handled throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * True only for the MEDIA_MOUNTED state; a read-only mount reports a different state and so
     * counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettings. The result code is
     * not used; canWriteSettings is checked again instead. When writing is now allowed and a
     * request is pending, the flow goes on to the storage permission step; otherwise the request
     * is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1)
                    setRingtoneWithPermission(pendingRequestCode, pendingPosition);
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Routes the answer by request code. A grant runs setRingtone with the saved position; a
     * denial, or empty arrays from a cancelled prompt, does nothing. The pending fields are
     * cleared after every result, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case REQUEST_CODE_SET_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case REQUEST_CODE_SET_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Builds the share text for one item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)"; with only a year it gives "Song (1999)". With a link the path is
     * appended after a space. Without a title the path alone is used, and with neither the empty
     * string is still passed into the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";

        if (item != null && item.title != null && item.title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            result = item.title;

            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            // The parenthesis is added only when at least one of artist, album and year is
            // non-empty, and the parts are joined with ", " in that fixed order.
            if (hasArtist || hasAlbum || hasYear) {
                result += " (";

                if (hasArtist) {
                    result += artist;

                    if (hasAlbum) {
                        result += ", " + album;
                    }

                    if (hasYear) {
                        result += ", " + year;
                    }
                } else if (hasAlbum) {
                    result += album;

                    if (hasYear) {
                        result += ", " + year;
                    }
                } else if (hasYear) {
                    result += year;
                }

                result += ")";
            }

            if (item.hasLink()) {
                result = (result.length() > 0 ? result + " " : result) + item.path;
            }
        } else if (item != null) {
            String path = item.path;

            if (path != null && path.length() > 0) {
                result = item.path;
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Asks the manager service to load the playlist JSON file, passing the maximum age in
     * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver; the latter triggers an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev546104.app988566.Audio546528.PlaylistManager.action.LOAD", null,
                this, Audio546528_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app988566.PlaylistManager.extra.FILENAME", "Audio546528_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app988566.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * A color of -1 means derive the active color from the toolbar theme's contrast color;
     * otherwise the given color is used. The inactive color is derived from the theme and the
     * active color, and stays equal to the active color when the theme attribute does not resolve.
     * The play controls get the active tint, the shuffle and repeat indicators the inactive one.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            if (themeRes != 0) {
                activeColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeFromRes(this, themeRes));
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;
        int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

        if (themeRes != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeFromRes(this, themeRes), activeColor);
        }

        ImageView btn = (ImageView) findViewById(R.id.play);
        if (btn != null)
            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        btn = (ImageView) findViewById(R.id.pause);
        if (btn != null)
            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);

        btn = (ImageView) findViewById(R.id.prev);
        if (btn != null)
            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        btn = (ImageView) findViewById(R.id.next);
        if (btn != null)
            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        btn = (ImageView) findViewById(R.id.indicator_shuffle);
        if (btn != null)
            btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null)
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // set the title
        setToolbarTitle(R.string.Audio546528_activity_title);

        // NO_ID leaves the inflated root with the id its layout gives it instead of replacing it
        // with the stub's inflated id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // The play and pause buttons are kept in fields because updatePlayPauseButtons swaps their
        // visibility; every control here sends its clicks to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null)
            btn.setOnClickListener(this);

        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null)
            btn.setOnClickListener(this);

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null)
            btn.setOnClickListener(this);

        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null)
            btn.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The id is fetched only when no value has been set yet.
        if (appId == -1)
            appId = AppConfig.getAppId(this);

        boolean restoreTrackInfo = false;

        // Restores the dialog and title state. A non-null pendingItem means a metadata fetch was
        // running, which makes restoreTrackInfo true and forces a fresh playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWN_TRACK_INFO);
            lastFailedUrl = savedInstanceState.getString(EXTRA_LAST_FAILED_URL);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(EXTRA_PENDING_TRACK_INFO);

            if (pendingItem != null)
                restoreTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLLY, 0);

            // The saved title text is put back on screen before the service connects.
            statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);

            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean(EXTRA_REFRESH_ACTION);
            needRefreshAction = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoStartPending = false;

        // When the manager is not loading in the background, loadFromResources decides the source,
        // and the assignment inside the condition stores its answer in playlistExpandable. An
        // expandable playlist enables the refresh action and is requested from the manager;
        // otherwise the playlist is built here from the four resource arrays and shown at once.
        if (!Audio546528_PlaylistManager.isBusyLoading(this)) {
            // Playlist is not being loaded in the background

            if (playlistExpandable = Playlist.loadFromResources(this, R.array.Audio546528_track_types, R.array.Audio546528_track_files)) {
                needRefreshAction = true;

                // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, the same value onRestart passes; 0
                // is used when the track info dialog is shown or a fetch was pending.
                long maxAge = (showingTrackInfo || restoreTrackInfo ? 0 : (1000 * 60 * 60 * 24));

                loadPlaylist(maxAge);
            } else {
                // The built playlist takes the saved shuffle and repeat modes and uses the class
                // name as its id, which the service and manager use to tell playlists apart.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio546528/playlist_0";
                builder = builder.withResources(this, R.array.Audio546528_track_files, R.array.Audio546528_track_titles,
                            R.array.Audio546528_track_descriptions, R.array.Audio546528_track_types);
                builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();

                refreshList();
            }
        } else {
            // Playlist is being loaded in the background

            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.loadFromResources(this, R.array.Audio546528_track_types, R.array.Audio546528_track_files);

            if (Audio546528_PlaylistManager.isExpanding(this))
                showRefreshItem();
        }

        // On connection: reads the service from the binder, refreshes the seek bar, restarts the
        // paused-time blink, then reconciles playlists. A service with no playlist is given this
        // one; a service whose playlist matches this one lends its own instance, so both share the
        // current index and state. A pending autoplay track, or else a pending auto start, then
        // plays.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;

                updateSeekBar();

                if (audioService != null && isCurrentPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    // Restart blinking
                    if (blinkController != null)
                        blinkController.start();
                }

                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // startIndex 0 and auto start off are set each time a playlist is handed to
                    // the service, as in the other hand-over paths of this class.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    } else if (playlist.matches(servicePlaylist)) {
                        // Adopting the service's instance means the list rows and the service see
                        // the same current track; the adapter is pointed at it and the cache sync
                        // is started for it.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.updatePlaylist(servicePlaylist);
                        }

                        startCacheSync();
                    }

                    if (autoPlayTrack >= 0) {
                        // Play the selected track
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoStartPending = false;
                    } else if (autoStartPending) {
                        playTrack(0);
                        autoStartPending = false;
                    }
                }

                updateModeIndicators();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };

        // On connection, selects the shared cache file, queues this screen's own cache file to be
        // merged into it, and starts the cache sync; on disconnection the flag and cacheManager
        // are cleared.
        cacheServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheBound = true;

                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.queueMergeAndDelete("Audio546528_cache.dat");

                startCacheSync();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                cacheManager = null;
            }
        };

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();

        // First tint from the theme; onToolbarSwatchReady tints again once toolbar colors are
        // known.
        applyColors(-1);
    }

    /**
     * Builds the lower-case event name "audio_event".
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio546528_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * True only when activityHelper reports the "material" theme.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.hasTheme(this, "material");
    }

    /**
     * Overridden with an empty body and no super call, so leaving the screen by the Home key runs
     * no code here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A background of -1 means no swatch color, and then the controls bar keeps its background;
     * the title text color is passed on to applyColors, where -1 again means derive it from the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout lay = (LinearLayout) findViewById(R.id.music_controls);

            if (lay != null)
                lay.setBackgroundColor(toolbarColor);
        }

        applyColors(titleTextColor);
    }

    /**
     * Ids of the managed dialogs: the track info view and the progress dialog shown while it is
     * fetched.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Content view of the track info dialog, inflated once in onCreateDialog; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Managed dialogs are created once per id and reused until removeDialog drops them; the
     * progress dialog is removed after each fetch, so the next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag on OK or cancel keeps the saved state and the load age
                        // chosen in onCreate in step with the dialog.
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                return builder.create();

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog prog = new ProgressDialog(this);
                prog.setMessage(getString(R.string.getting_track_info));
                prog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and forgets the item, but only
                // when a task is running.
                prog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return prog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Runs on every showDialog. For the track info dialog it fills each section, hiding the
     * heading, divider and text together when a value is empty. For the progress dialog it starts
     * the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (title != null) {
                        // A missing or empty title falls back to the track-has-no-title string.
                        String nameText = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        title.setText(nameText);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // The same show-or-hide pattern repeats for album, year, stream status and
                    // description.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);

                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);

                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);

                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);

                        if (artist != null)
                            artist.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);

                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);

                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);

                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);

                        if (album != null)
                            album.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);

                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);

                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);

                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);

                        if (year != null)
                            year.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);

                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);

                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);

                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);

                        if (shoutcast != null)
                            shoutcast.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);

                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);

                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);

                            // The restored scroll offset is applied in a posted runnable, so it
                            // runs after the dialog content has been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);

                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);

                        if (description != null)
                            description.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Captured by the listeners below, so their results are always matched to the item
                // that started the fetch.
                AudioItem item = pendingItem;

                if (item != null) {
                    // Live streams fetch stream metadata, and only for a uri that isNewUrl
                    // accepts. Other items read tags from an asset or from a stream.
                    if (item.streamType.isLive()) {
                        // A live stream whose URL equals lastFailedUrl skips the network fetch and
                        // shows empty info at once.
                        if (isNewUrl(item.path)) {
                            pendingItem = item;

                            MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.MetadataListener() {
                                @Override
                                public void onMetadataDownloaded(StreamMetadata result) {
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public void onDownloadFailed(String url, int errorCode) {
                                    // A failure remembers the URL, so reopening the dialog for the
                                    // same stream does not fetch again.
                                    lastFailedUrl = url;
                                    showTrackInfo(item, StreamMetadata.empty());
                                }
                            });

                            pendingTask = task;
                            task.execute(new String[]{item.path});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingItem = item;

                        MetadataTask.MetadataListener listener =
                                new MetadataTask.MetadataListener() {
                                    @Override
                                    public void onMetadataDownloaded(StreamMetadata info) {
                                        showTrackInfo(item, info);
                                    }

                                    @Override
                                    public void onDownloadFailed(String source, int errorCode) {
                                        showTrackInfo(item, StreamMetadata.empty());
                                    }
                                };

                        // An asset path is joined with the playlist folder, for example folder
                        // "Audio546528/playlist_0" and path "a.mp3" give
                        // "Audio546528/playlist_0/a.mp3"; an IOException from opening it drops the
                        // task and shows empty info.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;

                            try {
                                String fileName = item.path;
                                String folder = playlist.folder;

                                if (folder != null && !"".equals(folder))
                                    fileName = folder + "/" + fileName;

                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException exc) {
                                exc.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Non-asset, non-live items have their tags read from their path by
                            // StreamInfoTask.
                            StreamInfoTask task = new StreamInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.path});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
        }
    }

    /**
     * Clears the pending fetch at once, then on the handler removes the progress dialog, fills the
     * track info fields and opens the info dialog. With real metadata the title gains the stream
     * name after two line breaks, for example "Radio" and "Jazz" give "Radio", a blank line, then
     * "Jazz". Artist, album and year are always blank here.
     */
    void showTrackInfo(AudioItem item, StreamMetadata metadata) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastInfo = "";

                    // The failure paths pass StreamMetadata.empty(), which this reference check
                    // tells apart from a real result.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = metadata.getName().length() > 0 ? item.title + newLine + newLine + metadata.getName() : item.title;

                        // Status block lines: online or offline, current and unique listeners,
                        // peak listeners, maximum listeners, then bitrate, each separated by the
                        // platform line separator.
                        shoutcastInfo = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastInfo += newLine;
                        shoutcastInfo += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        shoutcastInfo += newLine;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        shoutcastInfo += newLine;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        shoutcastInfo += newLine;
                        shoutcastInfo += getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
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
     * True only for a non-null value that differs from lastFailedUrl. Null gives false.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * False without a bound cache service or with an empty name; otherwise checks on disk that the
     * file exists at the path the service gives for the name, which is why it is called from the
     * background sync task.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Creates the adapter on first use, with this screen as click and context-menu listener, or
     * points the existing adapter at the current playlist, then scrolls to the saved list
     * position. A pending autoplay or auto start then plays only when the service is preparing, or
     * paused on another playlist; the request is consumed in every case.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio546528));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null)
                adapter.updatePlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Play the selected track
                boolean sameService = playlist.matches(audioService.getPlaylist());

                // && binds tighter than ||, so this reads: preparing, or else paused while holding
                // a different playlist.
                if (audioService.isPreparing() || audioService.isPaused() && !sameService) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoStartPending = false;
            } else if (autoStartPending) {
                boolean sameService = playlist.matches(audioService.getPlaylist());

                if (audioService.isPreparing() || audioService.isPaused() && !sameService)
                    playTrack(0);

                autoStartPending = false;
            }
        }
    }

    /**
     * Private preference file holding the shuffle and repeat modes; the list position uses the
     * activity's own preferences instead.
     */
    private SharedPreferences getSettings() {
        return getSharedPreferences("com.mivorio.dev546104.app988566.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Prefers the saved mode. getSavedRepeatMode returns a value whenever the preference file is
     * available, defaulting to OFF, so the playlist and service fallbacks are reached only when
     * getSettings returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = getSavedRepeatMode();

        if (result == null) {
            if (playlist != null)
                result = playlist.repeatMode;
            else if (audioService != null)
                result = audioService.getRepeatMode();
            else
                result = Playlist.RepeatMode.OFF;
        }

        return result;
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the saved default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = getSavedShuffleMode();

        if (result == null) {
            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences settings = getSettings();
        // Enum.valueOf throws IllegalArgumentException if the stored name matches no RepeatMode
        // constant.
        return (settings != null ? Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null);
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences settings = getSettings();
        return (settings != null ? Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Reads the playback mode, binds the audio service with the START action and player type 0
     * unless bound or binding, starts and binds the cache service, and registers the four local
     * receivers. updateSeekBar at the end shows the no-track state until the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlaybackMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev546104.app988566.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev546104.app988566.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started before it is bound, so a download still running when the
        // screen is left outlives the binding.
        if (!cacheBound) {
            startService(new Intent("com.mivorio.dev546104.app988566.AudioCache.action.START", null, this, AudioCacheService.class));
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app988566.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev546104.app988566.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev546104.app988566.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev546104.app988566.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev546104.app988566.broadcast.ERROR");

            // Every filter here adds CATEGORY_DEFAULT, so the broadcasts they receive must carry
            // that category to match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app988566.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev546104.app988566.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app988566.Audio546528.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app988566.Audio546528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app988566.Audio546528.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app988566.Audio546528.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app988566.Audio546528.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app988566.AudioCache.broadcast.STATUS_CHANGE");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        updateSeekBar();
    }

    /**
     * True only when the service's playlist matches this screen's; the service receiver, seek bar
     * and prev and next buttons all check it, so playback of a playlist from elsewhere is not
     * shown here.
     */
    private boolean isCurrentPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds both services (including a bind still pending) and unregisters all receivers. The
     * cached title view and seek bar are dropped so they are looked up again after the next start.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio546528_PlaylistManager.isSaving(this))
            savePlaylistFile();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * Acts only for an expandable playlist. An EXPANDED status from the manager starts a new
     * expansion; SAVED loads the file with a one-day maximum age (86,400,000 ms); any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio546528_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The metadata fetch is cancelled and references dropped before the base class tears the
     * activity down.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Below API 23 (Marshmallow) writing system settings needs no runtime grant, so the answer is
     * true; from there on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);

        return result;
    }

    /**
     * A null TelephonyManager counts as having a phone; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasPhone() {
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Builds the per-track menu. Each entry's group id names its action and its item id carries
     * the list position, which is how onContextItemSelected reads both back. Groups used here: 6
     * info, 1 ringtone, 2 notification, 3 alarm, 4 share, 12 download, 11 download and play, 13
     * cancel download, 14 play, 19 delete, 16 pause, 17 stop, 18 restart.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                // An invalid index adds nothing; a null item at a valid index gets the generic
                // header and no info entry, but the ringtone and share entries still appear.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneItem && hasPhone())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (showNotificationItem)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (showAlarmItem)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (showShareItem)
                menu.add(4, position, 0, R.string.audio_context_menu_share);

            if (item != null && item.isDownloadable() && !item.streamType.isLive()) {
                // Each entry shows only where its handler does its work. Without the cache service
                // nothing is kept or loading.
                boolean ready = (audioCacheService != null && audioCacheService.isReady(item.path));
                CacheItem.CacheState state = (audioCacheService != null ? audioCacheService.getItem(item.path).state : CacheItem.CacheState.NONE);
                boolean loading = (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING);

                if (!ready && !loading) {
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                }

                if (loading)
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);

                if (ready) {
                    menu.add(14, position, 0, R.string.audio_context_menu_play);
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }

            // Pause, stop and restart act on the service's track when it plays this list and
            // canModify allows the position, as their handlers check.
            if (audioService != null && audioService.hasTrack() && playlist.matches(audioService.getPlaylist()) && playlist.canModify(position)) {
                if (audioService.isPlaying())
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);

                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                menu.add(18, position, 0, R.string.audio_context_menu_restart);
            }
        }
    }

    /**
     * Reads the action from the group id and the position from the item id; a position of -1 or an
     * unknown group goes to super. Handled groups return true even when their checks end up doing
     * nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int pos = item.getItemId();
        int group = item.getGroupId();

        if (pos != -1) {
            switch (group) {
                // Setting a sound takes two steps: the write-settings grant first, through
                // requestWriteSettings and onActivityResult, then the storage permission through
                // setRingtoneWithPermission and onRequestPermissionsResult, which finally calls
                // setRingtone.
                case 1:
                    // Ringtone
                    if (showRingtoneItem) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_CODE_SET_RINGTONE, pos);
                        } else {
                            requestWriteSettings(REQUEST_CODE_SET_RINGTONE, pos);
                        }
                    }

                    break;

                case 2:
                    // Notification sound
                    if (showNotificationItem) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, pos);
                        } else {
                            requestWriteSettings(REQUEST_CODE_SET_NOTIFICATION_SOUND, pos);
                        }
                    }

                    break;

                case 3:
                    // Alarm
                    if (showAlarmItem) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_CODE_SET_ALARM_SOUND, pos);
                        } else {
                            requestWriteSettings(REQUEST_CODE_SET_ALARM_SOUND, pos);
                        }
                    }

                    break;

                // Shares the per-item now-playing text; an empty result falls back to the
                // listening_to string with the app name.
                case 4:
                    if (showShareItem) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(pos);

                            if (audioItem != null) {
                                String title = buildNowPlayingText(audioItem);

                                if (title.length() == 0)
                                    title = getString(R.string.listening_to, AppConfig.getAppName(this, appId));

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }

                    break;

                // pendingItem is set before showDialog because onPrepareDialog reads it to start
                // the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);

                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    break;

                // Pause, stop and restart act only when the service plays this playlist and
                // canModify allows the position; startIndex and auto start are reset before the
                // action intent is sent.
                case 16:
                    // Pause
                    if (audioService != null) {
                        boolean canPause = false;

                        if (playlist != null) {
                            if (playlist.matches(audioService.getPlaylist())) {
                                canPause = (playlist.canModify(pos));
                            }
                        }

                        if (canPause) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    // Stop
                    if (audioService != null) {
                        boolean canStop = false;

                        if (playlist != null) {
                            if (playlist.matches(audioService.getPlaylist())) {
                                canStop = (playlist.canModify(pos));
                            }
                        }

                        if (canStop) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Seeks the service to 0 when it plays this list at an allowed position, and
                // records size 0 for the track's URI in the cache service; when the service plays
                // something else, only the cache size is reset. The rows are redrawn when either
                // happened.
                case 18:
                    // Reset playback position
                    if (audioService != null && playlist != null) {
                        boolean foundTrack = false;

                        boolean canStop = false;

                        if (playlist != null) {
                            if (playlist.matches(audioService.getPlaylist())) {
                                canStop = (playlist.canModify(pos));
                            }
                        }

                        if (canStop) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                                audioCacheService.setItemSize(playlist.getUri(pos), 0);

                            foundTrack = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(pos), 0);
                            foundTrack = true;
                        }

                        if (foundTrack) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Builds a PLAY intent for the service carrying the track index, player type,
                // playlist id, the manager's action prefix, the title, and a pending intent that
                // reloads the playlist file. The PLAY intent is wrapped in an immutable
                // PendingIntent that the cache service fires after the download, given either
                // directly or through a DOWNLOAD intent with autoplay extras.
                case 11:
                    // Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                            // Each PendingIntent gets a fresh request code from RequestCodeSource,
                            // so PendingIntent.getService does not hand back an earlier one whose
                            // intent compares as equal.
                            int requestCode = RequestCodeSource.next();
                            Playlist current = playlist;

                            String trackTitle = audioItem.title;
                            Intent intent = new Intent("com.mivorio.dev546104.app988566.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev546104.app988566.extra.TRACK_INDEX", pos);
                            intent.putExtra("com.mivorio.dev546104.app988566.extra.PLAYER_TYPE", 0);

                            if (current != null)
                                intent.putExtra("com.mivorio.dev546104.app988566.extra.PLAYLIST_ID", current.id);

                            intent.putExtra("com.mivorio.dev546104.app988566.extra.PLAYLIST_MANAGER_PREFIX", Audio546528_PlaylistManager.getActionPrefix());

                            if (trackTitle != null && !trackTitle.isEmpty())
                                intent.putExtra("com.mivorio.dev546104.app988566.extra.TITLE", trackTitle);

                            Intent playlistIntent = Audio546528_PlaylistManager.createLoadIntent(this,
                                    "Audio546528_playlist.json");
                            PendingIntent loadIntent = PendingIntent.getService(this, RequestCodeSource.next(), playlistIntent, PendingIntent.FLAG_IMMUTABLE);
                            intent.putExtra("com.mivorio.dev546104.app988566.extra.PLAYLIST_LOAD_INTENT", loadIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);

                            if (pendingIntent != null) {
                                if (audioCacheService != null)
                                    audioCacheService.requestDownload(audioItem.path, false, true, pendingIntent);
                                else {
                                    Intent queueIntent = new Intent("com.mivorio.dev546104.app988566.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    queueIntent.putExtra("com.mivorio.dev546104.app988566.extra.FROM_URI", audioItem.path);
                                    queueIntent.putExtra("com.mivorio.dev546104.app988566.extra.AUTOPLAY", true);
                                    queueIntent.putExtra("com.mivorio.dev546104.app988566.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(queueIntent);
                                }

                                getEventAction();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;

                // Deletes through the bound cache service, or through a DELETE intent when the
                // service is not bound.
                case 19:
                    // Delete
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);

                        if (audioItem != null) {
                            if (audioCacheService != null)
                                audioCacheService.deleteItem(audioItem.path);
                            else {
                                Intent intent = new Intent("com.mivorio.dev546104.app988566.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev546104.app988566.extra.FROM_URI", audioItem.path);
                                startService(intent);
                            }
                        }
                    }

                    break;

                // Plain download with autoplay false; the bound service is used when present,
                // otherwise a DOWNLOAD intent.
                case 12:
                    // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.path);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev546104.app988566.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev546104.app988566.extra.FROM_URI", audioItem.path);
                                intent.putExtra("com.mivorio.dev546104.app988566.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    break;

                // Cancelling needs the bound cache service; there is no intent path here.
                case 13:
                    // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(pos);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.path);
                        }
                    }
                    break;

                case 14:
                case 15:
                    // Play
                    playTrack(pos);
                    getEventAction();
                    getActivityTitleForAnalytics();
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Stores the request and asks for confirmation; OK opens the system screen for managing
     * write-settings for this package with request code 50, whose return is handled in
     * onActivityResult. Cancel, any other button or dismissal drops the request.
     */
    private void requestWriteSettings(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev546104.app988566"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * The same click listener serves OK and Cancel, and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener onClickListener,
                                   final DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);

        builder.create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when the service is playing this
     * screen's playlist, play otherwise. The buttons are looked up again when their fields are
     * null.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = (isPlaying && isCurrentPlaying());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /**
     * OFF shows the repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the active
     * tint, and ALL_TRACKS the repeat icon in the active tint; the final SRC_IN color filter
     * applies the chosen tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            int color = inactiveColor;

            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon with the inactive tint; SHUFFLE keeps the current drawable
     * and switches to the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            int color = inactiveColor;

            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
            }

            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Share, when enabled, is always shown as an action with its icon. The refresh item is kept
     * only when needRefreshAction is set, and if an expansion began before the menu existed,
     * startProgressWhenReady now puts the progress view on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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

            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * Before the menu exists refreshItem is null, so the request is remembered in
     * startProgressWhenReady for onCreateOptionsMenu; otherwise the progress layout becomes the
     * item's action view.
     */
    private void showRefreshItem() {
        startProgressWhenReady = (refreshItem == null);

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    /**
     * Removes the progress view and clears the deferred request, so a later menu creation does not
     * show it again.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Checks the submenu entry that matches the current mode; a repeat mode other than ONE_TRACK
     * or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem subItem = subMenu.findItem(itemId);

                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem subItem = subMenu.findItem(itemId);

                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share text comes from the service's current track when it has one, otherwise from this
     * playlist's current item. Example: title "Song" with a linked item gives listening_to("Song")
     * followed by a space and the item path. A title equal to no_track counts as none, and an
     * empty result falls back to the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.share:
                Intent shareIntent = null;

                String shareText = "";

                if (audioService != null && audioService.hasTrack()) {
                    shareText = audioService.getCurrentTitle();

                    if (shareText == null || shareText.length() == 0 || shareText.equals(getString(R.string.no_track)))
                        shareText = "";
                    else
                        shareText = getString(R.string.listening_to, shareText);

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasLink()) {
                        shareText = (shareText.length() > 0 ? shareText + " " : shareText) + currentItem.path;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppConfig.getAppName(this, appId));

                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                result = true;
                break;

            // The mode entries leave result false, so super.onOptionsItemSelected also sees them;
            // the repeat entries do so only when there is no playlist.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;

            case R.id.goto_current_track:
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // The list position is saved first, so refreshList can scroll back to it when the
            // expanded playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventAction();
                getActivityTitleForAnalytics();
                break;

            default:
                result = false;
                break;
        }

        if (!result)
            result = super.onOptionsItemSelected(item);

        return result;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;

        playTrack(position);
        getEventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the position current in this playlist, then, only when the service is known and the
     * adapter has an item there, hands the playlist to the service and sends a PLAY intent with
     * the index. An unbound service is bound with that same intent; a bound one refreshes the seek
     * bar at once.
     */
    private void playTrack(int position) {
        AudioListAdapter adapter;

        if (playlist != null)
            playlist.setCurrentIndex(position);

        adapter = (AudioListAdapter) recyclerView.getAdapter();

        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev546104.app988566.extra.TRACK_INDEX", position);
                startService(intent);

                // Dropping the cached view makes the next title update look the view up again.
                trackTitleView = null;

                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * The playlist goes to the manager through its static setCurrentPlaylist rather than as an
     * intent extra; the intent only names the action and the file.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev546104.app988566.Audio546528.PlaylistManager.action.SAVE", null,
                this, Audio546528_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app988566.PlaylistManager.extra.FILENAME", "Audio546528_playlist.json");
        Audio546528_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Uses the activity's own preferences; without a saved "listIndex" the list scrolls to 0.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);

        if (settings != null) {
            int listPos = settings.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPos);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the playlist's playback state
     * name and current index; commit writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listPos = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listPos == RecyclerView.NO_POSITION)
                listPos = 0;

            SharedPreferences settings = getPreferences(MODE_PRIVATE);

            if (settings != null) {
                SharedPreferences.Editor ed = settings.edit();

                if (ed != null) {
                    ed.putInt("listIndex", listPos);

                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * Builds an empty playlist with the folder, modes and id, hands it to the manager statically,
     * and passes the resource array ids so the manager fills and then saves it. The refresh
     * progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev546104.app988566.Audio546528.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio546528_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio546528/playlist_0";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio546528_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev546104.app988566.PlaylistManager.extra.FILES_RES_ID", R.array.Audio546528_track_files);
        intent.putExtra("com.mivorio.dev546104.app988566.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio546528_track_titles);
        intent.putExtra("com.mivorio.dev546104.app988566.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio546528_track_descriptions);
        intent.putExtra("com.mivorio.dev546104.app988566.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio546528_track_types);
        intent.putExtra("com.mivorio.dev546104.app988566.PlaylistManager.extra.FILENAME", "Audio546528_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app988566.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshItem();
    }

    /**
     * Loads the content ad again when the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The pending item is saved only when non-null. The scroll offset is read from the live dialog
     * only while it is shown; otherwise the key is absent and onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable(EXTRA_PENDING_TRACK_INFO, pendingItem);

        outState.putString(EXTRA_LAST_FAILED_URL, lastFailedUrl);
        outState.putBoolean(EXTRA_SHOWN_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(EXTRA_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }

        outState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(EXTRA_REFRESH_ACTION, startProgressWhenReady);
        outState.putBoolean(EXTRA_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(EXTRA_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The list position is saved every time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Play hands this playlist to the service and plays its current index. Pause and stop go to
     * the service whatever it is playing. Prev and next move the service when it plays this list;
     * otherwise they only move this playlist's index and redraw the rows. Repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev546104.app988566.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.mivorio.dev546104.app988566.extra.PLAYER_TYPE", 0);

                    startService(intent);
                    getEventAction();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaying()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Empty or null messages show nothing.
     */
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
     * Sets the mode on this playlist, reshuffling it for SHUFFLE, and on the service's playlist.
     * The service's list is reshuffled only when containsAll reports it does not hold this
     * playlist. The indicator, the saved preference and the optional toast follow.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.containsAll(playlist))
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences settings = getSettings();

        if (settings != null) {
            SharedPreferences.Editor ed = settings.edit();

            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The service gets the mode first, then this playlist; the indicator, the preference and the
     * optional toast follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences settings = getSettings();

        if (settings != null) {
            SharedPreferences.Editor ed = settings.edit();

            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Both time setters look their view up once and reuse it.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Background pass that brings cache entries in line with the playlist. A pinned entry is
     * unpinned unless on Wi-Fi with its file present; a downloaded unpinned entry is pinned in
     * that case or reset to NONE otherwise. When online, queued entries are downloaded. Playing or
     * streaming marks move to STOPPED except on the service's current track of this list, which
     * gets STREAMING, PLAYING or PAUSED. Off Wi-Fi, wifi is false, so every pinned entry is
     * unpinned.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; the background pass reads this activity's fields
         * through it.
         */
        Audio546528 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;

            if (activity.playlist != null) {
                if (activity.audioCacheService != null) {
                    boolean wifi = NetworkStatus.isWifi();
                    boolean online = NetworkStatus.isAvailable();
                    String uri;

                    if (activity.audioService != null) {
                        boolean isMine = activity.playlist.matches(activity.audioService.getPlaylist());
                        // When the service plays another list, current is AudioItem.empty();
                        // isCurrent is only used together with isMine.
                        AudioItem current = (isMine ? activity.audioService.getCurrentItem() : AudioItem.empty());
                        int cnt = activity.playlist.size();

                        // isCancelled is checked before each item, so the cancel in onStop ends
                        // the pass between items.
                        for (int i = 0; i < cnt && !isCancelled(); i++) {
                            AudioItem item = activity.playlist.getItem(i);

                            if (item != null) {
                                uri = item.path;
                                boolean isCurrent = item.sameTrackAs(current);

                                if (activity.audioCacheService.hasItem(uri)) {
                                    CacheItem ci = activity.audioCacheService.getItem(uri);

                                    if (ci.pinned) {
                                        boolean isDownloaded = (wifi && activity.isCachedFileAvailable(ci.fileName));

                                        if (!isDownloaded) {
                                            // Unpin it
                                            activity.audioCacheService.setItemFlag(uri, false);
                                            result = true;
                                        }
                                    } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isDownloaded = (wifi && activity.isCachedFileAvailable(ci.fileName));

                                        if (isDownloaded) {
                                            // Mark it as pinned
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }

                                        result = true;
                                    }

                                    CacheItem.CacheState state = ci.state;

                                    if (online && state == CacheItem.CacheState.QUEUED) {
                                        // Unqueue it
                                        if (item.isDownloadable() && !item.streamType.isLive()) {
                                            activity.audioCacheService.downloadItem(item.path);
                                        }
                                    } else if (state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING) {
                                        if (!isMine || !isCurrent) {
                                            // Mark it as stopped
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                            result = true;
                                        }
                                    }
                                }

                                if (isMine && isCurrent) {
                                    if (activity.audioService.isPlaying()) {
                                        // Playing
                                        activity.audioCacheService
                                                .setItemStatus(uri, (activity.audioService.isStreaming() ?
                                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING));
                                        result = true;
                                    } else if (activity.audioService.isPaused()) {
                                        // Paused
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                        result = true;
                                    }
                                }
                            }
                        }
                    } else {
                        int cnt = activity.playlist.size();

                        for (int i = 0; i < cnt && !isCancelled(); i++) {
                            AudioItem item = activity.playlist.getItem(i);

                            if (item != null) {
                                uri = item.path;

                                if (activity.audioCacheService.hasItem(uri)) {
                                    CacheItem ci = activity.audioCacheService.getItem(uri);

                                    if (ci.pinned) {
                                        boolean isDownloaded = (wifi && activity.isCachedFileAvailable(ci.fileName));

                                        if (!isDownloaded) {
                                            // Unpin it
                                            activity.audioCacheService.setItemFlag(uri, false);
                                            result = true;
                                        }
                                    } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isDownloaded = (wifi && activity.isCachedFileAvailable(ci.fileName));

                                        if (isDownloaded)
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        else
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);

                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Service not bound
                    AudioCacheService service = activity.audioCacheService;
                }
            }

            return result;
        }

        /**
         * The Boolean result says whether any entry changed; the rows are redrawn only then and
         * only when not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean isChanged = (Boolean)result;

            if (!isCancelled() && isChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
            return;
        }
    }

    /**
     * Current sync task; startCacheSync starts a new one only when this is null or finished.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Starts the cache sync once the screen holds both its playlist and its cache service; each
     * calls this as it arrives. A sync still running is left to finish.
     */
    private void startCacheSync() {
        if (playlist != null && audioCacheService != null
                && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Each run flips the current-time text between visible and invisible; it is started when
     * playback is paused, and stopTimeBlink stops it.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    private boolean blinkOn = false;
    /**
     * Created with the no-argument constructor on the thread that builds the activity, so
     * runnables posted from task callbacks run on that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text put in the title view, kept even when the view is missing, saved across recreation
     * and compared with the no_track string.
     */
    private String statusText;

    private static final String EXTRA_STATUS_TEXT = "StatusText";

    /**
     * Registered in onStart for the cache service's status-change broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A status change redraws the rows, whose cached marks follow the cache.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * The text is recorded before the view lookup, so it survives recreation even when the view is
     * not found.
     */
    private void setTrackTitle(final String value) {
        statusText = value;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(value);
    }

    /**
     * Shows the service position and posts itself again one second later while the service is
     * playing, so updates stop on pause. A position of -1 shows "0:00". onStop clears seekBar,
     * which also stops the chain.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int pos = audioService.getPosition();

                        if (pos != -1) {
                            seekBar.setProgress(pos);
                            setCurrentTimeText(TimeFormatter.format(pos));
                        } else {
                            seekBar.setProgress(pos);
                            setCurrentTimeText("0:00");
                        }

                        if (audioService.isPlaying())
                            seekBar.postDelayed(positionUpdater, 1000);
                    }
                }
        }
    };

    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's playlist, re-apply the saved
     * modes, sync it with the service and redraw; the loaded path also saves the file and
     * refreshes the seek bar and blink. PLAYLIST_NOT_LOADED starts an expansion. For ERROR, only
     * ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev546104.app988566.Audio546528.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: the service counts as showing this
                // screen's list if it has no playlist or its playlist matches the old one.
                boolean wasSame = (audioService != null && ((audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio546528_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updatePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();

                    savePlaylistFile();

                    if (wasSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isCurrentPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // Restart blinking
                        if (blinkController != null)
                            blinkController.start();
                    }

                    startCacheSync();
                }
            } else if ("com.mivorio.dev546104.app988566.Audio546528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev546104.app988566.Audio546528.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasSame = (audioService != null && ((audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio546528_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updatePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();

                    if (wasSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    startCacheSync();
                }

                hideRefreshItem();
            } else if ("com.mivorio.dev546104.app988566.Audio546528.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev546104.app988566.Audio546528.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev546104.app988566.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // Enum.valueOf throws IllegalArgumentException for a status name that matches
                    // no PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The parameter shadows the field, so this.playlist is the field. When the service's playlist
     * is a different object that still matches, the service's current track is carried over: its
     * index is kept when it still points at the service's current item, otherwise the item is
     * looked up by value and then by path. Example: index 4 pointing at the current item gives 4;
     * after reordering, indexOf might find it at 7.
     */
    private void updatePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.ensureLoaded();

                if (!servicePlaylist.matchesObject(this.playlist)) {
                    // A service playlist that neither is this object nor matches it is left in
                    // place, and the method returns without handing anything to the service.
                    if (!servicePlaylist.matches(playlist))
                        return;

                    // Same master file, just apply the track index
                    int newIndex = -1;
                    int oldIndex = servicePlaylist.getCurrentIndex();

                    if (oldIndex != -1 && AudioItem.isSame(servicePlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
                        newIndex = oldIndex;
                    } else {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            newIndex = playlist.indexOf(item);

                            if (newIndex == -1) {
                                // Try finding the item by its location
                                newIndex = playlist.indexOfPath(item.path);
                            }
                        }
                    }

                    if (playlist.isValidIndex(newIndex))
                        playlist.setCurrentIndex(newIndex);
                }

                // The service's playback state is copied whenever the service has a playlist, and
                // the playlist is then handed over in both cases.
                playlist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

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
     * Every broadcast is ignored unless the service plays this screen's playlist. A state change
     * updates buttons, seek bar, time text, blink and title, then redraws the rows; a position
     * change moves the seek bar; now-playing text and error messages become the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaying()) {
                return;
            }

            if ("com.mivorio.dev546104.app988566.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev546104.app988566.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app988566.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException for a missing state extra and
                // IllegalArgumentException for an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkController != null)
                            blinkController.start();
                        break;

                    // The seek bar may have been cleared by onStop, so it is looked up again
                    // before being reset; the title is blanked unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev546104.app988566.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int newPos = intent.getIntExtra("com.mivorio.dev546104.app988566.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPos);
                    setCurrentTimeText(TimeFormatter.format(newPos));
                }
            } else if ("com.mivorio.dev546104.app988566.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev546104.app988566.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev546104.app988566.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track; while stopped, a real title is replaced by an empty
                // string.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                     nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev546104.app988566.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev546104.app988566.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Looks the seek bar up on every call. When the service plays this list it is enabled, sized
     * to the track duration, set to the position, given the total time and, while playing, the
     * one-second updater; otherwise it is disabled and zeroed, the title shows no_track and the
     * rows are redrawn.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isCurrentPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service title is written only when no title view is cached, no status
                    // text exists or the status still reads no_track, so other text already shown
                    // is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getCurrentTitle());

                    int newPos = audioService.getPosition();
                    String timeText;

                    if (newPos != -1) {
                        seekBar.setProgress(newPos);
                        timeText = TimeFormatter.format(newPos);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    setCurrentTimeText(timeText);

                    newPos = audioService.getDuration();

                    timeText = (newPos != -1 ? TimeFormatter.format(newPos) : "0:00");
                    setTotalTimeText(timeText);

                    if (audioService.isPlaying())
                        seekBar.postDelayed(positionUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is attached again on each call; fromUser keeps the setProgress
                // calls above from seeking, and a drag seeks only while the list is still this
                // screen's.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaying())
                                    audioService.seekTo(progress);

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Stopping the blink also forces the time text visible, so a blink that ended invisible does
     * not leave the time hidden; nothing happens before the time view has been found.
     */
    private void stopTimeBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
