/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts and a status value. onHandleIntent picks a
 * branch by action string and calls loadPlaylist, builds an expanded playlist, or calls
 * savePlaylist. Every status change goes through setStatus, which also writes it to
 * SharedPreferences, so static helpers such as readStatus can check progress without the service
 * instance. A static field holds the latest loaded or expanded playlist, which later expand and
 * save requests use. Cancel requests are handled in onStartCommand on the main thread, which flags
 * the running store or builder before the worker thread checks them.
 */
package com.mivorio.dev546104.app988566;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio546814_PlaylistManager extends IntentService {

	/**
	 * Also names the SharedPreferences file that holds the status, and getActionPrefix returns it
	 * with a trailing dot.
	 */
	private static final String ACTION_PREFIX = "com."
			+ "mivorio.dev546104.app988566.Audio546814.PlaylistManager";

	/**
	 * Unlike the action prefix, this one has no Audio546814 segment, so extra keys and action
	 * names do not share a root.
	 */
	private static final String EXTRA_PREFIX = "com."
			+ "mivorio.dev546104.app988566.PlaylistManager";

	// Action in request values
	private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX
			+ ".action.LOAD";
	private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX
			+ ".action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX
			+ ".action.CANCEL";
	private static final String ACTION_EXPAND_BUILDER = ACTION_PREFIX
			+ ".action.EXPAND";

	// Extras (parameters) in request values and broadcast values
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ ".extra.FILENAME";
	/**
	 * Carries status.name() in error and not-loaded broadcasts, so receivers can tell which
	 * failure happened.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ ".extra.PLAYLIST_ID";

	// Broadcast action names
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX
			+ ".broadcast.ERROR";

	/**
	 * Volatile because onHandleIntent writes these fields on the worker thread, while
	 * onStartCommand and onDestroy read them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistStore playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request and never reset in this instance, so every later load or expand on
	 * it is reported as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so it outlives one service instance: set on a successful load, replaced by a
	 * successful expansion, and read by the expand and save branches.
	 */
	private static Playlist loadedPlaylist;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;



	/**
	 * The name passed to super is used for the IntentService worker thread.
	 */
	public Audio546814_PlaylistManager() {
		super("Audio546814_PlaylistManager");
	}

	static Intent createLoadIntent(final Context context,
			final String playlistFile) {

		final Intent intent = new Intent(
				ACTION_LOAD_PLAYLIST, null, context, Audio546814_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFile);
		// A max age of 0 turns the freshness check off, which overrides the one-day default that
		// onHandleIntent uses when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads the PlaylistStore from file.
	 * 
	 * @param filename
	 *            File from which to read the playlist
	 * @param maxAgeMillisecs
	 *            Maximum age of the stored playlist, or 0 for no limit
	 * 
	 * @return Playlist object, creating it from the raw data in the
	 *         PlaylistStore, or null if unsuccessful
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillisecs) {

		Playlist playlist = null;

		// Kept in a field rather than a local so that onStartCommand and onDestroy can mark this
		// store cancelled while load is running.
		playlistLoader = new Playlist.PlaylistStore();
		if (playlistLoader != null) {
			try {
				// The time is taken before load, so the age is measured from when the request
				// started, not from when reading finished.
				final long timeNow = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled()
						&& !playlistLoader.hasFailed()) {

					// Load succeeded and was not cancelled, so create an
					// Playlist object from the raw data
					boolean isFresh = true;
					if (maxAgeMillisecs > 0) {
						final long playlistAge = timeNow
								- playlistLoader.timestamp;
						// Example: with maxAge 3600000 and a timestamp 7200000 ms before timeNow,
						// the age 7200000 exceeds the limit, so the status becomes STALE and null
						// is returned. A timestamp in the future gives a negative age and is
						// treated as stale too.
						if (playlistAge < 0
								|| playlistAge > maxAgeMillisecs) {

							isFresh = false;
							setStatus(PlaylistStatus.STALE);
						}

					}
					if (isFresh) {
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.playlistLoaded(playlist);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (final FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (final IOException ioex) {
				ioex.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final String statusPreferencesName = ACTION_PREFIX;
		final SharedPreferences settings = context.getSharedPreferences(
				statusPreferencesName, Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			// Falls back to UNKNOWN when the key is absent; valueOf throws
			// IllegalArgumentException if the stored string is not an enum constant name.
			status = PlaylistStatus.valueOf(settings.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}
	/**
	 * Lets other code set the playlist that later expand and save requests will use.
	 */
	static void setLoadedPlaylist(final Playlist playlist) {
		Audio546814_PlaylistManager.loadedPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		PlaylistStatus newStatus = PlaylistStatus.SAVED;
		// A null playlist or a null or empty filename skips the save and goes to the ERROR_SAVING
		// path below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			playlistLoader = new Playlist.PlaylistStore(
					playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(newStatus);

				broadcastPlaylistSaved(filename);
				// Returning here keeps the error status and error broadcast below from running
				// after a successful save.
				return;

			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on invalid input or when save threw, and the error broadcast carries the
		// filename, even when it is null.
		newStatus = PlaylistStatus.ERROR_SAVING;
		setStatus(newStatus);
		broadcastError(filename, null);
	}

	private void setStatus(final PlaylistStatus newStatus) {
		// The field feeds the status extra in broadcasts, and the persisted copy feeds the static
		// is* helpers, so both must be set together.
		this.status = newStatus;

		saveStatus("STATUS", newStatus);
	}

	private void broadcastPlaylistSaved(final String filename) {

		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void saveStatus(final String key, final PlaylistStatus value) {
		final String statusPreferencesName = ACTION_PREFIX;
		final SharedPreferences settings = getSharedPreferences(
				statusPreferencesName, Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the new status is stored before the broadcast
				// that usually follows; blocking is acceptable on the worker thread.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String fileName, final String playlistId) {

		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the current status field, so callers must call setStatus before calling this
		// method.
		broadcast.putExtra(EXTRA_STATUS, status.name());

		// Put in the file name of the playlist that triggered the error
		if (fileName != null) {
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		}
		// Put in the playlist ID of the playlist that triggered the error
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// Counts expansion as loading, so callers waiting on a load also wait while a playlist is
		// being expanded.
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Created here, before any intent reaches onHandleIntent, so every broadcast helper can
		// rely on it being non-null.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING, the store is writing the file, so it is not marked cancelled on shutdown.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {

			// Cancel the playlist loader
			if (playlistLoader.isRunning()
					|| playlistLoader.isPending()) {
				playlistLoader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
			}
		}
		if (playlistExpander != null
				&& (playlistExpander.isRunning() || playlistExpander
						.isPending())) {

			// Cancel the playlist expander
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			// Playlist is being loaded
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing, the default 24*60*60*1000 = 86400000 ms sets a
				// one-day limit on the stored playlist's age.
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						24 * 60 * 60 * 1000);

				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename,
							maxAgeMillisecs);

					// A load counts as cancelled if the service flag is set or the store or
					// builder reports cancellation, and in that case even a non-null result is not
					// broadcast.
					if (!cancelled
							&& (playlistLoader == null || !playlistLoader
									.isCancelled())
							&& (playlistExpander == null || !playlistExpander
									.isCancelled())) {

						// Broadcast the loaded playlist ID for the
						// application to use
						if (playlist != null) {
							Intent broadcast;
							broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced only on an uncancelled, successful
							// load.
							loadedPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						} else {

							// Load was unsuccessful, so broadcast the failure
							// with the file name
							Intent broadcast;
							broadcast = new Intent();
							broadcast
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here comes from loadPlaylist, for example STALE,
							// NOT_FOUND or ERROR_LOADING.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {

						// Load was cancelled, so broadcast an error with the
						// file name
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {

					// File name is missing, so broadcast an error
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

				// Playlist is being expanded
			} else if (ACTION_EXPAND_BUILDER.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// This local shadows the static field of the same name, and the static field is
				// only updated below after expansion succeeds.
				final Playlist loadedPlaylist = getLoadedPlaylist();
				Playlist expandedPlaylist = null;
				String playlistId = null;

				// Playlist (and therefore, builder) has not been loaded, so we
				// can't do anything
				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {

					// Get the playlist ID so the application can know which
					// playlist generated the error (if it does)
					playlistId = loadedPlaylist.id;
					// A missing resource id extra gives 0.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// The save flag is honoured only when the filename is not empty; a null
					// filename still passes this test and makes savePlaylist report ERROR_SAVING.
					final boolean save = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					// If we've been cancelled, we can't do anything more
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else {

						if (loadedPlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// Stored in the field before tracks are added, so a cancel in
								// onStartCommand can reach the builder while it is working.
								playlistExpander = new Playlist.PlaylistBuilder(
										loadedPlaylist.id, loadedPlaylist.folder);
								if (playlistExpander == null) {
									expandedPlaylist = null;
								} else {

									// Read the settings for the playlist being
									// expanded and add them to the builder
									final String[] files = resources
											.getStringArray(filesResId);
									final String[] titles = resources
											.getStringArray(titlesResId);
									final String[] descriptions = resources
											.getStringArray(descriptionsResId);
									final String[] trackTypes = resources
											.getStringArray(trackTypesResId);
									final Playlist.PlaylistBuilder builder = playlistExpander;
									// Carries the loaded playlist's metadata, details, settings
									// and options over, so the expanded playlist keeps them along
									// with the added tracks.
									builder.metadata = loadedPlaylist.metadata;
									builder.details = loadedPlaylist.details;
									builder.settings = loadedPlaylist.settings;
									builder.options = loadedPlaylist.options;
									expandedPlaylist = builder
											.addTracks(files, titles,
													descriptions, trackTypes)
											.build();
								}
							}
						}
					}

					// Broadcast an error if we were cancelled while generating
					// an expanded playlist
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {

						// Broadcast the loaded playlist ID for the application
						// to use
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService gets the expanded playlist before the broadcast goes
							// out.
							AudioService
									.playlistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								final Intent broadcast = new Intent();
								broadcast
										.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Replacing the static playlist means a later save request writes
								// the expanded version, not the one originally loaded.
								Audio546814_PlaylistManager.loadedPlaylist = expandedPlaylist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID,
										expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
							// If a save was requested, do that
							if (save) {
								// The save runs after the expanded broadcast, and savePlaylist
								// moves the status to SAVED or ERROR_SAVING and sends its own
								// broadcast.
								savePlaylist(expandedPlaylist, filename);
							}
						} else {

							// Expansion was unsuccessful, so broadcast the
							// failure
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}

				// Playlist is being saved
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {

				// Reported before validation, and savePlaylist sets SAVING again when its inputs
				// are valid.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(
						getLoadedPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));

				// Cancellation is handled in onStartCommand
			} else if (ACTION_CANCEL.equals(action)) {

			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Handled here rather than in onHandleIntent so the cancel takes effect right away
				// instead of waiting behind the request being processed.
				cancelled = true;

				// If we were loading a playlist, cancel the load
				if (playlistLoader != null) {
					// The store is cancelled by setting its state field directly, while the
					// builder below is cancelled through its cancel method.
					playlistLoader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
				}
				// If we were expanding a playlist, cancel the expansion
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stop the service
				stopSelf();
			}
		}
		// super queues every intent, including a cancel, for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);

	}
}
