/*
 * Drives an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends playback commands as start intents to a bound playback service. onStart binds the playback
 * and cache services and registers local broadcast receivers; onStop unbinds and unregisters them.
 * The receiver callbacks update the seek bar, title, play/pause buttons and list rows. Loading and
 * expanding the playlist run in a separate playlist-manager service, whose broadcasts swap the new
 * playlist in, hand it to the playback service and start a background cache sync. Shuffle and
 * repeat modes are stored in private preferences and copied onto both the local and the service
 * playlists.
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

/**
 * Implements the click listener for the control bar, plus the adapter's row-click and long-press
 * callbacks. The adapter is created in refreshList with this activity passed for the listener
 * arguments.
 */
public class Audio546812 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

  /**
   * Background pass over the activity's playlist that brings each track's cache record in line
   * with the files on disk and with playback. Pinned entries whose file cannot be confirmed lose
   * the flag. Downloaded entries are pinned if their file exists and reset to NONE if not. Queued
   * entries start downloading when a network is up, and stale play states are set to STOPPED.
   * doInBackground reports whether anything changed so that onPostExecute redraws the list only
   * when needed.
   */
  final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
    /**
     * Strong reference to the owning activity, whose playlist, cacheService and audioService
     * fields are read from the worker thread. onStop cancels the task and drops it so a finished
     * pass does not touch a stopped screen.
     */
    Audio546812 activity;

    public CacheSyncTask(Audio546812 a) {
      activity = a;
    }

    @Override
    protected Boolean doInBackground(Object[] params) {
      boolean changed = false;

      // Both the playlist and the cache service must be present; otherwise the pass does nothing
      // and returns false, so no redraw follows.
      if (activity.playlist != null && activity.cacheService != null) {
        // File existence is checked only when NetworkStatus.isWifi() is true. When it is false,
        // exists stays false, so a pinned entry is unflagged and a DOWNLOADED entry is reset to
        // NONE. For example, on mobile data a pinned track with a saved file still gets
        // setItemFlag(uri, false).
        boolean autoCache = NetworkStatus.isWifi();
        // Any available network allows queued entries to start downloading (see the QUEUED branch
        // below). Wi-Fi alone decides the file checks above.
        boolean autoDownload = NetworkStatus.isAvailable();
        if (activity.audioService != null) {
          // isPlaying means the service's playlist matches this activity's playlist. If it does
          // not, current is the empty item, and each track is compared against that.
          boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
          AudioItem current = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

          // Size is read once before the loop, so tracks added while the pass runs are not visited
          // in this pass.
          int size = activity.playlist.size();
          for (int i = 0; i < size; i++) {
            // Cancellation is checked once per track, so cancel(true) from onStop ends the loop at
            // the next item boundary.
            if (isCancelled())
              break;

            AudioItem playlistItem = activity.playlist.getItem(i);
            // Null entries are skipped so that a gap in the playlist does not stop the rest of the
            // pass.
            if (playlistItem == null)
              continue;

            String uri = playlistItem.path;
            boolean isCurrentItem = playlistItem.sameTrackAs(current);

            if (activity.cacheService.hasItem(uri)) {

              CacheItem item = activity.cacheService.getItem(uri);
              // Pinned entry: it keeps the pin only if its file name is non-empty and the file
              // exists under the cache service's path.
              if (item.pinned) {
                boolean exists = false;
                if (autoCache && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
                  File file = new File(activity.cacheService.getFilePath(item.fileName));
                  exists = file.exists();
                }
                if (!exists) {
                  activity.cacheService.setItemFlag(uri, false);
                  changed = true;
                }
              } else {
                // Unpinned entry marked DOWNLOADED: a file that exists gets pinned, and a missing
                // one drops the record back to NONE. Either way changed becomes true, so
                // downloaded tracks trigger a redraw on every pass.
                if (item.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean exists = false;
                  if (autoCache && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
                    File file = new File(activity.cacheService.getFilePath(item.fileName));
                    exists = file.exists();
                  }

                  if (exists) {
                    activity.cacheService.setItemFlag(uri, true);
                  }
                  else {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
              }

              CacheItem.CacheState state = item.state;

              // QUEUED entries start only when a network is available, and only for tracks that
              // are downloadable and not live streams. This matches the context menu's conditions
              // for offering a download.
              if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                if (playlistItem.isDownloadable() && !playlistItem.streamType.isLive()) {
                  activity.cacheService.downloadItem(playlistItem.path);
                }
              } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  // A record still marked PLAYING or STREAMING is set to STOPPED when the service
                  // is on another list or another track. This clears the mark left on the
                  // previously played row.
                  if (!isPlaying || !isCurrentItem) {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
              }
            }

            // This runs whether or not the cache held a record for the uri. The service's current
            // track in this list gets STREAMING or PLAYING while it plays, and PAUSED while it is
            // paused; any other service state leaves the record as it is.
            if (isPlaying && isCurrentItem) {
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                }
                else {
                  activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                }
                changed = true;
              }
              else if (activity.audioService.isPaused()) {
                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                changed = true;
              }
            }
          }
        }
        else {
          // Without a bound playback service, only the file and pin checks run. Downloads are not
          // started and play states are not touched.
          int size = activity.playlist.size();
          for (int i = 0; i < size; i++) {
            if (isCancelled())
              break;

            AudioItem playlistItem = activity.playlist.getItem(i);
            if (playlistItem == null)
              continue;

            String uri = playlistItem.path;

            if (activity.cacheService.hasItem(uri)) {

              CacheItem item = activity.cacheService.getItem(uri);
              boolean exists = false;
              // Same pin and download rules as the branch with a service. Here exists is declared
              // once for both cases and starts false for each track.
              if (item.pinned) {
                if (autoCache && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
                  File file = new File(activity.cacheService.getFilePath(item.fileName));
                  exists = file.exists();
                }
                if (!exists) {
                  activity.cacheService.setItemFlag(uri, false);
                  changed = true;
                }
              }
              else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                if (autoCache && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
                  File file = new File(activity.cacheService.getFilePath(item.fileName));
                  exists = file.exists();
                }

                if (exists) {
                  activity.cacheService.setItemFlag(uri, true);
                } else {
                  activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
            }
          }
        }
      }
      // True when at least one setItemFlag or setItemStatus call was made in this pass.
      return changed;
    }

    @Override
    protected void onCancelled() {

    }

    @Override
    protected void onPostExecute(Boolean result) {
      // No redraw for a cancelled task or a pass that changed nothing. notifyDataSetChanged
      // redraws every row, since the changed rows are not tracked.
      if (!isCancelled() && result) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  /**
   * One helper shared by every instance; isParentReachable asks it whether the "material" theme is
   * in use.
   */
  private static MivorioActivity.ThemeHelper activityHelper =
      new MivorioActivity.ThemeHelper();
  /**
   * Dark swatch color from onToolbarSwatchReady, applied as the background of the music controls.
   */
  private int toolbarColor;

  /**
   * -1 until onCreate resolves it through AppConfig. Share texts use it to get the app name when
   * there is nothing to describe.
   */
  int appId = -1;

  /**
   * Last text passed to setTrackTitle. It is saved in the instance state and compared with the
   * no_track string to decide whether a fresh title may replace it.
   */
  String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  private CacheSyncTask cacheSyncTask;
  /**
   * Content view of dialog 2, created in onCreateDialog. onPrepareDialog fills it and
   * onSaveInstanceState reads its scroll offset from it.
   */
  private View infoView;
  /**
   * Vertical scroll of the info dialog's scroll view. It is saved across recreation and reapplied
   * once the description is laid out.
   */
  int infoScrollY;
  String infoTitle;
  String infoAlbum;
  String infoArtist;
  String infoYear;
  String infoShoutcast;
  String infoDescription;

  /**
   * Track whose info is being fetched for progress dialog 3. It is saved under "GettingTrackInfo",
   * and when restored in onCreate it marks the start as orphaned, which forces a playlist reload.
   */
  AudioItem pendingItem;
  /**
   * Running metadata task. The download callbacks show results only while it is non-null, so
   * clearing it from the progress dialog's cancel listener drops a late result.
   */
  MetadataTask pendingTask;
  /**
   * Together with pendingTrackIndex, remembers which sound type and track a ringtone request is
   * for. It has to last through permission dialogs and the system settings screen, and -1 means no
   * request is pending.
   */
  private int pendingRequestType = -1;
  private int pendingTrackIndex = -1;
  /**
   * True when the resource track list needs expanding by the playlist manager rather than being
   * built directly. Saved in the instance state and read by onRestart and onStop.
   */
  private boolean playlistExpandable;
  /**
   * When true, refreshList and the playback connection start track 0 and then clear it. onCreate
   * resets it to false.
   */
  private boolean playlistLoadPending;
  /**
   * Set when the activity is retained across a configuration change and cleared in onPause.
   */
  private boolean retainingConfig;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshItem;
  /**
   * Records that the refresh progress view was requested before the menu item existed.
   * onCreateOptionsMenu applies it once refreshItem is found.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether the options menu keeps the refresh item. It is true for expandable playlists.
   */
  private boolean needRefresh;
  /**
   * True while the track info dialog (id 2) is up. Both dialog buttons clear it, and it is saved
   * so the dialog's contents survive recreation.
   */
  boolean showingTrackInfo;

  private StreamType playerType = StreamType.STREAM;
  private Playlist playlist;
  private static boolean enabledByDefault = true;
  /**
   * Cleared when the cache service disconnects; it is not read anywhere else in this class.
   */
  private AudioCacheManager cacheLink;
  private Toast toast = null;
  /**
   * Fallback tint for controls until applyToolbarTheme derives colors from the toolbar theme.
   */
  private int iconColor = 0xdfffffff;
  private int activeIconColor = 0xdfffffff;
  /**
   * serviceBound is set in onServiceConnected. serviceBindPending is set before bindService so
   * that a second onStart or playTrack does not bind again before the connection arrives. onStop
   * unbinds when either flag is set and clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceBindPending = false;

  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareVisible = true;

  private SeekBar seekBar;
  private TextView titleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private boolean blinkVisible = false;
  private int displayRotation = -1;

  /**
   * Created when the activity is constructed, which happens on the main thread, so runnables
   * posted from task callbacks run there and may touch dialogs and views.
   */
  private final Handler handler = new Handler();

  /**
   * Track index from the launch intent's "AutoPlayTrack" extra, with -1 for none. It is consumed
   * once, by refreshList or by the playback connection, whichever gets to it first with a service
   * and playlist present.
   */
  private int autoPlayTrack = -1;

  /**
   * Builds share text as "title (album, artist, year)", leaving out empty parts and their commas,
   * and adds the path when the item has a link. Without a title the text is just the path. For
   * example, title "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)". The
   * result is always wrapped in the listening_to format string, even when the details are empty.
   */
  private String describeItem(AudioItem item) {
    StringBuilder builder = new StringBuilder();
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        // The parenthesis is opened only if at least one of album, artist or year is non-empty, so
        // a title alone gets no empty "()".
        if (hasAlbum || hasArtist || hasYear) {
          builder.append(title);
          builder.append(" (");

          if (hasAlbum) {
            builder.append(album);
            if (hasArtist) {
              builder.append(", ");
              builder.append(artist);
            }
            if (hasYear) {
              builder.append(", ");
              builder.append(year);
            }
          } else {
            if (hasArtist) {
              builder.append(artist);
              if (hasYear) {
                builder.append(", ");
                builder.append(year);
              }
            } else {
              if (hasYear) {
                builder.append(year);
              }
            }
          }

          builder.append(")");
        } else {
          builder.append(title);
        }
        // The link path is added only in the branch with a title; the branch without a title below
        // already uses the path as the whole text.
        if (item.hasLink()) {
          if (builder.length() > 0) {
            builder.append(" ");
          }
          builder.append(item.path);
        }
      } else {
        String path = item.path;
        if (path != null && path.length() > 0) {
          builder.append(item.path);
        }
      }
    }
    return getString(R.string.listening_to, builder.toString());
  }

  /**
   * Return from the system write-settings screen opened by requestWriteSettingsAndApply. If the
   * permission is now granted and a request is still pending, the flow moves on to the storage
   * permission step. If not, the pending request is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_WRITE_SETTINGS: {
        if (canWriteSettings()) {
          if (pendingRequestType != -1 && pendingTrackIndex != -1) {
            requestStorageAndApply(pendingRequestType, pendingTrackIndex);
          }
        } else {
          pendingRequestType = -1;
          pendingTrackIndex = -1;
        }
        break;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // Hands this activity's playlist to the service and starts playback at the playlist's
          // current index, or at 0 with no playlist. PLAYER_TYPE 0 is the same value used by the
          // other play and start intents in this class.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent play = new Intent(audioService.getPlayAction(), null, this,
              audioService.getClass());
          play.putExtra("com.mivorio.dev546104.app988566.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          play.putExtra("com.mivorio.dev546104.app988566.extra.PLAYER_TYPE", 0);
          startService(play);
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this,
              audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this,
              audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        // Prev and next go to the service only while it is playing this same list. Otherwise only
        // the local cursor moves, and the rows are redrawn so the highlighted track follows it.
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(audioService.getPrevAction(), null, this,
              audioService.getClass()));
        }
        else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this,
              audioService.getClass()));
        }
        else {
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        // Toggles between two modes: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
        // SEQUENTIAL. The chosen mode is saved and shown with a toast.
        Playlist.ShuffleMode mode = getShuffleMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Cycles the repeat mode OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
        Playlist.RepeatMode repeat = getRepeatMode();
        switch (repeat) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF,
                getString(R.string.repeat_is_off));
            break;
        }
      }
    }

  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Set to true by every group handled below, even when the action did nothing because a
    // precondition failed. This keeps the item from also reaching the base class.
    boolean used = false;

    int id = item.getItemId();
    // Item ids are track positions, because onCreateContextMenu adds each entry with the
    // position as its id. Group ids carry the action. MENU_CANCEL (-1) marks an entry with no
    // track.
    if (id != MENU_CANCEL) {
      int action = item.getGroupId();
      switch (action) {
        case ACTION_PLAY_PAUSE:
          // Pause and stop are sent only when the service is playing this same list and the
          // position passes canModify.
          if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
              && playlist.canModify(id)) {
            // startIndex is reset and auto-start turned off before the pause intent, the same
            // preparation the other service commands in this menu use.
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
          used = true;
          break;
        case ACTION_STOP:
          if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
              && playlist.canModify(id)) {
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
          used = true;
          break;
        // Restart seeks to 0 only when the service is playing this list at a position that passes
        // canModify. In both branches the cache record's size for that track is set to 0 when the
        // cache service is bound, and the rows are redrawn if either branch ran.
        case ACTION_RESTART_TRACK:
          {
            boolean handled = false;
            if (audioService != null && playlist != null) {
              if (playlist.matches(audioService.getPlaylist()) && playlist.canModify(id)) {
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                audioService.seekTo(0);
                if (cacheService != null) {
                  cacheService.setItemSize(playlist.getUri(id), 0);
                }
                handled = true;
              }
              else if (cacheService != null) {
                cacheService.setItemSize(playlist.getUri(id), 0);
                handled = true;
              }
              if (handled) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                }
              }
            }
          }
          used = true;
          break;
        case ACTION_SET_RINGTONE:
          // If the app may already write system settings, the flow goes straight to the storage
          // permission step. Otherwise a confirm dialog first sends the user to the system
          // settings screen, and onActivityResult resumes from there. The notification and alarm
          // cases follow the same path.
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              requestStorageAndApply(REQUEST_RINGTONE_TYPE, id);
            }
            else {
              requestWriteSettingsAndApply(REQUEST_RINGTONE_TYPE, id);
            }
          }
          used = true;
          break;
        case ACTION_SET_NOTIFICATION:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              requestStorageAndApply(REQUEST_NOTIFICATION_TYPE, id);
            }
            else {
              requestWriteSettingsAndApply(REQUEST_NOTIFICATION_TYPE, id);
            }
          }
          used = true;
          break;
        case ACTION_SET_ALARM:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              requestStorageAndApply(REQUEST_ALARM_TYPE, id);
            }
            else {
              requestWriteSettingsAndApply(REQUEST_ALARM_TYPE, id);
            }
          }
          used = true;
          break;
        case ACTION_SHARE:
          {
            if (shareEnabled) {
              Intent sendIntent = null;
              Playlist current = playlist;
              if (current != null) {
                AudioItem audioItem = current.getItem(id);
                if (audioItem != null) {
                  // describeItem wraps its text in the listening_to format string, so intro is not
                  // empty here whenever that resource string is not empty.
                  String intro = describeItem(audioItem);
                  if (intro.length() == 0) {
                    intro = getString(R.string.listening_to,
                        AppConfig.getAppName(this, appId));
                  }
                  sendIntent = new Intent(Intent.ACTION_SEND);
                  sendIntent.setType("text/plain");
                  sendIntent.putExtra(Intent.EXTRA_TEXT, intro);
                } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
              } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }
              if (sendIntent != null) {
                startActivity(sendIntent);
              }
            }
          }
          used = true;
          break;
        case ACTION_ASSET_INFO:
          // Only remembers the item and shows progress dialog 3. onPrepareDialog reads pendingItem
          // and starts the matching metadata task.
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null) {
              pendingItem = audioItem;
              showDialog(3);
            }
          }
          used = true;
          break;
        case ACTION_QUEUE_DOWNLOAD:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(id);
            // Download is offered only for downloadable, non-live tracks. Without a bound cache
            // service, the request is sent as a start intent with AUTOPLAY false, which also
            // starts that service.
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
              if (cacheService != null) {
                cacheService.downloadItem(audioItem.path);
              }
              else {
                Intent dl = new Intent("com.mivorio.dev546104.app988566.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                dl.putExtra("com.mivorio.dev546104.app988566.extra.FROM_URI", audioItem.path);
                dl.putExtra("com.mivorio.dev546104.app988566.extra.AUTOPLAY", false);
                startService(dl);
              }
            }
          }
          used = true;
          break;
        case ACTION_CANCEL_DOWNLOAD:
          // Cancelling needs the bound cache service; without it the menu item does nothing.
          if (playlist != null && cacheService != null) {
            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.path);
            }
          }
          used = true;
          break;
        case ACTION_DELETE_FILE:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null) {
              if (cacheService != null) {
                cacheService.deleteItem(audioItem.path);
              }
              else {
                Intent delete = new Intent("com.mivorio.dev546104.app988566.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
                delete.putExtra("com.mivorio.dev546104.app988566.extra.FROM_URI", audioItem.path);
                startService(delete);
              }
            }
          }
          used = true;
          break;

        // Playing a cached file and the generic row entry both go through playTrack, which plays
        // the track by its index in the list.
        case ACTION_PLAY_FROM_CACHE:
        case ACTION_CONTEXT_MENU:
          playTrack(id);
          used = true;
          break;
        case ACTION_QUEUE_DOWNLOAD_THEN_PLAY:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
              // Both pending intents get new request codes from RequestCodeSource.next(), so they
              // stay distinct from each other and from earlier ones, even though equal intents would
              // otherwise reuse an existing PendingIntent.
              int requestCode = RequestCodeSource.next();
              // The play intent names the track index, the playlist id, the playlist manager's
              // action prefix, the title if there is one, and a pending load intent for the saved
              // playlist file. It is wrapped as an immutable PendingIntent and handed to the cache
              // service with the download request, so playback can be started later without this
              // activity.
              Playlist current = this.playlist;
              String title = audioItem.title;
              Intent play = new Intent("com.mivorio.dev546104.app988566.audio.action.PLAY", null, this,
                  AudioService.class);
              play.putExtra("com.mivorio.dev546104.app988566.extra.TRACK_INDEX", id);
              play.putExtra("com.mivorio.dev546104.app988566.extra.PLAYER_TYPE", 0);
              if (current != null) {
                play.putExtra("com.mivorio.dev546104.app988566.extra.PLAYLIST_ID", current.id);
              }
              play.putExtra("com.mivorio.dev546104.app988566.extra.PLAYLIST_MANAGER_PREFIX",
                  Audio546812_PlaylistManager.getActionPrefix());
              if (title != null && !title.isEmpty()) {
                play.putExtra("com.mivorio.dev546104.app988566.extra.TITLE", title);
              }
              Intent loadIntent = Audio546812_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
              play.putExtra("com.mivorio.dev546104.app988566.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, RequestCodeSource.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

              PendingIntent playIntent = PendingIntent.getService(this, requestCode, play, PendingIntent.FLAG_IMMUTABLE);
              // A null PendingIntent means nothing can be handed to the cache service for
              // autoplay, so the download is not requested and an error toast is shown.
              if (playIntent != null) {
                if (cacheService != null) {
                  cacheService.requestDownload(audioItem.path, false, true, playIntent);
                }
                else {
                  Intent dl = new Intent("com.mivorio.dev546104.app988566.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
                  dl.putExtra("com.mivorio.dev546104.app988566.extra.FROM_URI", audioItem.path);
                  dl.putExtra("com.mivorio.dev546104.app988566.extra.AUTOPLAY", true);
                  dl.putExtra("com.mivorio.dev546104.app988566.extra.AUTOPLAY_INTENT", playIntent);
                  startService(dl);
                }
              }
              else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          used = true;
          break;
      }
    }
    // Only items not handled above, including any with the MENU_CANCEL id, go to the base class.
    if (!used) {
      return super.onContextItemSelected(item);
    } else {
      return true;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Local broadcasts stay inside this app. The four receivers registered in onStart all go
    // through this manager.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio546812_activity_title);

    // The music controls are inflated from a stub into R.layout.music_controls.
    // setInflatedId(View.NO_ID) keeps the inflated layout's own id; if inflation gives no view,
    // the stub is hidden.
    ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
    if (controlsView != null) {
      controlsView.setLayoutResource(R.layout.music_controls);
      controlsView.setInflatedId(View.NO_ID);
      View view = controlsView.inflate();
      if (view == null) {
        controlsView.setVisibility(View.GONE);
      }
    }

    // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles them
    // often. The other buttons are only wired to onClick.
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
    ImageButton button = (ImageButton) findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.stop);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
    this.recyclerView = recyclerView;
    // Fixed size lets the RecyclerView skip re-measuring itself when row contents change, which
    // matters because rows are redrawn with notifyDataSetChanged often.
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (appId == -1) {
      appId = AppConfig.getAppId(this);
    }

    boolean isOrphan = false;
    // Restores the info dialog text, the pending info fetch, the status text and the refresh flags
    // written by onSaveInstanceState. The keys must match the ones used there.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastFailedUrl = savedInstanceState.getString("LastBad7Html");

      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // A restored pending item means an info fetch was cut off by recreation; isOrphan forces a
      // playlist reload below.
      if (pendingItem != null) {
        isOrphan = true;
      }

      infoTitle = savedInstanceState.getString("TrackInfoTitle");
      infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      infoArtist = savedInstanceState.getString("TrackInfoArtist");
      infoYear = savedInstanceState.getString("TrackInfoYear");
      infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      infoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent startIntent = getIntent();
    if (startIntent != null) {
      autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
      startIntent.getBooleanExtra("fromNotification", false);
    }

    playlistLoadPending = false;

    // When the manager is not already loading, the resource track types decide the path. An
    // expandable list asks the manager to load the saved copy if it is older than 24*60*60*1000 =
    // 86,400,000 ms, one day. A fixed list is built here from the resource arrays and shown at
    // once.
    if (!Audio546812_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.loadFromResources(this, R.array.Audio546812_track_types, R.array.Audio546812_track_files);

      if (playlistExpandable) {
        needRefresh = true;
        long loadIfOlderThan = 24*60*60*1000;
        // A max age of 0 is passed when the info dialog was open or an info fetch was orphaned.
        if (showingTrackInfo || isOrphan) {
          loadIfOlderThan = 0;
        }

        loadPlaylistIfStale(loadIfOlderThan);
      }
      else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = STORAGE_KEY;
        builder = builder.withResources(this, R.array.Audio546812_track_files, R.array.Audio546812_track_titles,
            R.array.Audio546812_track_descriptions, R.array.Audio546812_track_types);
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        // The saved shuffle and repeat modes are applied while building, so the new list starts in
        // the user's modes.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The class name is the playlist id; matches checks against the service's playlist depend
        // on it.
        builder.id = this.getClass().getName();
        playlist = builder.build();

        refreshList();
      }
    } else {
      if (savedInstanceState == null) {
        // Loading is already underway; only restore the expandable flag
        playlistExpandable = Playlist.loadFromResources(this, R.array.Audio546812_track_types, R.array.Audio546812_track_files);

        needRefresh = playlistExpandable;
      }

      // While the manager is expanding, the refresh progress is shown or marked to show as soon as
      // the menu exists.
      if (Audio546812_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // Volume keys on this screen adjust the music stream rather than the ringer.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 means no swatch color yet, so the icon colors are taken from the toolbar theme.
    // onToolbarSwatchReady calls this again with a real color later.
    applyToolbarTheme(-1);
  }

  /**
   * Dialog 2 is the track info view and dialog 3 an indeterminate progress spinner shown while
   * info is fetched. Both are filled in onPrepareDialog, which the platform calls before each
   * showing.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case 2:
        infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
            null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(infoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            }).create();
        break;
      case 3:
        ProgressDialog progress = new ProgressDialog(this);
        dialog = progress;
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling the spinner stops the running task and drops the pending item.
            // removeDialog discards the dialog so the next request builds a fresh one.
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // The share item is pinned to the action bar with its icon when shareVisible is set; otherwise
    // it is removed.
    if (shareVisible) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // refreshItem is kept so showRefreshAction can swap in the progress view later. If progress
    // was requested before the menu existed, it is applied now.
    if (needRefresh) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshAction();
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
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
  }

  /**
   * Cancels any info fetch so its callback cannot show a dialog on a destroyed activity. The
   * service reference is dropped; the unbinding happens in onStop.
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
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean used = false;

    switch (item.getItemId()) {
      case R.id.refresh:
        // The scroll position is saved before expanding so that refreshList can scroll back to it
        // when the expanded list arrives.
        saveScrollPosition();
        expandPlaylist();

        used = true;
        break;

      case R.id.share:
        String intro = "";
        // Share text prefers the service's current title, unless the title is the no_track
        // placeholder, and adds the track's path if it has a link. With no service track it
        // describes the local current item. With neither, it names the app.
        if (audioService != null && audioService.hasTrack()) {
          String currentTitle = audioService.getCurrentTitle();
          if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
            intro = getString(R.string.listening_to, currentTitle);
          }

          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.hasLink()) {
            if (intro.length() > 0) {
              intro += " ";
            }
            intro += currentItem.path;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          intro = describeItem(playlist.getCurrentItem());
        }
        if (intro.length() == 0) {
          intro = getString(R.string.listening_to,
              AppConfig.getAppName(this, appId));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, intro);

        startActivity(intent);
        used = true;
        break;
      // The shuffle cases leave used false, so the item is also passed to the base class. The
      // repeat cases set used only when a playlist exists.
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          used = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          used = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          used = true;
        }
        break;

      case R.id.goto_current_track:
        // Scrolls only when the current index is valid; -1 or an out-of-range index shows a toast
        // instead.
        if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
          layoutManager.scrollToPosition(playlist.getCurrentIndex());
        } else {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        used = true;
        break;

      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        used = true;
        break;
    }

    if (!used) {
      used = super.onOptionsItemSelected(item);
    }

    return used;
  }

  @Override
  public void onPause() {
    super.onPause();

    // The first fully visible row is saved so that refreshList can restore it when the list is
    // rebuilt.
    saveScrollPosition();

    retainingConfig = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2:
      // Filled only while showingTrackInfo is set and the view exists. Each optional field
      // (artist, album, year, stream info, description) shows its heading, divider line and text
      // only when non-empty, and hides all three otherwise.
      if (showingTrackInfo && infoView != null) {
        TextView tv = (TextView) infoView.findViewById(R.id.title_text);
        if (tv != null) {
          // An empty or missing title shows the track_has_no_title text instead of a blank line.
          tv.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
        }

        View heading = infoView.findViewById(R.id.artist_heading);
        View line = infoView.findViewById(R.id.artist_line);
        tv = (TextView) infoView.findViewById(R.id.artist_text);
        if (infoArtist != null && infoArtist.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(infoArtist);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }

        heading = infoView.findViewById(R.id.album_heading);
        line = infoView.findViewById(R.id.album_line);
        tv = (TextView) infoView.findViewById(R.id.album_text);
        if (infoAlbum != null && infoAlbum.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(infoAlbum);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }

        heading = infoView.findViewById(R.id.year_heading);
        line = infoView.findViewById(R.id.year_line);
        tv = (TextView) infoView.findViewById(R.id.year_text);
        if (infoYear != null && infoYear.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(infoYear);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }

        heading = infoView.findViewById(R.id.shoutcast_heading);
        line = infoView.findViewById(R.id.shoutcast_line);
        tv = (TextView) infoView.findViewById(R.id.shoutcast_text);
        if (infoShoutcast != null && infoShoutcast.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(infoShoutcast);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }

        heading = infoView.findViewById(R.id.description_heading);
        line = infoView.findViewById(R.id.description_line);
        tv = (TextView) infoView.findViewById(R.id.description_text);
        if (infoDescription != null && infoDescription.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(infoDescription);
            tv.setVisibility(View.VISIBLE);

            // The scroll is posted so it runs after the description has been laid out; scrolling
            // before layout would have no height to scroll into.
            final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, infoScrollY);
                }
              });
            }
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }
      }
      break;
    case 3:
      final AudioItem item = pendingItem;
      if (item != null) {

        // Live streams get stream metadata unless their path equals lastFailedUrl. In that case
        // the info is shown at once with empty metadata and the failing URL is not requested
        // again.
        if (item.streamType.isLive()) {
          if (isNewUrl(item.path)) {
            pendingItem = item;
            MetadataTask.MetadataListener callback = new MetadataTask.MetadataListener() {
              @Override
              public void onMetadataDownloaded(StreamMetadata result) {
                // pendingTask is cleared when the spinner is cancelled, so a result arriving after
                // that is ignored.
                if (pendingTask != null) {
                  showTrackInfo(item, result);
                }
              }

              @Override
              public void onDownloadFailed(String source, int errorCode) {
                // The failing source is remembered so that the next info request for the same URL
                // skips the network.
                lastFailedUrl = source;
                pendingTask = null;
                pendingItem = null;

                // Dismissing the dialog and showing the toast are posted to the main-thread
                // handler, not done inside the task callback.
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(3);
                      Toast.makeText(Audio546812.this, R.string.could_not_get_track_info, Toast.LENGTH_LONG).show();
                    }
                  });
                }
              }
            };
            MetadataFetchTask task = new MetadataFetchTask(callback);
            pendingTask = task;

            task.execute(item.path);
          }
          else {
            showTrackInfo(item, StreamMetadata.empty());
          }
        }
        else {
          pendingItem = item;
          final MetadataTask.MetadataListener callback = new MetadataTask.MetadataListener() {
            @Override
            public void onMetadataDownloaded(StreamMetadata result) {
              if (pendingTask != null) {
                showTrackInfo(item, result);
              }
            }

            @Override
            public void onDownloadFailed(String source, int errorCode) {
              pendingTask = null;
              pendingItem = null;

              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(3);
                    Toast.makeText(Audio546812.this, R.string.could_not_get_track_info, Toast.LENGTH_LONG).show();
                  }
                });
              }
            }
          };

          // Bundled assets are read through a file descriptor. The asset path is prefixed with the
          // playlist folder when that folder is non-empty: path "track.mp3" with folder "music"
          // opens "music/track.mp3".
          if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(callback);
            pendingTask = task;
            try {
              String assetPath = item.path;
              // This uses the playlist field directly; pendingItem was taken from the same
              // playlist when the menu item was chosen.
              String folder = playlist.folder;
              if (folder != null && !"".equals(folder)) {
                assetPath = folder + "/" + assetPath;
              }

              // If openFd throws, the pending state is cleared and the dialog is replaced by a
              // toast, the same cleanup the download callbacks use.
              task.execute(getAssets().openFd(assetPath));
            } catch (IOException e) {
              e.printStackTrace();
              pendingTask = null;
              pendingItem = null;

              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(3);
                    Toast.makeText(Audio546812.this, R.string.error_could_not_open_file_for_reading, Toast.LENGTH_LONG).show();
                  }
                });
              }
            }
          } else {
            StreamInfoTask task = new StreamInfoTask(callback);
            pendingTask = task;

            task.execute(item.path);
          }
        }
      }
      else {
        // With no pending item, for example when the dialog is restored without one, the spinner
        // is dismissed and a toast explains why.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(3);
              Toast.makeText(Audio546812.this, R.string.audio_no_pending_item_task, Toast.LENGTH_LONG).show();
            }
          });
        }
      }
      break;
    }
  }

  /**
   * Checks the submenu entries that match the current modes each time the menu opens.
   * getShuffleMode and getRepeatMode read the saved preferences first.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {

    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu sub = item.getSubMenu();
      if (sub != null) {
        Playlist.ShuffleMode mode = getShuffleMode();

        item = sub.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu sub = item.getSubMenu();
      if (sub != null) {
        Playlist.RepeatMode repeat = getRepeatMode();
        // Starts at OFF so that a mode not covered by the switch still checks a valid item.
        int id = R.id.repeat_mode_off;
        switch (repeat) {
          case OFF:
            id = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
        }

        item = sub.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, int position) {
    // Nothing is added for a null playlist or an invalid position, so the menu stays empty. Every
    // entry uses the action as its group id and the position as its item id.
    if (playlist != null && playlist.isValidIndex(position)) {

      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);

        menu.add(ACTION_ASSET_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        if (item.isDownloadable() && !item.streamType.isLive()) {
          // Each entry is offered only in the cache state its handler acts on. Without the cache
          // service nothing is held or loading.
          boolean ready = cacheService != null && cacheService.isReady(item.path);
          CacheItem.CacheState state = cacheService != null ? cacheService.getItem(item.path).state : CacheItem.CacheState.NONE;
          boolean loading = state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
          if (!ready && !loading) {
            menu.add(ACTION_QUEUE_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
            menu.add(ACTION_QUEUE_DOWNLOAD_THEN_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
          }
          if (loading) {
            menu.add(ACTION_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
          }
          if (ready) {
            menu.add(ACTION_PLAY_FROM_CACHE, position, Menu.NONE, R.string.audio_context_menu_play);
            menu.add(ACTION_DELETE_FILE, position, Menu.NONE, R.string.audio_context_menu_delete);
          }
        }
        // Pause, stop and restart act only on the track the service is playing from this list.
        if (audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.canModify(position)
            && audioService.hasTrack()) {
          if (audioService.isPlaying()) {
            menu.add(ACTION_PLAY_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
          }
          menu.add(ACTION_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
          menu.add(ACTION_RESTART_TRACK, position, Menu.NONE, R.string.audio_context_menu_restart);
        }
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also needs a phone radio. Notification, alarm and share depend only on
      // their enable flags.
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(ACTION_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(ACTION_SET_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(ACTION_SET_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(ACTION_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * The REQUEST_*_TYPE values were used as permission request codes, so the code says which sound
   * type to set. The track comes from pendingTrackIndex, saved before the request. The pending
   * pair is cleared on every path, granted or not.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_RINGTONE_TYPE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case REQUEST_NOTIFICATION_TYPE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case REQUEST_ALARM_TYPE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestType = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Only expandable playlists re-sync on restart. An EXPANDED status triggers a new expansion,
    // and a SAVED status loads the saved copy if it is older than one day (86,400,000 ms).
    if (playlistExpandable) {
      AdManager.onActivityRestart();
      PlaylistStatus state = Audio546812_PlaylistManager.getStatus(this);
      if (state == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (state == PlaylistStatus.SAVED) {
        long loadIfOlderThan = 24*60*60*1000;
        loadPlaylistIfStale(loadIfOlderThan);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that a configuration change is retaining this instance; onPause clears the flag again.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Saved only while a fetch is pending, so on restore a null here means no fetch was
    // interrupted.
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }

    outState.putString("LastBad7Html", lastFailedUrl);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The info dialog's scroll offset is read from its view only while it is shown; otherwise the
    // last known infoScrollY is not written.
    if (showingTrackInfo && infoView != null) {
      View scrollView = infoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        infoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", infoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", infoTitle);
    outState.putString("TrackInfoAlbum", infoAlbum);
    outState.putString("TrackInfoArtist", infoArtist);
    outState.putString("TrackInfoYear", infoYear);
    outState.putString("TrackInfoShoutcast", infoShoutcast);
    outState.putString("TrackInfoDescription", infoDescription);

    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  @Override
  public void onStart() {
    super.onStart();

    // The playback mode preference is read on each start, so changes made on other screens apply
    // when returning.
    this.playerType = PodcastPreferences.getPlaybackMode(this);

    // Bound with the START action and BIND_AUTO_CREATE, so the service is created if needed. The
    // pending flag stops a second bind before onServiceConnected runs.
    if (!serviceBound && !serviceBindPending) {
      serviceBindPending = true;
      Intent playback = new Intent("com.mivorio.dev546104.app988566.audio.action.START", null, this,
          AudioService.class);
      playback.putExtra("com.mivorio.dev546104.app988566.extra.PLAYER_TYPE", 0);
      bindService(playback, playbackConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      // The cache service is started before binding, which keeps it running after onStop unbinds.
      // The bind result is stored, so a failed bind leaves cacheBound false.
      startService(new Intent("com.mivorio.dev546104.app988566.AudioCache.action.START", null, this, AudioCacheService.class));
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is registered only when its field is null; onStop unregisters it and nulls the
    // field, so each start registers it exactly once.
    if (cacheReceiver == null) {
      IntentFilter ifi = new IntentFilter("com.mivorio.dev546104.app988566.AudioCache.broadcast.STATUS_CHANGE");
      ifi.addCategory(Intent.CATEGORY_DEFAULT);

      cacheReceiver = new AudioCacheServiceReceiver();
      broadcastManager.registerReceiver(cacheReceiver, ifi);
    }

    // Receiver to inform us that playback has changed
    if (audioReceiver == null) {
      IntentFilter ifi = new IntentFilter("com.mivorio.dev546104.app988566.broadcast.STATE_CHANGED");
      ifi.addAction("com.mivorio.dev546104.app988566.broadcast.NOW_PLAYING_TEXT_CHANGED");
      ifi.addAction("com.mivorio.dev546104.app988566.broadcast.POSITION_CHANGED");
      ifi.addAction("com.mivorio.dev546104.app988566.broadcast.TRACK_CHANGED");
      ifi.addAction("com.mivorio.dev546104.app988566.broadcast.ERROR");
      ifi.addCategory(Intent.CATEGORY_DEFAULT);

      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, ifi);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter ifi = new IntentFilter("com.mivorio.dev546104.app988566.SetRingtoneService.RINGTONE_SET");
      ifi.addAction("com.mivorio.dev546104.app988566.SetRingtoneService.ERROR");
      ifi.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, ifi);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter ifi = new IntentFilter("com.mivorio.dev546104.app988566.Audio546812.PlaylistManager.broadcast.PLAYLIST_LOADED");
      ifi.addAction("com.mivorio.dev546104.app988566.Audio546812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      ifi.addAction("com.mivorio.dev546104.app988566.Audio546812.PlaylistManager.broadcast.PLAYLIST_SAVED");
      ifi.addAction("com.mivorio.dev546104.app988566.Audio546812.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      ifi.addAction("com.mivorio.dev546104.app988566.Audio546812.PlaylistManager.broadcast.ERROR");
      ifi.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, ifi);
      }
    }

    // Draws the controls from whatever service reference remains. The connection callback calls
    // this again once the service is bound.
    updateSeekAndControls();
  }

  @Override
  public void onStop() {
    super.onStop();

    // An expandable playlist is saved on stop unless the manager is already saving it.
    if (playlistExpandable) {

      if (!Audio546812_PlaylistManager.isSaving(this)) {
        savePlaylist();
      }
    }

    // The sync task is cancelled before the services are unbound, since it reads both service
    // fields.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (serviceBound || serviceBindPending) {
      unbindService(playbackConnection);

      serviceBound = false;
      serviceBindPending = false;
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

    // Clearing the view fields makes the next use look them up again. The progress runnable checks
    // seekBar and stops rescheduling itself once it is null.
    titleView = null;
    seekBar = null;

    hideRefreshAction();
  }

  @Override
  protected void onToolbarSwatchReady(int primaryDark, int primaryColor) {

    // -1 means the swatch had no dark color; the controls background is then left as it is.
    if (primaryDark != -1) {
      toolbarColor = primaryDark;
      LinearLayout music = (LinearLayout) findViewById(R.id.music_controls);
      if (music != null) {
        music.setBackgroundColor(toolbarColor);
      }
    }

    applyToolbarTheme(primaryColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions, such as a row with no adapter position, are ignored.
    if (position < 0) {
      return;
    }

    playTrack(position);
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio546812_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return activityHelper.hasTheme(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Holds the shuffle and repeat modes in a named file shared by instances of this activity. The
   * scroll position uses the activity's own preferences from getPreferences instead.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev546104.app988566.AudioActivity", Context.MODE_PRIVATE);
  }

  private static final String PLAYLIST_FILENAME = "Audio546812_playlist.json";
  private static final String STORAGE_KEY = "Audio546812/playlist_1";
  /**
   * Cache file the cache service is told to use; the file named next is queued to be merged into
   * it and then deleted when the cache service connects.
   */
  private static final String CACHE_FILENAME = "audio_cache.dat";
  private static final String Audio546812_CACHE_FILENAME = "Audio546812_cache.dat";
  private static final String STATE_PLAYLIST_MODE = "PLAYLIST_MODE";
  private static final String STATE_REPEAT_MODE = "REPEAT_MODE";
  private static final String STATE_LISTINDEX = "listIndex";
  private static final String STATE_PLAYBACK_STATE = "playerState";
  private static final String STATE_CURRENTTRACK = "currentTrack";

  // Context menu item id meaning "no track"
  private static final int MENU_CANCEL = -1;

  // Context menu group ids
  private static final int ACTION_SET_RINGTONE = 1;
  /**
   * Group ids must stay distinct, because onContextItemSelected tells the actions apart by group
   * id alone.
   */
  private static final int ACTION_SET_NOTIFICATION = 2;
  private static final int ACTION_SET_ALARM = 3;
  private static final int ACTION_SHARE = 4;
  private static final int ACTION_ASSET_INFO = 6;
  private static final int ACTION_QUEUE_DOWNLOAD_THEN_PLAY = 11;
  private static final int ACTION_QUEUE_DOWNLOAD = 12;
  private static final int ACTION_CANCEL_DOWNLOAD = 13;
  private static final int ACTION_PLAY_FROM_CACHE = 14;
  private static final int ACTION_CONTEXT_MENU = 15;
  private static final int ACTION_PLAY_PAUSE = 16;
  private static final int ACTION_STOP = 17;
  private static final int ACTION_RESTART_TRACK = 18;
  private static final int ACTION_DELETE_FILE = 19;

  /**
   * The sound type values double as permission request codes and as pendingRequestType.
   * REQUEST_WRITE_SETTINGS is the activity request code for the system settings screen.
   */
  private static final int REQUEST_RINGTONE_TYPE = 1;
  private static final int REQUEST_NOTIFICATION_TYPE = 2;
  private static final int REQUEST_ALARM_TYPE = 3;
  private static final int REQUEST_WRITE_SETTINGS = 50;

  /**
   * Second step of setting a sound, run once settings may be written. If storage permission is
   * missing, it either explains first in a confirm dialog or asks at once, then returns and leaves
   * the pending pair for onRequestPermissionsResult. If permission is already held, the ringtone
   * service is started right away and the pending pair is cleared. A type that is none of the
   * three starts nothing.
   */
  private void requestStorageAndApply(int type, int index) {
    pendingRequestType = type;
    pendingTrackIndex = index;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // The request code is read from pendingRequestType when the dialog is clicked,
                    // so it must still hold the type set at the top of this method.
                    ActivityCompat.requestPermissions(Audio546812.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestType);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
              }
            });
        return;
      } else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            type);
        return;
      }
    } else {
      switch (type) {
        case REQUEST_RINGTONE_TYPE:
          startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
          break;
        case REQUEST_NOTIFICATION_TYPE:
          startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case REQUEST_ALARM_TYPE:
          startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
          break;
      }
    }
    pendingRequestType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Sets the control colors. -1 takes the contrast color of the toolbar theme; any other value is
   * used as the icon color directly. The toggle indicators get a second color from
   * getInactiveColor of the toolbar theme. Buttons and time texts get iconColor, and the shuffle
   * and repeat indicators start with the inactive color until their update methods change them.
   */
  private void applyToolbarTheme(int controlColor) {

    if (controlColor == -1) {
      int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (theme != 0) {
        // Without a toolbar theme attribute (0), iconColor keeps its previous value.
        iconColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeFromRes(this, theme));
      }
    } else {
      iconColor = controlColor;
    }

    activeIconColor = iconColor;
    int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    if (theme != 0) {
      activeIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeFromRes(this, theme), iconColor);
    }

    ImageView image = (ImageView) findViewById(R.id.play);
    if (image != null) {
      image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    image = (ImageView) findViewById(R.id.pause);
    if (image != null) {
      image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(iconColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(iconColor);
    }
    image = (ImageView) findViewById(R.id.prev);
    if (image != null) {
      image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    image = (ImageView) findViewById(R.id.next);
    if (image != null) {
      image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    image = (ImageView) findViewById(R.id.indicator_shuffle);
    if (image != null) {
      image.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }
    image = (ImageView) findViewById(R.id.indicator_repeat);
    if (image != null) {
      image.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(iconColor);
    }
  }

  /**
   * Asks the playlist manager to load the saved playlist file, passing the allowed age in
   * milliseconds. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylistIfStale(long loadIfOlderThan) {
    Intent intent = new Intent("com.mivorio.dev546104.app988566.Audio546812.PlaylistManager.action.LOAD", null, this,
        Audio546812_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev546104.app988566.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.mivorio.dev546104.app988566.PlaylistManager.extra.MAX_AGE_MILLISECS", loadIfOlderThan);
    startService(intent);
  }

  /**
   * First step of setting a sound when settings are not yet writable. The pending pair is stored,
   * and on OK the system write-settings screen for this package opens for a result. Cancel, back
   * or dismissing the dialog clears the pair.
   */
  private void requestWriteSettingsAndApply(int type, int index) {
    pendingRequestType = type;
    pendingTrackIndex = index;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.mivorio.dev546104.app988566"));
                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestType = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestType = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  /**
   * Clears the pending state first, so the spinner's cancel listener will do nothing. On the main
   * thread it then removes the spinner, fills the info fields and shows dialog 2. With metadata,
   * the title gets the stream name after a blank line, and the stream block lists online status,
   * listeners, peak, maximum and bitrate. Artist, album and year are blanked for this path.
   */
  void showTrackInfo(final AudioItem item, final StreamMetadata result) {
    pendingTask = null;
    pendingItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);

          String shoutcast = "";
          String title = "";
          // The empty metadata object is compared by reference, so only the instance from
          // StreamMetadata.empty() counts as no data.
          if (result != null && result != StreamMetadata.empty()) {
            String newLine = System.getProperty("line.separator");
            if (result.getName().length() > 0) {
              title = item.title + newLine + newLine + result.getName();
            }
            else {
              title = item.title;
            }
            StringBuilder sb = new StringBuilder();
            sb.append(getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newLine);
            sb.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(newLine);
            sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(newLine);
            sb.append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(newLine);
            sb.append(getString(R.string.metadata_bitrate, result.bitrate));
            shoutcast = sb.toString();
          }
          else {
            title = item.title;
          }
          infoTitle = title;
          infoShoutcast = shoutcast;
          infoArtist = "";
          infoAlbum = "";
          infoYear = "";
          infoDescription = item.description;
          infoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewUrl(item.path);
        }
      });
    }
  }

  /**
   * Tints the shuffle button with iconColor when shuffling and the inactive color otherwise. The
   * drawable is reset for the non-shuffling cases only.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
    ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (indicator != null) {
      switch (shuffle) {
        case SEQUENTIAL:
          indicator.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          indicator.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies the mode to the local playlist and reshuffles it. The service's playlist gets the same
   * mode, and it is reshuffled only when there is no local list or it does not match the local
   * one, so a matching list is not shuffled a second time here. The mode is saved with commit,
   * which writes synchronously, and the toast appears only for a non-empty message.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist linkedPlaylist = null;
    if (audioService != null) {
      linkedPlaylist = audioService.getPlaylist();
    }
    if (linkedPlaylist != null) {
      linkedPlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE &&
          (playlist != null? !linkedPlaylist.matches(playlist) : true)) {
        linkedPlaylist.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(STATE_PLAYLIST_MODE, mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * ONE_TRACK shows the repeat-one icon with iconColor. ALL_TRACKS shows the plain repeat icon
   * with iconColor, and OFF shows it with the inactive color.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
    ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      switch (repeat) {
        case OFF:
          indicator.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          indicator.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_repeat_one_black_24dp));
          indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          indicator.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_repeat_black_24dp));
          // The second setColorFilter call replaces this filter, so ALL_TRACKS ends up tinted with
          // iconColor.
          indicator.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
          indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          indicator.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies the repeat mode to the service first, then to the local playlist. It then updates the
   * indicator and saves the mode name so that getRepeatMode returns it from now on.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(STATE_REPEAT_MODE, mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * The same listener serves both buttons and tells them apart by the which argument; the cancel
   * listener covers back and outside taps.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancel) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
        .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancel).create().show();
  }

  private void updatePlayPauseButtons(boolean playing) {
    // The pause button shows only when the caller reports playing and the service is on this
    // activity's list. Exactly one of the two buttons is visible after this call.
    boolean isPlaying = playing && isPlayingCurrentPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Last URL whose metadata fetch failed. It is written from the task's failure callback and saved
   * in the instance state. volatile makes that write visible to later reads.
   */
  volatile String lastFailedUrl;

  private boolean isNewUrl(String url) {
    return url != null && !url.equals(lastFailedUrl);
  }

  /**
   * One Toast is reused, so fast repeated mode taps replace its text rather than queueing new
   * toasts.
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

  private void setTotalTimeText(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
   * and a phone radio for the ringtone type. Each failure shows a toast naming the sound type.
   * Only then is the item, the playlist folder and the RingtoneManager type sent to the ringtone
   * service.
   */
  private void startSetRingtoneService(int index, int type) {
    if (!isExternalStorageMounted()) {
      Toast.makeText(
          this,
          getString(R.string.unable_to_set_no_external_storage,
              getSetAsLabel(type)), Toast.LENGTH_LONG).show();
      return;
    }

    Playlist current = playlist;
    if (current != null) {
      AudioItem audioItem = (current.isValidIndex(index) ? current
          .getItem(index) : null);
      if (audioItem != null) {
        if (audioItem.streamType.isLive()) {
          Toast.makeText(
              this,
              getString(R.string.unable_to_set_live_stream,
                  getSetAsLabel(type)), Toast.LENGTH_LONG).show();
          return;
        }
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
              Toast.LENGTH_LONG).show();
        } else {
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev546104.app988566.SetRingtoneService.AUDIO_ITEM", audioItem);
          intent.putExtra("com.mivorio.dev546104.app988566.SetRingtoneService.AUDIO_FOLDER", current.folder);
          intent.putExtra("com.mivorio.dev546104.app988566.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
        }
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item,
            Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  private void setCurrentTimeText(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  /**
   * Moves the local cursor to the position and takes the item from the adapter. Both an adapter
   * item and a bound service are needed to play. The PLAY intent carries only the track index,
   * after the service has been given this playlist.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    AudioItem audioItem = null;
    RecyclerView.Adapter adapter =
        recyclerView.getAdapter();
    if (adapter != null) {
      audioItem = ((AudioListAdapter) adapter)
          .getItem(position);
    }

    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoStart(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this,
          audioService.getClass());
      intent.putExtra("com.mivorio.dev546104.app988566.extra.TRACK_INDEX", position);
      startService(intent);

      // titleView is cleared so the next title update looks the view up again.
      titleView = null;
      // If the service is not bound yet, the play intent is also used to bind. The connection
      // callback then redraws the controls; otherwise they are redrawn here.
      if (!serviceBound) {
        serviceBindPending = true;
        bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateSeekAndControls();
      }
    }
  }

  /**
   * Gives the label for a RingtoneManager type. Any other type throws IllegalArgumentException;
   * callers in this class pass only these three.
   */
  private String getSetAsLabel(int type) {
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
    }
    throw new IllegalArgumentException("Invalid type: " + type);
  }

  private void setTrackTitle(String title) {
    // statusText is written even when the view is missing, so the text can be restored after
    // recreation and compared against the placeholder.
    this.statusText = title;

    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  /**
   * Expansion starts from an empty playlist with the same folder, modes and id as a built one,
   * registered as the manager's current playlist. The EXPAND intent names the resource arrays and
   * asks for a save afterwards. The result arrives as a PLAYLIST_EXPANDED broadcast, and the
   * refresh progress shows until then.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev546104.app988566.Audio546812.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio546812_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.folder = STORAGE_KEY;
    builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.id = this.getClass().getName();
    Playlist newPlaylist = builder.build();
    Audio546812_PlaylistManager.setCurrentPlaylist(newPlaylist);
    intent.putExtra("com.mivorio.dev546104.app988566.PlaylistManager.extra.FILES_RES_ID", R.array.Audio546812_track_files);
    intent.putExtra("com.mivorio.dev546104.app988566.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio546812_track_titles);
    intent.putExtra("com.mivorio.dev546104.app988566.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio546812_track_descriptions);
    intent.putExtra("com.mivorio.dev546104.app988566.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio546812_track_types);
    intent.putExtra("com.mivorio.dev546104.app988566.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.mivorio.dev546104.app988566.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    showRefreshAction();
  }

  /**
   * Brings the playlist's cache entries in line once both the playlist and the cache service are
   * here, unless a sync is still running.
   */
  private void startCacheSync() {
    // A task that is PENDING or RUNNING is left alone; only a missing or FINISHED task is
    // replaced.
    if (playlist != null && cacheService != null
        && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
      cacheSyncTask = new CacheSyncTask(this);
      cacheSyncTask.execute();
    }
  }

  /**
   * Creates the adapter the first time and otherwise swaps in the current playlist, then restores
   * the saved scroll. With a service bound, a requested autoplay track plays when the service is
   * preparing, or paused on a different list. The request is consumed either way. With no request,
   * track 0 plays under the same conditions only while a load is pending.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }

    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if (adapter == null) {
      recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio546812));
    }
    else {
      adapter = recyclerView.getAdapter();
      if (adapter != null) {
        ((AudioListAdapter) adapter).updatePlaylist(playlist);
      }
    }

    restoreScrollPosition();

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean isSameList = playlist.matches(audioService.getPlaylist());
        if (audioService.isPreparing() || (audioService.isPaused() && !isSameList)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else {
        if (!playlistLoadPending) {
          return;
        }
        boolean isSameList = playlist.matches(audioService.getPlaylist());
        if (audioService.isPreparing() || (audioService.isPaused() && !isSameList)) {
          playTrack(0);
        }
      }
      playlistLoadPending = false;
    }
  }

  /**
   * The saved preference comes first. getSavedRepeatMode falls back to OFF for a missing key, so
   * the playlist and service fallbacks are reached only if getPrefs returns null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeat = getSavedRepeatMode();
    if (repeat == null) {
      if (playlist != null) {
        repeat = playlist.repeatMode;
      }
      else if (audioService != null) {
        repeat = audioService.getRepeatMode();
      }
      else {
        repeat = Playlist.RepeatMode.OFF;
      }
    }
    return repeat;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffle = getSavedShuffleMode();
    if (shuffle == null) {
      if (playlist != null) {
        shuffle = playlist.shuffleMode;
      }
      else if (audioService != null) {
        shuffle = audioService.getShuffleMode();
      }
      else {
        shuffle = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffle;
  }

  private Playlist.RepeatMode getSavedRepeatMode() {
    Playlist.RepeatMode repeat = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String name = prefs.getString(STATE_REPEAT_MODE,
          Playlist.RepeatMode.OFF.name());
      // Enum.valueOf throws IllegalArgumentException if the stored name is not one of the
      // constants.
      repeat = Playlist.RepeatMode.valueOf(name);
    }
    return repeat;
  }

  private Playlist.ShuffleMode getSavedShuffleMode() {
    Playlist.ShuffleMode shuffle = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String name = prefs.getString(STATE_PLAYLIST_MODE,
          Playlist.ShuffleMode.SEQUENTIAL.name());
      // Same rule as the repeat mode: a missing key gives SEQUENTIAL, and an unknown stored name
      // throws.
      shuffle = Playlist.ShuffleMode.valueOf(name);
    }
    return shuffle;
  }

  private void restoreScrollPosition() {
    // Read from the activity's own preferences, where saveScrollPosition wrote it. It defaults to
    // the top row.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int itemIndex = prefs.getInt(STATE_LISTINDEX, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(itemIndex);
      }
    }
  }

  private void saveScrollPosition() {
    if (layoutManager != null) {
      int first = layoutManager.findFirstCompletelyVisibleItemPosition();
      // NO_POSITION, for example an empty list or no row fully visible, is stored as 0.
      if (first == RecyclerView.NO_POSITION) {
        first = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt(STATE_LISTINDEX, first);
          if (playlist != null) {
            // The playback state name and current index are stored next to the scroll position
            // whenever a playlist exists.
            editor.putString(STATE_PLAYBACK_STATE, playlist.playbackState
                .name());
            editor.putInt(STATE_CURRENTTRACK, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }

  }

  /**
   * True only with both a service and a playlist, when the playlist matches the service's list.
   * Buttons, seek handling and the broadcast receiver all depend on this check.
   */
  private boolean isPlayingCurrentPlaylist() {
    return (audioService != null && playlist != null)
        && playlist.matches(audioService.getPlaylist());
  }

  private boolean canWriteSettings() {
    boolean canWrite = true;
    // Before Android M there is no write-settings permission, so writing counts as allowed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      canWrite = Settings.System.canWrite(this);

    return canWrite;
  }

  private boolean hasTelephony() {
    boolean hasTelephony = true;

    TelephonyManager tm = (TelephonyManager) getSystemService(
        Context.TELEPHONY_SERVICE);
    // With no TelephonyManager the device is treated as having a phone; only PHONE_TYPE_NONE
    // counts as no phone.
    if (tm != null) {
      hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    return hasTelephony;
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  private void showRefreshAction() {
    boolean waiting = true;
    // If the menu item does not exist yet, startProgressWhenReady stays true so
    // onCreateOptionsMenu shows the progress view later.
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
      waiting = false;
    }
    startProgressWhenReady = waiting;
  }

  private void hideRefreshAction() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
    }
    // Clearing the flag keeps a menu created later from showing progress again.
    startProgressWhenReady = false;
  }

  /**
   * Redraws the whole control bar. When the service is on this list, the seek bar uses the
   * service's duration and position, with -1 shown as 0:00, and polls once a second while playing.
   * When the service is on another list or missing, everything is reset to the no_track state and
   * the rows are redrawn.
   */
  private void updateSeekAndControls() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());

          // The service title replaces the shown one only if no view was cached, there is no text,
          // or the no_track placeholder is showing. This keeps a newer now-playing text from a
          // broadcast.
          if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getCurrentTitle());
          }

          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTimeText(TimeFormatter.format(duration));
          } else {
            setTotalTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            // Starts the once-a-second poll; progressRunnable keeps rescheduling itself while the
            // service plays.
            seekBar.postDelayed(progressRunnable, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress,
                                        boolean fromUser) {
            // Only user drags seek, and only while the service is on this list. The time text
            // follows the thumb either way.
            if (fromUser && audioService != null) {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {

          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {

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
        stopBlink();

        RecyclerView.Adapter adapter =
            recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
  /**
   * Polls the service position every 1000 ms and reschedules itself only while the service plays.
   * Pausing, a missing service or seekBar cleared in onStop stops the chain.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      AudioService service = audioService;
      if (service != null && seekBar != null) {
        int position = service.getPosition();
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        } else {
          // A position of -1 is passed to the seek bar unchanged here, while the time text shows
          // 0:00.
          seekBar.setProgress(position);
          setCurrentTimeText("0:00");
        }
        if (service.isPlaying()) {
          seekBar.postDelayed(progressRunnable, 1000);
        }
      }
    }
  };

  /**
   * Stores the playlist in the manager's static slot and asks for a save to the playlist file. The
   * manager reports back with PLAYLIST_SAVED, which the receiver ignores.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev546104.app988566.Audio546812.PlaylistManager.action.SAVE", null, this,
        Audio546812_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev546104.app988566.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Audio546812_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  // Hands the loaded playlist to the service, keeping the track the service is on
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.ensureLoaded();
        // When the service's list is not the activity's old playlist by matchesObject, it must at
        // least match the new list, or the service keeps its own list and nothing is handed over.
        // The current index is then checked against the service's current item. If it is -1 or
        // points at a different item, the item is looked up in the new list by identity and then
        // by path.
        if (!servicePlaylist.matchesObject(playlist)) {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // For example, if the service is on "b.mp3" and its index 3 no longer points at that
          // item, indexOf or indexOfPath finds "b.mp3" at, say, 5 in the new list, and 5 becomes
          // current.
          if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              index = newPlaylist.indexOf(item);
              if (index == -1) {
                index = newPlaylist.indexOfPath(item.path);
              }
            } else {
              index = -1;
            }
          }

          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The service's playback state is copied onto the new list whenever the service had a
        // list, so the rows show the right play state.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Stops the blinking and leaves the time text visible, so a stop during the invisible phase does
   * not hide it.
   */
  private void stopBlink() {
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Each tick flips the current time text between visible and invisible, which marks a paused
   * track. The tick timing is set inside BlinkController.
   */
  private BlinkController blinker = new BlinkController(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(
            (blinkVisible ? View.VISIBLE : View.INVISIBLE));
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * On connect, the service is taken from the binder's reference and the controls are redrawn; a
   * paused service on this list starts the blink. An empty service list gets this playlist. A
   * matching one replaces the local playlist, so both share one instance, and the rows and cache
   * sync use it. Any pending autoplay or load start then plays its track.
   */
  private ServiceConnection playbackConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceRef.get();

      serviceBound = true;

      updateSeekAndControls();

      if (audioService != null && isPlayingCurrentPlaylist()
          && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (blinker != null) {
          blinker.start();
        }
      }

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
        }
        else if (playlist.matches(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
          startCacheSync();

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            ((AudioListAdapter)adapter).updatePlaylist(servicePlaylist);
          }
        }

        // An autoplay request wins over a pending load. Both clear playlistLoadPending so that
        // refreshList does not start a second track.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          playlistLoadPending = false;
        }
        else if (playlistLoadPending) {
          playTrack(0);
          playlistLoadPending = false;
        }

      }

      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }
    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared. audioService keeps the old reference until onDestroy.
      serviceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      // The cache file is selected before the merge is queued and before the sync starts, so both
      // work on the selected cache.
      cacheService = (AudioCacheService) binder.serviceRef.get();
      cacheBound = true;

      cacheService.selectCache(CACHE_FILENAME);
      cacheService.queueMergeAndDelete(Audio546812_CACHE_FILENAME);
      startCacheSync();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheLink = null;
    }
  };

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
   * Handles the playlist manager's results. A loaded or expanded list replaces the local playlist,
   * keeps the saved modes, is handed to the service and redrawn, and starts a cache sync.
   * NOT_LOADED triggers an expansion. An ERROR with ERROR_EXPANDING status hides the refresh
   * progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev546104.app988566.Audio546812.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

        // Computed before the playlist field is replaced. It is true when the service has no list
        // or its list matches the old local list, and only then is the new list assigned to the
        // service below.
        boolean isSameList = audioService != null &&
            (audioService.getPlaylist() == null ||
                audioService.getPlaylist().matches(playlist));

        Playlist.RepeatMode repeat = getRepeatMode();
        Playlist.ShuffleMode shuffle = getShuffleMode();
        Playlist playlistFromService = Audio546812_PlaylistManager.getCurrentPlaylist();

        if (playlistFromService != null) {
          playlist = playlistFromService;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          syncServicePlaylist(playlist);

          refreshList();
          startCacheSync();

          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          // A freshly loaded list is saved again right away; the expanded branch skips this
          // because its EXPAND request already asked for a save.
          savePlaylist();

          if (isSameList) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          updateSeekAndControls();

          if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) {
              blinker.start();
            }
          }
        }
      }
      else if ("com.mivorio.dev546104.app988566.Audio546812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      }
      else if ("com.mivorio.dev546104.app988566.Audio546812.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

        boolean isSameList = audioService != null &&
            (audioService.getPlaylist() == null ||
                audioService.getPlaylist().matches(playlist));

        Playlist.RepeatMode repeat = getRepeatMode();
        Playlist.ShuffleMode shuffle = getShuffleMode();
        Playlist playlistFromService = Audio546812_PlaylistManager.getCurrentPlaylist();

        if (playlistFromService != null) {
          playlist = playlistFromService;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          syncServicePlaylist(playlist);

          refreshList();
          startCacheSync();

          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (isSameList) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        hideRefreshAction();
      }
      else if ("com.mivorio.dev546104.app988566.Audio546812.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

      }
      else if ("com.mivorio.dev546104.app988566.Audio546812.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.mivorio.dev546104.app988566.PlaylistManager.extra.STATUS");
        if (status != null) {
          // PlaylistStatus.valueOf throws IllegalArgumentException for a status string that is not
          // one of its constants.
          switch (PlaylistStatus.valueOf(status)) {
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
          }
        }

      }

    }
  }

  /**
   * Reacts to playback broadcasts only while the service is on this activity's list, so events for
   * other lists do not change this screen. State changes update the buttons, seek bar, blink and
   * title, and then redraw the rows.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isPlayingCurrentPlaylist()) {
        return;
      }

      if ("com.mivorio.dev546104.app988566.broadcast.STATE_CHANGED".equals(action)) {

        String state = intent.getStringExtra("com.mivorio.dev546104.app988566.extra.STATE");
        intent.getIntExtra("com.mivorio.dev546104.app988566.extra.PLAYER_TYPE", 0);
        // The STATE extra must hold a PlaybackState name; valueOf throws for a missing or unknown
        // value.
        AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
        switch (playerState) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getCurrentTitle());
            }
            updatePlayPauseButtons(true);
            stopBlink();

            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");

            updatePlayPauseButtons(false);
            stopBlink();
            // On stop, a real title is cleared to empty; the no_track placeholder is left as it
            // is.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            updateSeekAndControls();

            updatePlayPauseButtons(true);
            stopBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            if (blinker != null) {
              blinker.start();
            }
            break;
        }

        RecyclerView.Adapter adapter =
            recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev546104.app988566.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {

          int pos = intent.getIntExtra("com.mivorio.dev546104.app988566.extra.SEEK_POSITION", 0);
          seekBar.setProgress(pos);
          setCurrentTimeText(TimeFormatter.format(pos));
        }
      } else if ("com.mivorio.dev546104.app988566.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String message = intent.getStringExtra("com.mivorio.dev546104.app988566.extra.NOW_PLAYING_TEXT");
        // An empty now-playing text shows the placeholder. A real text is blanked while the
        // service is stopped and a real title is showing.
        if (message == null || message.length() == 0) {
          message = getString(R.string.no_track);
        } else {
          if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null &&
              !statusText.equals(getString(R.string.no_track))) {
            message = "";
          }
        }
        setTrackTitle(message);
      } else if ("com.mivorio.dev546104.app988566.broadcast.TRACK_CHANGED".equals(action)) {

      } else if ("com.mivorio.dev546104.app988566.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.mivorio.dev546104.app988566.extra.ERROR_MESSAGE");
        // A missing error message leaves the title unchanged.
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  /**
   * Registered in onStart for the cache service's STATUS_CHANGE broadcast and unregistered in
   * onStop.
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

}
