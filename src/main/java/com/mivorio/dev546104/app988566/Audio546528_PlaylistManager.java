/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * through local broadcasts and a status value saved in shared preferences. onHandleIntent
 * dispatches by action: LOAD reads a file through Playlist.PlaylistStore and keeps the result in
 * the static currentPlaylist. EXPAND builds a new playlist from currentPlaylist plus four
 * string-array resources and can then save it, while SAVE writes currentPlaylist to a file. CANCEL
 * is handled in onStartCommand, on the main thread, so it can flag the volatile cancelled field
 * and the running tasks while a worker job is still in progress. EXPAND and SAVE need
 * currentPlaylist to be set first, by a load or by setCurrentPlaylist.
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

public class Audio546528_PlaylistManager extends IntentService {

	/**
	 * PREFIX namespaces the actions and broadcasts, and with its trailing dot removed it also
	 * names the shared preferences file used by saveStatus and readStatus.
	 */
	private static final String PREFIX                       = "com.mivorio.dev546104.app988566.Audio546528.PlaylistManager.";
	private static final String EXTRA_PREFIX                 = "com.mivorio.dev546104.app988566.PlaylistManager.";

	private static final String ACTION_EXPAND                = PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL                = PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD                  = PREFIX + "action.LOAD";
	private static final String ACTION_SAVE                  = PREFIX + "action.SAVE";

	// Broadcast actions
	private static final String BROADCAST_LOAD_EXPANDED      = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_LOAD_SUCCESSFUL    = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_LOAD_UNSUCCESSFUL  = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_SAVE_SUCCESSFUL    = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR              = PREFIX + "broadcast.ERROR";

	private static final String EXTRA_PLAYLIST_ID            = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME               = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID           = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID          = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID    = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID     = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MS             = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS                 = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING   = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	public Audio546528_PlaylistManager() {
		super("Audio546528_PlaylistManager");
	}

