/*
 * IntentService that loads, expands and saves a Playlist on its worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Every phase change goes through
 * setStatus, which writes the status to a volatile field and to a private SharedPreferences file,
 * so the static isLoading, isExpanding and isSaving helpers can read it from any component. A
 * successful load or expand replaces the static currentPlaylist and notifies AudioService.
 * Cancellation arrives through onStartCommand on the main thread: it sets a flag and cancels the
 * live loader or expander, and onHandleIntent checks these after each long step.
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

public class Audio546812_PlaylistManager extends IntentService
{
  /**
   * Store for the current load or save. It is volatile because onStartCommand and onDestroy cancel
   * it from the main thread while onHandleIntent uses it on the worker thread.
   */
  private volatile Playlist.PlaylistStore loader;
  /**
   * Builder for the current expand, cancelled from the main thread in the same way.
   */
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Process-wide. It is written by broadcastLoaded, the expand branch and setCurrentPlaylist, and
   * read as the base for EXPAND and SAVE.
   */
  private static Playlist currentPlaylist;
  private  LocalBroadcastManager broadcastManager;
  /**
   * Set by a CANCEL intent in onStartCommand, and read by onHandleIntent after loading and before
   * expanding.
   */
  private volatile boolean cancelled;
  /**
   * Last status passed to setStatus. It supplies the STATUS extra in broadcasts and tells
   * onDestroy whether a save is running.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public static String getActionPrefix()
    {
      return "com.mivorio.dev546104.app988566.Audio546812.PlaylistManager.";
    }

  /**
   * The max age of 0 makes loadPlaylist accept the stored file at any age, whereas an intent
   * without this extra defaults to one day.
   */
  static Intent createLoadIntent (Context context, String playlistFilename)
    {
      Intent intent = new Intent ("com.mivorio.dev546104.app988566.Audio546812.PlaylistManager.action.LOAD", null, context, Audio546812_PlaylistManager.class);
      intent.putExtra ("com.mivorio.dev546104.app988566.PlaylistManager.extra.FILENAME", playlistFilename);
      intent.putExtra ("com.mivorio.dev546104.app988566.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
    }

  static Playlist getCurrentPlaylist ()
    {
      return currentPlaylist;
    }

  /**
   * Reads the persisted status, not an instance field, so callers need no reference to the
   * service.
   */
  static boolean isExpanding (ContextWrapper contextWrapper)
    {
      return getStatus (contextWrapper) == PlaylistStatus.EXPANDING;
    }

  /**
   * EXPANDING counts as loading here as well.
   */
  static boolean isLoading (ContextWrapper contextWrapper)
    {
      PlaylistStatus status = getStatus (contextWrapper);
      return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

  static boolean isSaving (ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus (contextWrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns UNKNOWN when the preference file has no STATUS key; otherwise it parses the stored
   * enum name.
   */
  static PlaylistStatus getStatus (ContextWrapper contextWrapper)
    {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences ("com.mivorio.dev546104.app988566.Audio546812.PlaylistManager", Context.MODE_PRIVATE);
      if ((sharedPrefs != null) && sharedPrefs.contains ("STATUS"))
      {
        status = PlaylistStatus.valueOf (sharedPrefs.getString ("STATUS", PlaylistStatus.UNKNOWN.name ()));
      }
      return status;
    }

  static void setCurrentPlaylist (Playlist playlist)
    {
      currentPlaylist = playlist;
    }

  public Audio546812_PlaylistManager()
    {
      super ("Audio546812_PlaylistManager");
    }

  @Override
  public void onCreate ()
    {
      super.onCreate ();
      // Every broadcast helper uses this, so it must be set before any intent is handled.
      broadcastManager = LocalBroadcastManager.getInstance (this);
    }

  @Override
  public void onDestroy ()
    {
      // A running save is left to finish, while a pending or running load is marked cancelled
      // through its state field.
      if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isPending() || (loader.isRunning()))))
      {
        loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
      }

      if ((expander != null) && ((expander.isPending() || (expander.isRunning()))))
      {
        expander.cancel ();
      }
      super.onDestroy ();
    }

  /**
   * @see android.app.IntentService
   */
  @Override
  protected void onHandleIntent (Intent intent)
    {
      // Stays null unless the expand branch builds a playlist.
      Playlist expandedPlaylist = null;

      if (intent != null)
      {
        final String action = intent.getAction ();
        if ("com.mivorio.dev546104.app988566.Audio546812.PlaylistManager.action.LOAD".equals (action))
        {
          // Status becomes LOADING before the filename check, so a missing filename still ends as
          // ERROR_LOADING below.
          setStatus (PlaylistStatus.LOADING);

          final String playlistFilename = intent.getStringExtra ("com.mivorio.dev546104.app988566.PlaylistManager.extra.FILENAME");
          // -- Defaults to one day --
          final long expireMilliSecs = intent.getLongExtra ("com.mivorio.dev546104.app988566.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

          if ((playlistFilename != null) && (!"".equals(playlistFilename)))
          {
            Playlist loadedPlaylist = loadPlaylist (playlistFilename, expireMilliSecs);
            // Checked after loadPlaylist returns, because a CANCEL that arrives meanwhile only
            // sets flags. Any of the three signals reports CANCELLED_LOADING, even if a playlist
            // was built.
            if ( cancelled || ((loader != null) && (loader.isCancelled())) ||
                 ((expander != null) && (expander.isCancelled())) )
            {
              setStatus (PlaylistStatus.CANCELLED_LOADING);
              broadcastError (playlistFilename, null);
            }
            else if (loadedPlaylist != null)
            {
              // Status is already FRESH from loadPlaylist, and broadcastLoaded also makes this
              // playlist the currentPlaylist.
              broadcastLoaded (playlistFilename, loadedPlaylist);
            }
            else
            {
              // -- Playlist failed to load --
              Intent broadcastIntent = new Intent ();
              // Reached for STALE, NOT_FOUND or ERROR_LOADING, and the STATUS extra tells
              // receivers which one.
              broadcastIntent.setAction ("com.mivorio.dev546104.app988566.Audio546812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
              broadcastIntent.putExtra ("com.mivorio.dev546104.app988566.PlaylistManager.extra.STATUS", status.name ());
              broadcastIntent.putExtra ("com.mivorio.dev546104.app988566.PlaylistManager.extra.FILENAME", playlistFilename);
              broadcastManager.sendBroadcast (broadcastIntent);
            }
          }
          else
          {
            setStatus (PlaylistStatus.ERROR_LOADING);
            broadcastError (playlistFilename, null);
          }
        }
        else if ("com.mivorio.dev546104.app988566.Audio546812.PlaylistManager.action.EXPAND".equals (action))
        {
          setStatus (PlaylistStatus.EXPANDING);

          // Expansion always starts from the static currentPlaylist, so a LOAD or
          // setCurrentPlaylist must come first. With none, ERROR_EXPANDING is broadcast without
          // ids.
          Playlist basePlaylist = currentPlaylist;
          if (basePlaylist != null)
          {
            String basePlaylistId = basePlaylist.id;

            // Resource ids of four string arrays, passed to addTracks as files, titles,
            // descriptions and types.
            final int filesArrayResId = intent.getIntExtra ("com.mivorio.dev546104.app988566.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesArrayResId = intent.getIntExtra ("com.mivorio.dev546104.app988566.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descrsArrayResId = intent.getIntExtra ("com.mivorio.dev546104.app988566.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int typesArrayResId = intent.getIntExtra ("com.mivorio.dev546104.app988566.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

            final String filename = intent.getStringExtra ("com.mivorio.dev546104.app988566.PlaylistManager.extra.FILENAME");
            // Both the flag and a filename other than "" are required. A null filename passes this
            // test, but savePlaylist then rejects it with ERROR_SAVING.
            final boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra ("com.mivorio.dev546104.app988566.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

            // A CANCEL that arrived before expansion began stops here, before anything is built.
            if (cancelled)
            {
              setStatus (PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError (null, basePlaylist.id);
              return;
            }
            else if (basePlaylist != null)
            {
              Resources res = getResources();
              if (res != null)
              {
                // The builder keeps the base playlist's id and folder and copies its title,
                // author, description and image URL.
                expander = new Playlist.PlaylistBuilder (basePlaylist.id, basePlaylist.folder);
                if (expander != null)
                {
                  String[] files = res.getStringArray (filesArrayResId);
                  String[] titles = res.getStringArray (titlesArrayResId);
                  String[] descrs = res.getStringArray (descrsArrayResId);
                  String[] types = res.getStringArray (typesArrayResId);

                  expander.title = basePlaylist.title;
                  expander.author = basePlaylist.author;
                  expander.description = basePlaylist.description;
                  expander.imageUrl = basePlaylist.imageUrl;
                  expandedPlaylist = expander.addTracks (files, titles, descrs, types).build ();
                }
              }
            }

            // A cancellation during addTracks or build takes precedence over a built playlist.
            if ((expander != null) && (expander.isCancelled()))
            {
              setStatus (PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError (null, basePlaylistId);
            }
            else if (expandedPlaylist != null)
            {
              setStatus (PlaylistStatus.EXPANDED);

              // AudioService receives the expanded playlist before the broadcast goes out and
              // before currentPlaylist is replaced.
              AudioService.playlistExpanded (expandedPlaylist);

              if (expandedPlaylist != null)
              {
                Intent broadcastIntent = new Intent ();
                broadcastIntent.setAction ("com.mivorio.dev546104.app988566.Audio546812.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);

                // Later EXPAND and SAVE intents start from the expanded playlist.
                currentPlaylist = expandedPlaylist;

                broadcastIntent.putExtra ("com.mivorio.dev546104.app988566.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                broadcastManager.sendBroadcast (broadcastIntent);
              }

              if (saveAfterExpanding)
              {
                // Runs on this worker thread after EXPANDED is broadcast, and moves status to
                // SAVING, then to SAVED or ERROR_SAVING.
                savePlaylist (expandedPlaylist, filename);
              }
            }
            else
            {
              // Reached when getResources returned null or build produced no playlist.
              setStatus (PlaylistStatus.ERROR_EXPANDING);
              broadcastError (null, basePlaylistId);
            }
          }
          else
          {
            setStatus (PlaylistStatus.ERROR_EXPANDING);
            broadcastError (null, null);
          }
        }
        else if ("com.mivorio.dev546104.app988566.Audio546812.PlaylistManager.action.SAVE".equals (action))
        {
          // Saves whatever currentPlaylist holds when this intent reaches the front of the queue.
          setStatus (PlaylistStatus.SAVING);

          final String playlistFilename = intent.getStringExtra ("com.mivorio.dev546104.app988566.PlaylistManager.extra.FILENAME");

          savePlaylist (currentPlaylist, playlistFilename);
        }
        else if ("com.mivorio.dev546104.app988566.Audio546812.PlaylistManager.action.CANCEL".equals (action))
        {
          // -- Can't directly cancel IntentService 'job' (onHandleIntent), rely on 'cancelled' flag in above checks --
        }
      }
    }

  /**
   * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so a
   * CANCEL takes effect while earlier work is still running.
   */
  @Override
  public int onStartCommand (Intent intent, int flags, int startId)
    {
      // -- IntentService can't be cancelled directly, so flag the cancellation and stop the running work --
      if (intent != null)
      {
        final String action = intent.getAction ();
        if ("com.mivorio.dev546104.app988566.Audio546812.PlaylistManager.action.CANCEL".equals (action))
        {
          cancelled = true;
          // Unlike onDestroy, this also cancels a loader that is saving.
          if (loader != null) loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
          if (expander != null) expander.cancel ();

          // Requests a stop. Work already inside onHandleIntent is not interrupted and only
          // notices the flags set above.
          stopSelf ();
        }
      }
      return super.onStartCommand (intent, flags, startId);
    }

  /**
   * Returns a playlist only when the stored copy loaded without failure or cancellation and is
   * fresh enough. Every other path returns null after setting the status.
   */
  private Playlist loadPlaylist (String playlistFilename, long expireMilliSecs)
    {
      Playlist playlist = null;

      loader = new Playlist.PlaylistStore ();
      if (loader != null)
      {
        try
        {
          // The time is taken before the read, so a slow load does not add to the file's age.
          long nowMillis = System.currentTimeMillis ();
          loader.load (this, playlistFilename);

          // A cancelled load sets no status here and returns null, and onHandleIntent reports it
          // as CANCELLED_LOADING.
          if (!loader.isCancelled() && !loader.hasFailed())
          {
            final long ageMillis = nowMillis - loader.timestamp;
            // A max age of zero or less accepts any age. Otherwise the age must lie between 0 and
            // the limit, so a future timestamp counts as stale. Example: with a limit of 86400000
            // and a file saved 90000000 ms ago, the result is STALE.
            if ((expireMilliSecs <= 0) || ((ageMillis >= 0) && (ageMillis <= expireMilliSecs)))
            {
              playlist = loader.createPlaylist (this);

              setStatus (PlaylistStatus.FRESH);

              // AudioService gets the playlist here, and the PLAYLIST_LOADED broadcast is sent
              // later by onHandleIntent.
              AudioService.playlistLoaded (playlist);
            }
            else
            {
              setStatus (PlaylistStatus.STALE);
            }
          }
          else if (loader.hasFailed())
          {
            setStatus (PlaylistStatus.ERROR_LOADING);
          }
        }
        catch (FileNotFoundException fnfe)
        {
          // FileNotFoundException is an IOException, so it must be caught first for NOT_FOUND to
          // be kept apart from other read errors.
          setStatus (PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioe)
        {
          ioe.printStackTrace ();
          setStatus (PlaylistStatus.ERROR_LOADING);
        }
      }

      return playlist;
    }

  /**
   * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it wraps the
   * playlist in a new store, which replaces loader, and writes it.
   */
  private void savePlaylist(Playlist playlist, String playlistFilename)
    {
      if ((playlist != null) && (playlistFilename != null) && (!"".equals(playlistFilename)))
        {
            // Set again here because the expand path calls this method directly, without passing
            // through the SAVE branch.
            setStatus (PlaylistStatus.SAVING);

            // Because status is SAVING, onDestroy leaves this loader running.
            loader = new Playlist.PlaylistStore (playlist);
            if (loader != null)
            {
                try
                {
                    loader.save (this, playlistFilename);

                    setStatus (PlaylistStatus.SAVED);
                    broadcastSaved (playlistFilename);
                }
                catch (IOException ioe)
                {
                    ioe.printStackTrace ();
                    setStatus (PlaylistStatus.ERROR_SAVING);
                    broadcastError (playlistFilename, null);
                }
            }
        }
        else
        {
            setStatus (PlaylistStatus.ERROR_SAVING);
            broadcastError (playlistFilename, null);
        }
    }

  /**
   * Publishes the playlist as currentPlaylist before broadcasting, so receivers that call
   * getCurrentPlaylist see the new one.
   */
  private void broadcastLoaded(String filename, Playlist playlist)
    {
      if (playlist != null)
      {
        Intent broadcastIntent = new Intent ();
        broadcastIntent.setAction ("com.mivorio.dev546104.app988566.Audio546812.PlaylistManager.broadcast.PLAYLIST_LOADED");
        broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);

        currentPlaylist = playlist;

        broadcastIntent.putExtra ("com.mivorio.dev546104.app988566.PlaylistManager.extra.FILENAME", filename);
        broadcastIntent.putExtra ("com.mivorio.dev546104.app988566.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

        broadcastManager.sendBroadcast (broadcastIntent);
      }
    }

  private void broadcastSaved(String filename)
  {
    Intent broadcastIntent = new Intent ();
    broadcastIntent.setAction ("com.mivorio.dev546104.app988566.Audio546812.PlaylistManager.broadcast.PLAYLIST_SAVED");
    broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra ("com.mivorio.dev546104.app988566.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast (broadcastIntent);
  }

  /**
   * Each error broadcast carries the current status name. Filename and playlist id are added only
   * when non-null, so receivers must allow for their absence.
   */
  private void broadcastError(String filename, String playlistId)
    {
      Intent broadcastIntent = new Intent ();
      broadcastIntent.setAction ("com.mivorio.dev546104.app988566.Audio546812.PlaylistManager.broadcast.ERROR");
      broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);

      broadcastIntent.putExtra ("com.mivorio.dev546104.app988566.PlaylistManager.extra.STATUS", status.name ());

      if (filename != null)
      {
        broadcastIntent.putExtra ("com.mivorio.dev546104.app988566.PlaylistManager.extra.FILENAME", filename);
      }
      if (playlistId != null)
      {
        broadcastIntent.putExtra ("com.mivorio.dev546104.app988566.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }
      broadcastManager.sendBroadcast (broadcastIntent);
    }

  /**
   * Sets the field first, then commits the preference synchronously, so later broadcasts and
   * getStatus readers in other components agree.
   */
  private void setStatus(final PlaylistStatus aStatus)
    {
      status = aStatus;
      saveStatusPref ("STATUS", aStatus);
    }

  private void saveStatusPref (final String prefName, final PlaylistStatus status)
    {
      SharedPreferences sharedPrefs = getSharedPreferences ("com.mivorio.dev546104.app988566.Audio546812.PlaylistManager", Context.MODE_PRIVATE);
      if (sharedPrefs != null)
      {
        SharedPreferences.Editor editor = sharedPrefs.edit ();
        if (editor != null)
        {
          editor.putString (prefName, status.name ());
          editor.commit ();
        }
      }
    }
}
