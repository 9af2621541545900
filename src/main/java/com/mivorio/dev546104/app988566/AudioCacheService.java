/*
 * Runs an Android service that owns the current audio cache map, a keyed set of cached audio items
 * with file paths and states, and answers the AudioCacheManager calls by delegating to that map.
 * Downloads run as FileDownloader services, and their local broadcasts come back to
 * FileDownloaderReceiver. That receiver updates item states, the one foreground progress
 * notification and activeDownloadCount, and when the count falls to zero it starts AudioCacheSaver
 * if a status change is newer than the last confirmed save. Maps are loaded by AudioCacheLoader
 * and saved by AudioCacheSaver, passed between them through a static name-to-map registry, and
 * downloads for a non-current cache are handed to AudioCacheUpdater. Every outcome is announced
 * again as an AudioCache.broadcast local intent, and onCreate must run before any receiver or
 * broadcast helper because it sets broadcastManager and notificationManager and registers the four
 * receivers that onDestroy removes.
 */
package com.mivorio.dev546104.app988566;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The instance fields below are plain, unsynchronized fields. They are read and written both by
 * the AudioCacheManager methods and by the four inner receivers, which reach them through the
 * enclosing instance.
 */
public class AudioCacheService
        extends Service
        implements AudioCacheManager
{
    /**
     * Capacity argument given to every AudioCacheMap this service builds, in the constructor, in
     * setCurrentCache and in onCreate, so all maps made here start with the same size.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Name under which currentCache is registered and saved. The empty string means no named cache
     * has been chosen yet; selectCache then adopts the requested name and merges entries into it
     * instead of saving first. Loader replies and downloader replies are matched against this
     * value.
     */
    private String currentName = "";
    /**
     * Name of a load to run once the awaited save settles. The saver receiver starts it after
     * SAVED, CANCELLED or ERROR, and startLoader and a LOADED reply empty it, so the same load is
     * not started twice.
     */
    private String queuedName = "";

    /**
     * Attached to every AudioCacheMap created here. It turns the map's per-item deletion result
     * into a DELETED broadcast carrying key and file, or into an ERROR broadcast whose message is
     * the unable_to_delete_file string formatted with the file.
     */
    private AudioCacheMap.DeleteListener deleteCallback =
            new AudioCacheMap.DeleteListener() {
                @Override
                public void onDeleted(String key
                        , String file
                        , boolean ok
                ) {
                    if( ok ) {
                        AudioCacheService.this.broadcastDeleted(
                                key
                                ,file
                        );
                    } else {
                        AudioCacheService.this.broadcastErrorMessage(
                                key
                                , getString(
                                        R.string.unable_to_delete_file
                                        , file
                                )
                        );
                    }
                }
            };

//------------------------------------------------------------------------------
// registered caches map

    private static Map<String, AudioCacheMap> cacheRegistry = null;
    /**
     * Static, so the registry outlives any one service instance and is visible to whatever shares
     * this class. A null or empty name is ignored. A null cache removes the entry rather than
     * storing it, which matters because a ConcurrentHashMap throws on null keys or values. The map
     * is created lazily on the first valid call.
     */
    public static void registerCache(
            String name
            , AudioCacheMap cache
    ) {
        if( name != null && name.length() > 0 ) {
            if( cacheRegistry == null )
                cacheRegistry = new ConcurrentHashMap<>();
            if( cacheRegistry != null ) {
                if( cache != null )
                    cacheRegistry.put( name, cache );
                else
                    cacheRegistry.remove( name );
            }
        }
    }
    /**
     * Returns null for a null or empty name, for a name with no entry, and before anything has
     * been registered at all.
     */
    public static AudioCacheMap getCache(
            String name
    ) {
        if( name != null && name.length() > 0 ) {
            if( cacheRegistry != null ) {
                return cacheRegistry.get( name );
            }
        }
        return null;
    }

    /**
     * Records a persistent flag in the private preferences file "AudioCacheService" under
     * "notfound_" plus the name; for a name "B" the key is "notfound_B". apply() writes in the
     * background, so the flag is visible to isMarkedNotFound at once but reaches disk later. Null
     * or empty names are skipped, which covers the FILE_NOT_FOUND reply when it arrives without a
     * file name.
     */
    private static void markNotFound(
            Context context
            , String name
    ) {
        if( name == null || !(name.length() > 0) )
            return;
        SharedPreferences store =
                context.getSharedPreferences(
                        "AudioCacheService"
                        , Context.MODE_PRIVATE
                );
        if( store != null ) {
            SharedPreferences.Editor ed = store.edit();
            if( ed != null ) {
                ed.putBoolean(
                        "notfound_" + name
                        , true
                );
                ed.apply();
            }
        }
    }
    /**
     * Reads the flag written by markNotFound and defaults to false. queueMergeAndDelete uses it so
     * that a name already merged, or already reported missing, is not sent to the loader again.
     */
    private static boolean isMarkedNotFound(
            Context context
            , String name
    ) {
        if( name == null || !(name.length() > 0) )
            return false;
        SharedPreferences store =
                context.getSharedPreferences(
                        "AudioCacheService"
                        , Context.MODE_PRIVATE
                );
        if( store != null ) {
            return store.getBoolean(
                    "notfound_" + name
                    , false
            );
        } else {
            return false;
        }
    }

//------------------------------------------------------------------------------
// Saver service

    private String pendingSaveName;

    /**
     * Starts AudioCacheSaver for one named map. A null or empty name or a null map does nothing.
     * The map is registered under the name first, because the intent carries only the name.
     */
    private void startSaver(
            final String name
            , AudioCacheMap cache
    ) {
        if( name == null || !(name.length() > 0) )
            return;
        if( cache == null )
            return;
        // A second request for the save that is still awaited is dropped. pendingSaveName is
        // emptied by every SAVED, CANCELLED or ERROR reply for that name, and also in onCreate and
        // onDestroy.
        if( name.equals( pendingSaveName ) )
            return;

        Intent saverIntent =
                new Intent( this, AudioCacheSaver.class );
        AudioCacheService.registerCache(
                name
                , cache
        );
        saverIntent.putExtra(
                "com.mivorio.dev546104.app988566.extra.FILENAME"
                , name
        );
        // saveStartedTime is taken here, before the saver runs. The SAVED reply copies it into
        // lastSavedTime, so a status change stamped during the save stays newer and still counts
        // as pending.
        pendingSaveName = name;
        saveStartedTime = System.currentTimeMillis();
        // ContextCompat starts the saver with startForegroundService on Android O and later, and
        // with plain startService before that.
        ContextCompat.startForegroundService(
                this
                , saverIntent
        );
    }

    /**
     * Starts AudioCacheLoader for a name in normal mode, without the MERGE_AND_DELETE extra. A
     * null or empty name, or the load already awaited, is skipped. pendingLoadName is emptied by
     * the loader receiver when the reply arrives.
     */
    final void startLoader(
            final String name
    ) {
        if( name == null || !(name.length() > 0) )
            return;
        if( name.equals( pendingLoadName ) )
            return;

        Intent loaderIntent =
                new Intent( this, AudioCacheLoader.class );
        loaderIntent.putExtra(
                "com.mivorio.dev546104.app988566.extra.FILENAME"
                , name
        );
        pendingLoadName = name;
        startService( loaderIntent );
        // Starting the load directly makes any queued request for the same name redundant.
        // Emptying queuedName keeps the saver receiver from starting that load a second time.
        if( name.equals( queuedName ) )
            queuedName = "";
    }

    /**
     * Name of the normal-mode load awaited from AudioCacheLoader. CANCELLED, FILE_NOT_FOUND and
     * ERROR replies are acted on only when their name matches this value.
     */
    private String pendingLoadName;

//------------------------------------------------------------------------------
// Persistent notifications

    private void startForegroundNotification(
            Notification notification
    ) {
        // Every download that requestDownload actually starts passes through here once, so
        // activeDownloadCount is the number of completions still expected. The same notification
        // id is reused, so the first call promotes the service to the foreground and later calls
        // only replace its notification.
        ++activeDownloadCount;
        startForeground(
                R.id.audio_download_notification
                , notification
        );
    }

//------------------------------------------------------------------------------
// Caches

    private AudioCacheManager.StatusListener listener;

    /**
     * The map that every AudioCacheManager method and every receiver reads and writes. It is
     * replaced by setCurrentCache and by a merge-mode LOADED reply, and is null only after
     * onDestroy.
     */
    private AudioCacheMap currentCache;
    /**
     * Attached as statusListener to each map made current. Every item status change stamps
     * lastChangedTime, which makes hasPendingChanges true, then sends STATUS_CHANGE carrying the
     * state's enum name and the item key, and finally forwards the change to listener if one is
     * set.
     */
    private AudioCacheManager.StatusListener statusCallback =
            new AudioCacheManager.StatusListener() {
                @Override
                public void onStatusChanged(
                        String name,
                        CacheItem.CacheState status
                ) {
                    lastChangedTime = System.currentTimeMillis();
                    Intent i = new Intent();
                    i.setAction("com.mivorio.dev546104.app988566.AudioCache.broadcast.STATUS_CHANGE");
                    i.addCategory("android.intent.category.DEFAULT");
                    i.putExtra("com.mivorio.dev546104.app988566.extra.STATUS", status.name());
                    i.putExtra("com.mivorio.dev546104.app988566.extra.FILE", name);
                    broadcastManager.sendBroadcast(i);
                    if( listener != null ) {
                        listener.onStatusChanged(
                                name,
                                status
                        );
                    }
                }

            };
    /**
     * Makes the map for name current. If no map is registered, a placeholder is registered, holding
     * the current map's entries when merge is set, and a load is started; the loader's LOADED reply
     * for the same name calls back here with merge set.
     */
    private void setCurrentCache(
            String name
            , boolean merge
    ) {
        // A registered map for this name wins. Only when none exists is a new placeholder built
        // and a load started.
        AudioCacheMap newCache =
                AudioCacheService.getCache(
                        name
                );

        if( newCache == null ) {
            // need to load cache
            newCache = new AudioCacheMap(
                    defaultCacheSize(),
                    deleteCallback
            );
            // With merge set, the placeholder starts with the entries of the map being replaced,
            // so items added or queued before the load finishes are kept.
            if( merge && currentCache != null )
                newCache.mergeFrom(
                        currentCache
                );
            currentCache = newCache;
            // The listener is attached before registering and loading, so status changes made to
            // the placeholder while the load runs are already stamped and broadcast.
            newCache.statusListener = statusCallback;
            AudioCacheService.registerCache(
                    name
                    , newCache
            );
            startLoader(
                    name
            );

        } else {
            // have cache already
            newCache.deleteListener = deleteCallback;
            newCache.statusListener = statusCallback;
            if( merge && currentCache != null ) {
                // Identity check so a map is never merged into itself. For example, a LOADED reply
                // for the current name may find the very placeholder registered earlier, which is
                // already currentCache.
                if( newCache != currentCache ) {
                    newCache.mergeFrom(
                            currentCache
                    );
                }
            }
            currentCache = newCache;
        }

        // currentName changes only after the map is in place, in both branches, so a name
        // comparison never points at the previous map.
        currentName = name;
    }

//------------------------------------------------------------------------------
// Pending downloads set

    private Set<String> pendingDownloads;

    /**
     * The set is created on first use and dropped back to null by the receivers when it empties.
     * Adding a key already present leaves it unchanged.
     */
    private void addPendingDownload(
            String key
    ) {
        if( pendingDownloads == null )
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add( key );
    }
    /**
     * Safe to call with no set and with a null key; both answer false. requestDownload relies on
     * this to treat a key already in flight as accepted.
     */
    final boolean isPendingDownload(
            String key
    ) {
        if( pendingDownloads == null )
            return false;
        if( key == null )
            return false;
        return pendingDownloads.contains( key );
    }

//------------------------------------------------------------------------------

    private boolean hasPendingChanges() {
        // Both times start at zero, so a new service has nothing pending. Example: a status change
        // at 1000 and a save started at 900 and later confirmed gives lastSavedTime 900, and 1000
        // > 900 keeps the change pending.
        return lastChangedTime > lastSavedTime;
    }
    private long lastChangedTime;
    private long lastSavedTime;
    private long saveStartedTime;
    /**
     * Raised once per started download and lowered once per counted completion. It is clamped at
     * zero. Reaching zero stops the foreground state and may start a save.
     */
    private int activeDownloadCount;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Package-visible and set in onCreate. Every local broadcast sent and every receiver
     * registered here goes through it, so these messages stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;

    private NotificationCompat.Builder notificationBuilder;
    /**
     * Built once and then reused, so setContentText and setProgress change the shared builder.
     * requestDownload resets the text to an empty string before each new download. The channel id
     * "audio_cache" matches the channel created in onCreate, and setOnlyAlertOnce keeps repeated
     * progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if( notificationBuilder == null ) {
            notificationBuilder =
                    new NotificationCompat.Builder(
                            getApplicationContext()
                            , "audio_cache"
                    )
                    .setContentTitle( getString( R.string.status_downloading ) )
                    .setCategory( Notification.CATEGORY_SERVICE )
                    .setSmallIcon( android.R.drawable.stat_sys_download )
                    .setTicker( "" )
                    .setOnlyAlertOnce( true )
                    .setOngoing( true )
                    .setShowWhen( false );
        }
        return notificationBuilder;
    }
    private NotificationManager notificationManager;

    /**
     * Handles replies from AudioCacheLoader. The MERGE_AND_DELETE extra selects one of two modes:
     * a normal load that becomes current only for currentName, or a merge that folds another named
     * map into the current one and then removes that other map.
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(
                Context context
                , Intent intent
        ) {
            String action = intent.getAction();
            if( "com.mivorio.dev546104.app988566.AudioCacheLoader.broadcast.LOADED".equals( action ) ) {
                String name = intent.getStringExtra(
                        "com.mivorio.dev546104.app988566.extra.FILENAME"
                );
                if( name != null && name.length() > 0 ) {
                    boolean merge = intent.getBooleanExtra(
                            "com.mivorio.dev546104.app988566.extra.MERGE_AND_DELETE"
                            , false
                    );
                    // Merge mode acts only for a name other than currentName whose map the loader
                    // has registered. Example: with "A" current and "B" loaded, map B receives A's
                    // entries, becomes currentCache and is registered as "A"; B's file is deleted,
                    // "notfound_B" is set and the "B" registry entry is removed.
                    if( merge ) {
                        boolean ok = false;
                        if(    name != null
                                && name.length() > 0
                                && !name.equals( currentName )
                        ) {
                            AudioCacheMap newCache =
                                    AudioCacheService.getCache(
                                            name
                                    );

                            if( newCache != null ) {
                                ok = true;
                                if( newCache != null ) {
                                    // have cache already
                                    newCache.deleteListener = deleteCallback;
                                    newCache.statusListener = statusCallback;
                                    if( newCache != currentCache && currentCache != null ) {
                                        newCache.mergeFrom(
                                                currentCache
                                        );
                                    }
                                    currentCache = newCache;
                                    AudioCacheService.registerCache(
                                            currentName
                                            , currentCache
                                    );
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The deletion runs asynchronously through
                                // FileDeleteTask; the flag and the registry removal below do not
                                // wait for it.
                                File cacheFile = getFileStreamPath(
                                        name
                                );
                                final String file =
                                        cacheFile.getAbsolutePath();
                                if( cacheFile.exists() ) {
                                    new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public void onComplete(
                                                        boolean ok
                                                ) {

                                                }
                                            }
                                    ).execute(
                                            file
                                    );
                                }
                                // Marking the name stops later queueMergeAndDelete calls from
                                // starting another merge of the same file.
                                AudioCacheService.markNotFound(
                                        AudioCacheService.this
                                        , name
                                );
                                if( name.length() > 0 && cacheRegistry != null )
                                    cacheRegistry.remove( name );
                            }
                        }

                        // The merged map differs from what was saved under currentName, so it is
                        // stamped as changed and the next settle point, or onDestroy, saves it.
                        if( ok ) {
                            lastChangedTime = System.currentTimeMillis();
                            broadcastLoaded( name );
                        }
                    } else {
                        // In normal mode only a reply for the current name is applied. A load that
                        // finishes after the user has switched caches is ignored.
                        if( name.equals( currentName ) ) {
                            // With merge set, setCurrentCache takes the map now registered for the
                            // name and folds the placeholder's entries into it, so items queued
                            // during the load survive.
                            setCurrentCache(
                                    name
                                    ,true
                            );
                            if( name.equals( queuedName ) )
                                queuedName = "";
                            // The merged result is newer than the saved file, so it is stamped for
                            // saving and LOADED is announced before the load is marked finished.
                            lastChangedTime = System.currentTimeMillis();
                            broadcastLoaded( name );
                            pendingLoadName = "";
                        }
                    }
                }
            } else if( "com.mivorio.dev546104.app988566.AudioCacheLoader.broadcast.CANCELLED".equals( action ) ) {
                String name = intent.getStringExtra(
                        "com.mivorio.dev546104.app988566.extra.FILENAME"
                );
                // Only the awaited load is reported, and the same AudioCache CANCELLED action with
                // FILENAME is used for cancelled saves.
                if( name != null && name.equals( pendingLoadName ) ) {
                    broadcastCancelled( name );
                    pendingLoadName = "";
                }
            } else if( "com.mivorio.dev546104.app988566.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( action ) ) {
                String name = intent.getStringExtra(
                        "com.mivorio.dev546104.app988566.extra.FILENAME"
                );
                boolean merge = intent.getBooleanExtra(
                        "com.mivorio.dev546104.app988566.extra.MERGE_AND_DELETE"
                        , false
                );
                // In merge mode a missing file is only recorded, so it is not asked for again. In
                // normal mode the awaited load is reported as a generic error with an empty FILE
                // extra.
                if( merge ) {
                    AudioCacheService.markNotFound(
                            AudioCacheService.this
                            , name
                    );
                } else {
                    if ( name != null && name.equals( pendingLoadName ) ) {
                        broadcastError();
                        pendingLoadName = "";
                    }
                }
            } else if( "com.mivorio.dev546104.app988566.AudioCacheLoader.broadcast.ERROR".equals( action ) ) {
                String name = intent.getStringExtra(
                        "com.mivorio.dev546104.app988566.extra.FILENAME"
                );
                boolean merge = intent.getBooleanExtra(
                        "com.mivorio.dev546104.app988566.extra.MERGE_AND_DELETE"
                        , false
                );
                // Merge-mode errors are dropped without marking the name, so a later
                // queueMergeAndDelete may try that file again.
                if( !merge ) {
                    if ( name != null && name.equals( pendingLoadName ) ) {
                        broadcastError();
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which this service starts for downloads that belong
     * to a cache other than the current one. Its SAVED reply also serves as the point where the
     * download is finally announced.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(
                Context context
                , Intent intent
        ) {
            String action = intent.getAction();
            if( "com.mivorio.dev546104.app988566.AudioCacheUpdater.broadcast.SAVED".equals( action ) ) {
                String key = intent.getStringExtra(
                        "com.mivorio.dev546104.app988566.extra.KEY"
                );
                if( key != null && key.length() > 0 ) {
                    String path =
                            intent.getStringExtra(
                                    "com.mivorio.dev546104.app988566.extra.PATH"
                            );
                    // PendingIntent.send throws CanceledException when the sender has cancelled
                    // the intent; autoplay is then skipped and handling continues.
                    if (intent.getBooleanExtra(
                            "com.mivorio.dev546104.app988566.extra.AUTOPLAY"
                            , false
                    )) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra(
                                        "com.mivorio.dev546104.app988566.extra.AUTOPLAY_INTENT"
                                );
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                            }
                        }
                    }
                    // Only keys still pending are counted down. An untracked key is just announced
                    // as downloaded.
                    if( isPendingDownload( key ) ) {
                        if( pendingDownloads != null ) {
                            pendingDownloads.remove( key );
                            if( pendingDownloads.isEmpty() )
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(
                                key
                                , path
                        );
                        --activeDownloadCount;
                        // The clamp keeps surplus replies from driving the count negative.
                        // Example: with a count of 1 and two completions the count goes to 0, then
                        // to -1, which resets to 0.
                        if( activeDownloadCount <= 0 ) {
                            activeDownloadCount = 0;
                            // With no download left running, the current map is saved if changes
                            // are newer than the last confirmed save, and then
                            // stopForeground(true) removes the progress notification.
                            if (hasPendingChanges()) {
                                startSaver(
                                        currentName
                                        , currentCache
                                );
                            }
                            stopForeground( true );
                        }
                    } else {
                        broadcastDownloaded(
                                key
                                , path
                        );
                    }
                }
            } else if( "com.mivorio.dev546104.app988566.AudioCacheUpdater.broadcast.CANCELLED".equals( action ) ) {
                // Cancelled and failed updates are not re-broadcast here; they only release the
                // pending key and count down exactly as a save does.
                String key = intent.getStringExtra(
                        "com.mivorio.dev546104.app988566.extra.KEY"
                );
                if (key != null && key.length() > 0) {
                    if( isPendingDownload( key ) ) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloadCount;
                        if( activeDownloadCount <= 0 ) {
                            activeDownloadCount = 0;
                            if( hasPendingChanges() ) {
                                startSaver(
                                        currentName
                                        , currentCache
                                );
                            }
                            stopForeground( true );
                        }
                    }
                }
            } else if( "com.mivorio.dev546104.app988566.AudioCacheUpdater.broadcast.ERROR".equals( action ) ) {
                String key = intent.getStringExtra(
                        "com.mivorio.dev546104.app988566.extra.KEY"
                );
                if (key != null && key.length() > 0) {
                    if( isPendingDownload( key ) ) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloadCount;
                        if( activeDownloadCount <= 0 ) {
                            activeDownloadCount = 0;
                            if( hasPendingChanges() ) {
                                startSaver(
                                        currentName
                                        , currentCache
                                );
                            }
                            stopForeground( true );
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheSaver. Each of SAVED, CANCELLED and ERROR is acted on only
     * for pendingSaveName, empties it, and then starts any queued load.
     */
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(
                Context context
                , Intent intent
        ) {
            String action = intent.getAction();
            if( "com.mivorio.dev546104.app988566.AudioCacheSaver.broadcast.SAVED".equals( action ) ) {
                String name = intent.getStringExtra(
                        "com.mivorio.dev546104.app988566.extra.FILENAME"
                );
                // Only the save being awaited counts. lastSavedTime takes the time the save started,
                // so a change made while it ran still counts as pending.
                if( name != null && name.equals( pendingSaveName ) ) {
                    lastSavedTime = saveStartedTime;
                    Intent i = new Intent();
                    i.setAction("com.mivorio.dev546104.app988566.AudioCache.broadcast.SAVED");
                    i.addCategory("android.intent.category.DEFAULT");
                    i.putExtra("com.mivorio.dev546104.app988566.extra.FILENAME", name);
                    broadcastManager.sendBroadcast(i);
                    pendingSaveName = "";
                    // A load queued behind the save runs only now, after the save has settled.
                    if (queuedName != null && queuedName.length() > 0) {
                        startLoader(queuedName);
                        queuedName = "";
                    }
                }
            } else if( "com.mivorio.dev546104.app988566.AudioCacheSaver.broadcast.CANCELLED".equals( action ) ) {
                String name = intent.getStringExtra(
                        "com.mivorio.dev546104.app988566.extra.FILENAME"
                );
                // A cancelled save leaves lastSavedTime untouched, so the changes stay pending.
                if( name != null && name.equals( pendingSaveName ) ) {
                    broadcastCancelled( name );
                    pendingSaveName = "";
                    if (queuedName != null && queuedName.length() > 0) {
                        startLoader(queuedName);
                        queuedName = "";
                    }
                }
            } else if( "com.mivorio.dev546104.app988566.AudioCacheSaver.broadcast.ERROR".equals( action ) ) {
                String name = intent.getStringExtra(
                        "com.mivorio.dev546104.app988566.extra.FILENAME"
                );
                // A failed save also leaves lastSavedTime alone, so the next point where downloads
                // settle, or onDestroy, tries the save again.
                if( name != null && name.equals( pendingSaveName ) ) {
                    broadcastError();
                    pendingSaveName = "";
                    if (queuedName != null && queuedName.length() > 0) {
                        startLoader(queuedName);
                        queuedName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts for every download, including downloads started for caches
     * that are no longer current. Each action branch first checks whether the reply concerns the
     * current cache.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(
                Context context
                , Intent intent
        ) {
            String action = intent.getAction();
            // requestDownload stores currentName in this extra, so it names the cache that was
            // current when the download began.
            String parentName = intent.getStringExtra(
                    "com.mivorio.dev546104.app988566.extra.AUDIO_CACHE_FILENAME"
            );

            boolean parentIsCurrent =
                    (parentName != null
                            && parentName.equals( currentName ))
                            ? true
                            : false;

            if( "com.mivorio.dev546104.app988566.FileDownloader.broadcast.DOWNLOADING".equals(action) ) {
                String key = intent.getStringExtra(
                        "com.mivorio.dev546104.app988566.extra.FROM_URI"
                );
                // A reply is applied when its cache is current, or when the current map already
                // holds the key. Example: a download for "B" while "A" is current is applied only
                // if "A" has the same key.
                if (key != null && key.length() > 0
                        && ( parentIsCurrent || currentCache.hasItem( key ) )
                ) {

                    String path = intent.getStringExtra(
                            "com.mivorio.dev546104.app988566.extra.TO_PATH"
                    );

                    currentCache.setItemStatus(
                            key
                            , CacheItem.CacheState.DOWNLOADING
                    );
                    // The key is tracked from this point, so a later DOWNLOADED, CANCELLED or
                    // ERROR for it counts down even when its cache is no longer current.
                    addPendingDownload(key);
                    Intent i = new Intent();
                    i.setAction("com.mivorio.dev546104.app988566.AudioCache.broadcast.DOWNLOADING");
                    i.addCategory("android.intent.category.DEFAULT");
                    i.putExtra("com.mivorio.dev546104.app988566.extra.FROM_URI", key);
                    i.putExtra("com.mivorio.dev546104.app988566.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(i);
                }
            }
            if( "com.mivorio.dev546104.app988566.FileDownloader.broadcast.DOWNLOADED".equals( action ) ) {
                String key = intent.getStringExtra(
                        "com.mivorio.dev546104.app988566.extra.FROM_URI"
                );
                if (key != null && key.length() > 0) {
                    if( parentIsCurrent || currentCache.hasItem( key ) ) {

                        String path = intent.getStringExtra(
                                "com.mivorio.dev546104.app988566.extra.TO_PATH"
                        );

                        // The item's flag is set before its status is changed, so the status
                        // listener already sees the flag set. deleteItem clears the flag once the
                        // file is gone.
                        currentCache.setItemFlag(
                                key
                                , true
                        );
                        currentCache.setItemStatus(
                                key
                                , CacheItem.CacheState.DOWNLOADED
                        );

                        if (intent.getBooleanExtra(
                                "com.mivorio.dev546104.app988566.extra.AUTOPLAY"
                                , false
                        )) {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra(
                                            "com.mivorio.dev546104.app988566.extra.AUTOPLAY_INTENT"
                                    );
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                }
                            }
                        }
                        // A completion counts when the download belongs to the current cache or is
                        // still tracked. Example: parent "B" with "A" current and the key not
                        // pending means it is not counted, and activeDownloadCount stays as it is.
                        boolean counted =
                                (!parentIsCurrent && !isPendingDownload(key))
                                        ? false
                                        : true;

                        // The key is released whether or not the completion was counted, so a
                        // stale key cannot make a later request for it return early.
                        if( pendingDownloads != null ) {
                            pendingDownloads.remove(key);
                            if( pendingDownloads.isEmpty() )
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(
                                key
                                , path
                        );
                        if (counted) {
                            --activeDownloadCount;
                            if( activeDownloadCount <= 0 ) {
                                activeDownloadCount = 0;
                                if( hasPendingChanges() ) {
                                    startSaver(
                                            currentName
                                            , currentCache
                                    );
                                }
                                stopForeground( true );
                            }
                        }
                    }
                    // A download for another cache is handed to AudioCacheUpdater with action
                    // SET_DOWNLOADED, so that cache's own record is updated. When the current map
                    // also holds the key, both updates happen. A missing parent name, key or path
                    // ends onReceive here.
                    if( !parentIsCurrent ) {
                        // child not yet saved to parent, do that here
                        String path = intent.getStringExtra(
                                "com.mivorio.dev546104.app988566.extra.TO_PATH"
                        );
                        // save downloaded child info in its parent
                        if (parentName == null || parentName.length() == 0)
                            return;
                        else if (key == null || key.length() == 0)
                            return;
                        else if (path == null || path.length() == 0)
                            return;
                        Intent i = new Intent(
                                "com.mivorio.dev546104.app988566.AudioCacheUpdater.action.SET_DOWNLOADED"
                                , null
                                , getApplicationContext()
                                , AudioCacheUpdater.class
                        );
                        // All of the downloader's extras are copied, including AUTOPLAY and
                        // AUTOPLAY_INTENT, before the three extras the updater reads are set
                        // explicitly.
                        if (intent != null)
                            i.putExtras(
                                    intent.getExtras()
                            );
                        i.putExtra(
                                "com.mivorio.dev546104.app988566.extra.AUDIO_CACHE_FILENAME"
                                , parentName
                        );
                        i.putExtra(
                                "com.mivorio.dev546104.app988566.extra.KEY"
                                , key
                        );
                        i.putExtra(
                                "com.mivorio.dev546104.app988566.extra.PATH"
                                , path
                        );
                        ContextCompat.startForegroundService(
                                AudioCacheService.this
                                , i
                        );
                    }
                }
            }
            if( "com.mivorio.dev546104.app988566.FileDownloader.broadcast.PROGRESS".equals( action ) ) {
                String key = intent.getStringExtra(
                        "com.mivorio.dev546104.app988566.extra.FROM_URI"
                );
                if( key != null && key.length() > 0
                        && ( parentIsCurrent || currentCache.hasItem( key ) )
                ) {

                    long progress = intent.getLongExtra(
                            "com.mivorio.dev546104.app988566.extra.PROGRESS_BYTES"
                            , 0L
                    );
                    long total = intent.getLongExtra(
                            "com.mivorio.dev546104.app988566.extra.TOTAL_BYTES"
                            , 0L
                    );

                    String path = intent.getStringExtra(
                            "com.mivorio.dev546104.app988566.extra.TO_PATH"
                    );
                    // file name part of the path
                    String name = "";
                    // Keeps only the text after the last separator. "/data/a/song.mp3" gives
                    // "song.mp3"; with no '/', "C:\b\x.mp3" gives "x.mp3"; a path with no
                    // separator is used whole.
                    if( path != null ) {
                        int split = path.lastIndexOf( '/' );
                        if( split < 0 )
                            split = path.lastIndexOf( '\\' );
                        name = path;
                        if( split >= 0 )
                            name = path.substring( split + 1 );
                    }

                    // The byte counts are cast to int for setProgress. Values above 2147483647 do
                    // not fit, and the cast keeps only their low 32 bits.
                    Notification notification =
                            getNotificationBuilder()
                            .setContentText( name )
                            .setProgress(
                                    (int)(total)
                                    , (int)(progress)
                                    , false
                            )
                            .build();
                    // Posting with the same id that startForeground used replaces the foreground
                    // notification in place instead of adding a second one.
                    notificationManager.notify(
                            R.id.audio_download_notification
                            , notification
                    );
                }
            }
            if( "com.mivorio.dev546104.app988566.FileDownloader.broadcast.CANCELLED".equals( action ) ) {
                String key = intent.getStringExtra(
                        "com.mivorio.dev546104.app988566.extra.FROM_URI"
                );
                if( key != null && key.length() > 0
                        && ( parentIsCurrent || currentCache.hasItem( key ) )
                ) {

                    // The status is set to CANCELLED before the bookkeeping, and then the key is
                    // counted down exactly as in the DOWNLOADED branch.
                    currentCache.setItemStatus(
                            key
                            , CacheItem.CacheState.CANCELLED
                    );
                    if ( parentIsCurrent || isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloadCount;
                        if( activeDownloadCount <= 0 ) {
                            activeDownloadCount = 0;
                            if( hasPendingChanges() ) {
                                startSaver(
                                        currentName
                                        , currentCache
                                );
                            }
                            stopForeground( true );
                        }
                    }
                }
            }
            if( "com.mivorio.dev546104.app988566.FileDownloader.broadcast.ERROR".equals( action ) ) {
                String key = intent.getStringExtra(
                        "com.mivorio.dev546104.app988566.extra.FROM_URI"
                );
                if( key != null && key.length() > 0
                        && (parentIsCurrent || currentCache.hasItem( key ) )
                ) {

                    currentCache.setItemStatus(
                            key
                            , CacheItem.CacheState.ERROR
                    );
                    String message = intent.getStringExtra(
                            "com.mivorio.dev546104.app988566.extra.ERROR_MESSAGE"
                    );
                    // A downloader message is passed on together with the key. Without one,
                    // broadcastError sends an ERROR whose FILE extra is empty.
                    if( message != null && message.length() > 0 ) {
                        Intent i = new Intent();
                        i.setAction("com.mivorio.dev546104.app988566.AudioCache.broadcast.ERROR");
                        i.addCategory("android.intent.category.DEFAULT");
                        i.putExtra("com.mivorio.dev546104.app988566.extra.ERROR_MESSAGE", message);
                        i.putExtra("com.mivorio.dev546104.app988566.extra.FILE", key);
                        broadcastManager.sendBroadcast(i);
                    } else {
                        broadcastError();
                    }
                    if ( parentIsCurrent || isPendingDownload(key) ) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloadCount;
                        if( activeDownloadCount <= 0 ) {
                            activeDownloadCount = 0;
                            if( hasPendingChanges() ) {
                                startSaver(
                                        currentName
                                        , currentCache
                                );
                            }
                            stopForeground( true );
                        }
                    }
                }
            }
        }
    }

    /**
     * The service has a map before onCreate runs, but without a status listener; onCreate attaches
     * statusCallback to it.
     */
    public AudioCacheService() {
        currentCache = new AudioCacheMap(
                defaultCacheSize(),
                deleteCallback
        );
    }

    // ----------------------------------------------------
    // AudioCacheManager interface
    // ----------------------------------------------------
    public boolean hasItem(
            String key
    ) {
        // currentCache is null only after onDestroy. The queries then answer false,
        // CacheItem.empty() or an empty string instead of reaching a map.
        if( currentCache != null )
            return currentCache.hasItem( key );

        return false;
    }

    public boolean isReady(
            String key
    ) {
        if( currentCache != null )
            return currentCache.isReady( key );

        return false;
    }

    public CacheItem getItem(
            String key
    ) {
        if( currentCache != null )
            return currentCache.getItem( key );
        else
            return CacheItem.empty( );
    }
    public String getFilePath(
            String key
    ) {
        if( currentCache != null )
            return currentCache.getFilePath( key );
        return "";
    }
    public String getDisplayName(
            String key
    ) {
        if( currentCache != null )
            return currentCache.getDisplayName( key );
        return "";
    }
    /**
     * Returns true when the key is already in flight, already on disk, or a new download was
     * started. Returns false for a null or empty key, no map, or no network. Example: without
     * overwrite, a ready key whose file exists is marked READY and announced as ALREADY_IN_CACHE,
     * while a ready key whose file is missing is downloaded again.
     */
    public boolean requestDownload(
            String key
            , boolean overwrite
            , boolean autoplay
            , PendingIntent autoplayIntent
    ) {
        if( isPendingDownload( key ) )
            return true;

        // The foreground notification and activeDownloadCount are raised only for a download that
        // starts below, since only its DOWNLOADED, CANCELLED or ERROR gives the unit back.
        if( currentCache != null && key != null && key.length() > 0) {

            boolean needDownload = overwrite;
            if( !needDownload ) {
                if( currentCache.isReady( key ) ) {
                    String fpath =
                            currentCache.getFilePath(key);
                    File file = new File(fpath);
                    if (!file.exists()) {
                        needDownload = true;
                    } else {
                        // already cached
                        currentCache.setItemStatus(
                                key
                                , CacheItem.CacheState.READY
                        );
                        broadcastAlreadyInCache(
                                key
                                , fpath
                        );
                        return true;
                    }
                } else {
                    needDownload = true;
                }
            }
            if( needDownload ) {
                // download now
                if( NetworkStatus.isAvailable() ) {
                    // request foreground
                    startForegroundNotification(
                            getNotificationBuilder()
                                    .setContentText( "" )
                                    .build()
                    );
                    // QUEUED is set before the downloader starts, so cancelDownload, which accepts
                    // QUEUED or DOWNLOADING, can cancel the item straight away.
                    currentCache.setItemStatus(
                            key
                            , CacheItem.CacheState.QUEUED
                    );

                    // Creates the cache directory and any missing parent directories before the
                    // target path inside it is assigned.
                    new File(
                            currentCache.getDirectory()
                    ).mkdirs();

                    // The new path is stored in the map first, so TO_PATH below and later
                    // getFilePath calls agree.
                    currentCache.setFilePath(
                            key
                            , currentCache.createFilePath(key)
                    );

                    Intent i = new Intent(
                            this
                            , FileDownloader.class
                    );
                    i.putExtra(
                            "com.mivorio.dev546104.app988566.extra.FROM_URI"
                            ,key
                    );
                    i.putExtra(
                            "com.mivorio.dev546104.app988566.extra.TO_PATH"
                            , currentCache.getFilePath(key)
                    );
                    i.putExtra(
                            "com.mivorio.dev546104.app988566.extra.ACCEPT_HEADER"
                            ,"audio/*"
                    );
                    i.putExtra(
                            "com.mivorio.dev546104.app988566.extra.AUTOPLAY"
                            ,autoplay
                    );
                    // Records the owning cache by name, so replies can be told apart by
                    // FileDownloaderReceiver after selectCache switches to another cache.
                    i.putExtra(
                            "com.mivorio.dev546104.app988566.extra.AUDIO_CACHE_FILENAME"
                            , currentName
                    );
                    i.putExtra(
                            "com.mivorio.dev546104.app988566.extra.TIMESTAMP"
                            , System.currentTimeMillis()
                    );
                    if( autoplayIntent != null )
                        i.putExtra(
                                "com.mivorio.dev546104.app988566.extra.AUTOPLAY_INTENT"
                                , autoplayIntent
                        );
                    i.putExtra(
                            "com.mivorio.dev546104.app988566.extra.OVERWRITE"
                            , false
                    );

                    ArrayList<String> mimeTypes =
                            new ArrayList<>();
                    mimeTypes.add( "text/html" );
                    i.putStringArrayListExtra(
                            "com.mivorio.dev546104.app988566.extra.UNACCEPTABLE_MIME_TYPES"
                            , mimeTypes
                    );
                    startService( i );
                    // The key is tracked only after the service start, so a repeated request for
                    // the same key returns true at the top of this method.
                    addPendingDownload( key );

                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Plain download: no forced overwrite and no autoplay.
     */
    public boolean downloadItem(String key) {
        return requestDownload(
                key
                ,false
                ,false
                ,null
        );
    }
    public void selectCache(String keyfile) {
        // keyfile must not be null, because its length is read before any check. Selecting the
        // current name does nothing. With no name yet, the new name is adopted and the unnamed
        // entries are merged into it. Otherwise the old map is saved under the old name and the
        // new one is selected without merging.
        if( keyfile.length() > 0 ) {
            if( currentCache != null ) {
                if( keyfile.equals( currentName ) ) {
                    // no change
                    return;
                }
                if( currentName == null || !(currentName.length() > 0) ) {
                    // don't currently have a cache, load requested key instead
                    setCurrentCache(
                            keyfile
                            , true
                    );
                    return;
                } else {
                    // have a cache already, save first
                    saveCurrent();
                }
            }
            setCurrentCache( keyfile, false );
        }
    }

    /**
     * Needs a map, a non-empty key, a network connection and a ready item; otherwise it returns
     * false. A ready item returns true even when its path is empty or its file is already gone.
     */
    public boolean deleteItem(String key) {
        if( currentCache != null ) {
            if( key != null && key.length() > 0 ) {
                if( NetworkStatus.isAvailable() ) {
                    if( currentCache.isReady(key) ) {
                        String path =
                                currentCache.getFilePath(key);
                        if( path != null && path.length() > 0 ) {
                            File file = new File( path );
                            if( file.exists() ) {
                                // The file is deleted in the background. Flag, status and DELETED
                                // broadcast follow only when the deletion succeeds; a failure
                                // sends an ERROR with the formatted message.
                                new FileDeleteTask(
                                        new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public void onComplete(
                                                    boolean ok
                                            ) {
                                                if (ok) {
                                                    currentCache.setItemFlag(
                                                            key
                                                            , false
                                                    );
                                                    currentCache.setItemStatus(
                                                            key
                                                            , CacheItem.CacheState.READY
                                                    );
                                                    broadcastDeleted(
                                                            key
                                                            , path
                                                    );
                                                } else {
                                                    broadcastErrorMessage(
                                                            key
                                                            , getString(
                                                                    R.string.unable_to_delete_file
                                                                    , path
                                                            )
                                                    );
                                                }
                                            }
                                        }
                                ).execute(
                                        path
                                );
                            } else {
                                // With the file already missing, the flag and status are reset at
                                // once and no DELETED broadcast is sent.
                                currentCache.setItemFlag(
                                        key
                                        , false
                                );
                                currentCache.setItemStatus(
                                        key
                                        , CacheItem.CacheState.READY
                                );
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public String getCacheDirectory() {
        if( currentCache != null )
            return currentCache.getDirectory();
        return "";
    }

    public void cancelDownload(
            String key
    ) {
        if( currentCache != null ) {
            if (key != null && key.length() > 0) {
                final CacheItem.CacheState status =
                        currentCache.getStatus(key);

                // Only a queued or running download is cancelled. The item's status changes later,
                // when the downloader's CANCELLED reply reaches FileDownloaderReceiver.
                if (status == CacheItem.CacheState.QUEUED
                        || status == CacheItem.CacheState.DOWNLOADING
                ) {
                    Intent cancelIntent =
                            new Intent(
                                    "com.mivorio.dev546104.app988566.FileDownloader.action.CANCEL"
                                    , null
                                    , getApplicationContext()
                                    , FileDownloader.class
                            );
                    cancelIntent.putExtra(
                            "com.mivorio.dev546104.app988566.extra.FROM_URI"
                            , key
                    );
                    cancelIntent.putExtra(
                            "com.mivorio.dev546104.app988566.extra.TIMESTAMP"
                            , System.currentTimeMillis()
                    );
                    cancelIntent.putExtra(
                            "com.mivorio.dev546104.app988566.extra.AUDIO_CACHE_FILENAME"
                            , currentName
                    );
                    this.startService(cancelIntent);
                }
            }
        }
    }

    //------------------------------------------------------------------------------

    public void queueMergeAndDelete(
            String name
    ) {
        // name must not be null, since its length is read first. Marked names and the current name
        // are skipped. The loader is started in merge mode directly rather than through
        // startLoader, so pendingLoadName is not touched and a normal load is neither blocked nor
        // replaced.
        if( name.length() > 0 && !isMarkedNotFound( this, name ) && !name.equals( currentName ) ) {
            Intent loaderIntent =
                    new Intent( this, AudioCacheLoader.class );
            loaderIntent.putExtra(
                    "com.mivorio.dev546104.app988566.extra.FILENAME"
                    , name
            );
            loaderIntent.putExtra(
                    "com.mivorio.dev546104.app988566.extra.MERGE_AND_DELETE"
                    , true
            );
            startService( loaderIntent );
        }
    }

    //------------------------------------------------------------------------------
    // Local broadcasts

    final void broadcastError() {
        // Generic error with an empty FILE extra and no message, used when a load, a save or a
        // download fails without text.
        Intent i = new Intent();
        i.setAction("com.mivorio.dev546104.app988566.AudioCache.broadcast.ERROR");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.mivorio.dev546104.app988566.extra.FILE", "");
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastErrorMessage(
            String name
            , String message
    ) {
        // Same ERROR action as broadcastError, but carrying a message and the item or file it
        // concerns.
        Intent i = new Intent();
        i.setAction("com.mivorio.dev546104.app988566.AudioCache.broadcast.ERROR");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.mivorio.dev546104.app988566.extra.ERROR_MESSAGE", message);
        i.putExtra("com.mivorio.dev546104.app988566.extra.FILE", name);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastCancelled(
            String name
    ) {
        // Shared by cancelled loads and cancelled saves, which therefore reach listeners with the
        // same action and a FILENAME extra.
        Intent i = new Intent();
        i.setAction("com.mivorio.dev546104.app988566.AudioCache.broadcast.CANCELLED");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.mivorio.dev546104.app988566.extra.FILENAME", name);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastLoaded(
            String name
    ) {
        // Sent after a normal load of the current cache and after a merge, both times once
        // lastChangedTime has been stamped.
        Intent i = new Intent();
        i.setAction("com.mivorio.dev546104.app988566.AudioCache.broadcast.LOADED");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.mivorio.dev546104.app988566.extra.FILENAME", name);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastDownloaded(
            String key,
            String path
    ) {
        // Sent for every finished download, whether or not it was counted, and for updater SAVED
        // replies.
        Intent i = new Intent();
        i.setAction("com.mivorio.dev546104.app988566.AudioCache.broadcast.DOWNLOADED");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.mivorio.dev546104.app988566.extra.FROM_URI", key);
        i.putExtra("com.mivorio.dev546104.app988566.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastAlreadyInCache(
            String key,
            String path
    ) {
        // Sent instead of starting a download when the item is ready and its file exists; the path
        // is the stored one.
        Intent i = new Intent();
        i.setAction("com.mivorio.dev546104.app988566.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.mivorio.dev546104.app988566.extra.FROM_URI", key);
        i.putExtra("com.mivorio.dev546104.app988566.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastDeleted(
            String key,
            String path
    ) {
        // Used both by the map's deleteCallback and by deleteItem after a successful file
        // deletion.
        Intent i = new Intent();
        i.setAction("com.mivorio.dev546104.app988566.AudioCache.broadcast.DELETED");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.mivorio.dev546104.app988566.extra.FROM_URI", key);
        i.putExtra("com.mivorio.dev546104.app988566.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(i);
    }

    // ----------------------------------------------------
    // Cache updates

    public void setItemFlag(
            String key
            , boolean pinned
    ) {
        // These setters only forward to the current map. Any broadcast or change stamp comes from
        // the map calling statusCallback.
        if( currentCache != null )
            currentCache.setItemFlag( key, pinned );
    }

    public void setItemStatus(
            String key
            , CacheItem.CacheState status
    ) {
        if( currentCache != null )
            currentCache.setItemStatus( key, status );
    }

    public void setItemSize(
            String key
            , int size
    ) {
        if( currentCache != null )
            currentCache.setItemSize( key, size );
    }

    public void setItemProgress(
            String key
            , int size
            , CacheItem.CacheState status
    ) {
        if( currentCache != null )
            currentCache.setItemProgress( key, size, status );
    }

    /**
     * Registers the current map under its name, so the saver can find it, and then saves it.
     */
    private void saveCurrent() {
        AudioCacheService.registerCache(
                currentName
                , currentCache
        );
        saveCache( currentName );
    }

    /**
     * The map saved is always currentCache, whatever name is given. A SAVE_CACHE request naming
     * another file therefore writes the current map under that name.
     */
    private void saveCache(final String name) {
        startSaver( name, currentCache );
    }

    /**
     * Saves only when a status change is newer than the last confirmed save; onDestroy uses it for
     * a final save.
     */
    private void saveIfChanged() {
        if( hasPendingChanges() ) {
            startSaver( currentName, currentCache );
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding returns a ServiceBinder wrapping this instance, so bound clients can call the
        // AudioCacheManager methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true means the system calls onRebind, not onBind, when clients bind again
        // after all have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // CacheSettings is initialised first, before any map or receiver is set up.
        CacheSettings.init(this);

        this.broadcastManager =
                LocalBroadcastManager.getInstance(this);

        notificationManager =
                (NotificationManager)
                        getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on, and notifications posted there need
        // one. A low-importance channel keeps the progress notification quiet.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
        {
            NotificationChannel channel =
                    new NotificationChannel(
                            "audio_cache",
                            getString( R.string.audio_manager_notification_channel ),
                            NotificationManager.IMPORTANCE_LOW
                    );
            // Configure the notification channel.
            channel.setLockscreenVisibility( Notification.VISIBILITY_SECRET );
            channel.setShowBadge( false );
            channel.enableLights( false );
            channel.enableVibration( false );
            notificationManager.createNotificationChannel(channel);
        }

        // A missing map, or the shared AudioCacheMap.EMPTY, is replaced with a private map, so the
        // status listener below is never attached to the shared empty instance.
        if( currentCache == null || currentCache == AudioCacheMap.EMPTY ) {
            currentCache = new AudioCacheMap(
                    defaultCacheSize(),
                    deleteCallback
            );
        }
        currentCache.statusListener = statusCallback;

        // Each receiver is registered at most once; its field is null only before the first
        // onCreate and after onDestroy. Each filter adds CATEGORY_DEFAULT to match the category
        // the senders set.
        if( downloaderReceiver == null ) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.mivorio.dev546104.app988566.FileDownloader.broadcast.DOWNLOADED"
                    );
            filter.addAction( "com.mivorio.dev546104.app988566.FileDownloader.broadcast.DOWNLOADING" );
            filter.addAction( "com.mivorio.dev546104.app988566.FileDownloader.broadcast.PROGRESS" );
            filter.addAction( "com.mivorio.dev546104.app988566.FileDownloader.broadcast.CANCELLED" );
            filter.addAction( "com.mivorio.dev546104.app988566.FileDownloader.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            downloaderReceiver = new FileDownloaderReceiver();
            if( downloaderReceiver != null )
                broadcastManager.registerReceiver(
                        downloaderReceiver,
                        filter
                );
        }

        if( saverReceiver == null ) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.mivorio.dev546104.app988566.AudioCacheSaver.broadcast.SAVED"
                    );
            filter.addAction( "com.mivorio.dev546104.app988566.AudioCacheSaver.broadcast.CANCELLED" );
            filter.addAction( "com.mivorio.dev546104.app988566.AudioCacheSaver.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            saverReceiver = new AudioCacheSaverReceiver();
            if( saverReceiver != null ) {
                broadcastManager.registerReceiver(
                        saverReceiver,
                        filter
                );
                // A new registration starts with no save awaited, so the first startSaver is not
                // mistaken for a duplicate.
                pendingSaveName = "";
            }
        }

        if( loaderReceiver == null ) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.mivorio.dev546104.app988566.AudioCacheLoader.broadcast.LOADED"
                    );
            filter.addAction( "com.mivorio.dev546104.app988566.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
            filter.addAction( "com.mivorio.dev546104.app988566.AudioCacheLoader.broadcast.CANCELLED" );
            filter.addAction( "com.mivorio.dev546104.app988566.AudioCacheLoader.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            loaderReceiver = new AudioCacheLoaderReceiver();
            if( loaderReceiver != null ) {
                broadcastManager.registerReceiver(
                        loaderReceiver,
                        filter
                );
                // Likewise, the first load after registration is never suppressed as a repeat.
                pendingLoadName = "";
            }
        }

        if( updaterReceiver == null ) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.mivorio.dev546104.app988566.AudioCacheUpdater.broadcast.SAVED"
                    );
            filter.addAction( "com.mivorio.dev546104.app988566.AudioCacheUpdater.broadcast.CANCELLED" );
            filter.addAction( "com.mivorio.dev546104.app988566.AudioCacheUpdater.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if( updaterReceiver != null ) {
                broadcastManager.registerReceiver(
                        updaterReceiver,
                        filter
                );
            }
        }
    }

    @Override
    public int onStartCommand(
            Intent intent
            , int flags
            , int startId
    ) {
        // intent and its action must be non-null, since both are dereferenced directly.
        // START_NOT_STICKY keeps the system from restarting the service with a null intent after
        // it is killed.
        String action = intent.getAction();
        // START carries no work. Starting the service is enough, because onCreate has already
        // registered the receivers.
        if( action.equals( "com.mivorio.dev546104.app988566.AudioCache.action.START" ) ) {

        } else if( action.equals( "com.mivorio.dev546104.app988566.AudioCache.action.SAVE_CACHE" ) ) {
            String keyFile = intent.getStringExtra( "com.mivorio.dev546104.app988566.extra.FILENAME" );
            // With no file name given, the current name is used. If that is empty as well,
            // startSaver returns without doing anything.
            if( (keyFile == null || keyFile.length() == 0)
                    && currentName != null && currentName.length() > 0 )
                keyFile = currentName; // save current if no specific request
            boolean needSave = true;
            if (intent.getBooleanExtra(
                    "com.mivorio.dev546104.app988566.extra.ONLY_IF_CHANGED"
                    ,false
            ) ) {
                // With ONLY_IF_CHANGED, the save runs only when a status change is newer than the
                // last confirmed save.
                needSave = hasPendingChanges();
            }
            if( needSave )
                saveCache( keyFile );
        }
        else if( action.equals( "com.mivorio.dev546104.app988566.AudioCache.action.LOAD_CACHE" ) ) {
            String keyFile = intent.getStringExtra( "com.mivorio.dev546104.app988566.extra.FILENAME" );
            if( (keyFile == null || keyFile.length() == 0)
                    && currentName != null && currentName.length() > 0 )
                keyFile = currentName; // load current if no specific request
            // The loader is started without changing currentName. A LOADED reply for a name other
            // than the current one is then ignored by the normal-mode branch of the loader
            // receiver.
            startLoader( keyFile );
        }
        else if( action.equals( "com.mivorio.dev546104.app988566.AudioCache.action.SET_ITEM" ) ) {
            // Enum valueOf throws IllegalArgumentException for an unknown state name and
            // NullPointerException when the STATUS extra is missing.
            setItemStatus(
                    intent.getStringExtra( "com.mivorio.dev546104.app988566.extra.FROM_URI" )
                    , CacheItem.CacheState.valueOf( intent.getStringExtra( "com.mivorio.dev546104.app988566.extra.STATUS" ) )
            );
        }
        else if( action.equals( "com.mivorio.dev546104.app988566.AudioCache.action.DOWNLOAD" ) ) {
            requestDownload(
                    intent.getStringExtra( "com.mivorio.dev546104.app988566.extra.FROM_URI" )
                    , intent.getBooleanExtra( "com.mivorio.dev546104.app988566.extra.OVERWRITE", false )
                    , intent.getBooleanExtra( "com.mivorio.dev546104.app988566.extra.AUTOPLAY", false )
                    , intent.getParcelableExtra( "com.mivorio.dev546104.app988566.extra.AUTOPLAY_INTENT" )
            );
        }
        else if( action.equals( "com.mivorio.dev546104.app988566.AudioCache.action.DELETE" ) ) {
            deleteItem(
                    intent.getStringExtra( "com.mivorio.dev546104.app988566.extra.FROM_URI" )
            );
        }

        // START_NOT_STICKY is returned for every action, including an unknown one, which is
        // ignored.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy( ) {
        // The receivers are removed first, so no reply can reach the service once its map is
        // detached and dropped.
        if( downloaderReceiver != null ) {
            broadcastManager.unregisterReceiver(
                    downloaderReceiver
            );
            downloaderReceiver = null;
        }
        if( saverReceiver != null ) {
            broadcastManager.unregisterReceiver(
                    saverReceiver
            );
            saverReceiver = null;
            // pendingSaveName is emptied before saveIfChanged, so the final save is not dropped as
            // a duplicate of a save still awaited.
            pendingSaveName = "";
        }
        if( loaderReceiver != null ) {
            broadcastManager.unregisterReceiver(
                    loaderReceiver
            );
            loaderReceiver = null;
            pendingLoadName = "";
        }
        if( updaterReceiver != null ) {
            broadcastManager.unregisterReceiver(
                    updaterReceiver
            );
            updaterReceiver = null;
        }

        // startSaver registers the current map under currentName in the static registry, so the
        // map outlives this instance while the saver writes it.
        saveIfChanged();
        if( currentCache != null ) {
            // The listeners are detached so the registered map no longer calls back into the
            // destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

}
