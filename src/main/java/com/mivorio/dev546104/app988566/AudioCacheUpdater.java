/*
 * Finds the target cache in three steps, the map registered in AudioCacheService, then the saved
 * file, then a new map, so the update goes through even when that cache was never created. The
 * chosen map is changed in place and written with AudioCacheSaver.write.
 */
package com.mivorio.dev546104.app988566;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: action.SET_DOWNLOADED
 * marks extra.KEY downloaded to extra.PATH in the cache named extra.AUDIO_CACHE_FILENAME and saves
 * it. Runs in the foreground, as it is started with startForegroundService. Replies with
 * broadcast.SAVED or ERROR, carrying the extras it was started with (autoplay ones included).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra("com.mivorio.dev546104.app988566.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev546104.app988566.extra.KEY");
        String action = "com.mivorio.dev546104.app988566.AudioCacheUpdater.broadcast.SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(name);
            // Example: with nothing registered and no file, read returns null, and a new map with
            // the default capacity takes the entry.
            if (cache == null)
                cache = AudioCacheLoader.read(this, name);
            if (cache == null)
                cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            // setFilePath keeps only the file name of extra.PATH, relative to the cache folder.
            cache.setFilePath(key, intent.getStringExtra("com.mivorio.dev546104.app988566.extra.PATH"));
            cache.setItemFlag(key, true);
            // The state is set last, so a status listener on a registered map finds the path and
            // the flag already set.
            cache.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
            // A map read from the file or created here is not registered, so the change then lives
            // only in the saved file.
            AudioCacheSaver.write(this, name, cache);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            action = "com.mivorio.dev546104.app988566.AudioCacheUpdater.broadcast.ERROR";
        }
        AudioCacheSaver.reply(this, action, intent);
    }
}