	/**
	 * Static, so it stays available to later EXPAND and SAVE intents even after this service
	 * instance is destroyed and a new one is created.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistStore fileTask;
	private volatile Playlist.PlaylistBuilder expandTask;
	private volatile boolean cancelled;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Builds an intent that asks this service to load the given playlist file,
	 * accepting it regardless of its age.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio546528_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero makes loadPlaylist accept the file no matter how old it is.
		intent.putExtra(EXTRA_MAX_AGE_MS, 0L);
		return intent;
	}

	/**
	 * Loads a {@linkplain Playlist} from storage, using the supplied 'filename' parameter
	 * to locate the file in storage.
	 * <p>
	 * 'maxAgeMillis' is the number of millisecs since the playlist was last modified or
	 * created that will still be accepted; zero or less accepts any age.
	 *
	 * @param filename The file to load
	 * @param maxAgeMillis The longest time since last modification that will be accepted
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist playlist = null;
		fileTask = new Playlist.PlaylistStore();
		if (fileTask != null) {
			try {
				// The current time is taken before loading, so the age is measured from when the
				// load started.
				final long nowMillis = System.currentTimeMillis();
				fileTask.load(this, filename);
				if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
					// Example: a file saved one hour ago with maxAgeMillis 86,400,000 (24 h) is
					// accepted. A timestamp in the future gives a negative age, which is rejected
					// as STALE unless maxAgeMillis is zero or less.
					final long playlistAgeMillis = nowMillis - fileTask.timestamp;
					if (maxAgeMillis <= 0 || (playlistAgeMillis >= 0 && playlistAgeMillis <= maxAgeMillis)) {
						playlist = fileTask.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.playlistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (fileTask.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException exFile) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException exIO) {
				exIO.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFIX.substring(0, PREFIX.lastIndexOf('.')), Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			final String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// The stored value is always written by saveStatus as an enum name, so it is parsed
			// back with valueOf.
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	public static String getActionPrefix() { return PREFIX; }

	static void setCurrentPlaylist(final Playlist playlist) { currentPlaylist = playlist; }

	private void savePlaylist(final Playlist playlist, final String filename) {
		// With no playlist or no filename, nothing is written and the error broadcast carries
		// ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		} else {
			try {
				setStatus(PlaylistStatus.SAVING);
				fileTask = new Playlist.PlaylistStore(playlist);
				if (fileTask != null) {
					fileTask.save(this, filename);
					// SAVED is reached only if save returns without throwing.
					setStatus(PlaylistStatus.SAVED);
					sendPlaylistSaved(filename);
				}
			} catch (final IOException exIO) {
				exIO.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendError(filename, null);
			}
		}
	}

	/**
	 * Sets and persists the status of this instance, so that callers can check it
	 * without listening to the broadcast messages sent by Audio546528_PlaylistManager.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		// Each change is committed synchronously, so the static readers such as isBusyLoading see
		// the new value as soon as this returns.
		saveStatus("STATUS", newStatus);
	}

	private void sendPlaylistSaved(final String filename) {
		final Intent broadcastMessage = new Intent();

		broadcastMessage.setAction(BROADCAST_SAVE_SUCCESSFUL);
		broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastMessage.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastMessage);
	}

	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences preferences = getSharedPreferences(PREFIX.substring(0, PREFIX.lastIndexOf('.')), Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error message, using the saved status as the status value for the broadcast message.
	 */
	private void sendError(final String filename, final String playlistId) {
		final Intent broadcastMessage = new Intent();

		broadcastMessage.setAction(BROADCAST_ERROR);
		broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries the status field, so callers must call setStatus before sendError.
		broadcastMessage.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastMessage.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastMessage.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcastMessage);
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }


	static boolean isExpanding(final ContextWrapper contextWrapper) { return readStatus(contextWrapper) == PlaylistStatus.EXPANDING; }

	/**
	 * EXPANDING counts as busy for both loading and saving, because an expansion may end with a
	 * save.
	 */
	static boolean isBusyLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a pending or running load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (fileTask != null) {
				if (fileTask.isPending() || fileTask.isRunning()) {
					fileTask.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
				}
			}
		}

		if (expandTask != null) {
			if (expandTask.isPending() || expandTask.isRunning()) {
				expandTask.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Process an intent passed into this service.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				Playlist playlist;
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is missing, the default age limit is 24 hours; createLoadIntent
				// passes 0 instead.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked after the load and replaces whatever status
					// loadPlaylist recorded with CANCELLED_LOADING.
					if (cancelled ||
							(fileTask != null && fileTask.isCancelled()) ||
							(expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
					} else {
						// A null result without cancellation broadcasts the reason loadPlaylist
						// recorded, such as STALE, NOT_FOUND or ERROR_LOADING.
						if (playlist == null) {
							final Intent broadcastMessage = new Intent();

							broadcastMessage.setAction(BROADCAST_LOAD_UNSUCCESSFUL);
							broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastMessage.putExtra(EXTRA_STATUS, status.name());
							broadcastMessage.putExtra(EXTRA_FILENAME, filename);

							broadcastManager.sendBroadcast(broadcastMessage);
						} else {
							if (playlist != null) {
								final Intent broadcastMessage = new Intent();

								broadcastMessage.setAction(BROADCAST_LOAD_SUCCESSFUL);
								broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);

								// currentPlaylist is updated before the broadcast, so receivers
								// that call getCurrentPlaylist get the new playlist.
								currentPlaylist = playlist;

								broadcastMessage.putExtra(EXTRA_FILENAME, filename);
								broadcastMessage.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								broadcastManager.sendBroadcast(broadcastMessage);
							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				} else {
					final String playlistId = playlist.id;

					// Any resource id that is missing from the intent defaults to 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save happens only when the extra requests it and the filename is not
					// empty. A null filename still passes this check, and savePlaylist then
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist builtPlaylist = null;
					// Once a CANCEL has arrived, cancelled stays true for the rest of this
					// instance's life, so each later expansion on it is refused.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The builder takes the current playlist's id and folder and copies
							// its title, items, description and expansion mode. It then adds
							// tracks from the four parallel resource arrays.
							expandTask = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
							if (expandTask != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								final Playlist.PlaylistBuilder builder = expandTask;
								builder.title = playlist.title;
								builder.items = playlist.items;
								builder.description = playlist.description;
								builder.expansionMode = playlist.expansionMode;
								builtPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A CANCEL that arrives during the build marks expandTask as cancelled. That
					// is reported as CANCELLED_EXPANDING even if build returned a playlist.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
					} else {
						if (builtPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told about the expanded playlist before the
							// broadcast goes out and before currentPlaylist is replaced.
							AudioService.playlistExpanded(builtPlaylist);
							if (builtPlaylist != null) {
								final Intent broadcastMessage = new Intent();

								broadcastMessage.setAction(BROADCAST_LOAD_EXPANDED);
								broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);

								currentPlaylist = builtPlaylist;

								broadcastMessage.putExtra(EXTRA_PLAYLIST_ID, builtPlaylist.id);

								broadcastManager.sendBroadcast(broadcastMessage);
							}
							if (saveAfterExpanding) {
								savePlaylist(builtPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendError(null, playlistId);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here and again inside savePlaylist, so any busy check already sees
				// SAVING before the playlist and filename are checked.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here; cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancellation is handled here because IntentService runs intents one at a time on a
			// single worker thread; in onHandleIntent, a CANCEL would wait until the running job
			// finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileTask != null) {
					fileTask.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				// stopSelf asks the system to stop the service, and onDestroy then repeats the
				// cancellation for any task that is still pending or running.
				stopSelf();
			}
		}
		// The CANCEL intent is still passed to super, so it is queued and later reaches
		// onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}


}
