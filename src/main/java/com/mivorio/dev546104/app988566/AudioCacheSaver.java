/*
 * A foreground IntentService that saves one registered cache: onHandleIntent looks the map up by
 * name in AudioCacheService, writes it as UTF-8 JSON to the app's private file of the same name,
 * and broadcasts the result. Its static helpers are shared by the other cache workers:
 * notification for the foreground state, write for the file format that AudioCacheLoader.read
 * parses, and reply for the local broadcast.
 */
package com.mivorio.dev546104.app988566;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves the map that {@link AudioCacheService} registered under extra.FILENAME to the app's file
 * of that name. Runs in the foreground, as it is started with startForegroundService. Replies with
 * broadcast.SAVED or ERROR, carrying the extras it was started with.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification the cache's workers show while they write a cache file. */
    static Notification notification(Context context) {
        // On Android 8 and later, the channel "audio_cache" must already exist for this
        // notification to be shown.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    static void write(Context context, String name, AudioCacheMap cache) throws IOException, JSONException {
        // The whole JSON text is built, under the map's lock inside toJson, before the file is
        // opened, so a failed serialization leaves the old file as it was.
        byte[] data = cache.toJson().toString().getBytes("UTF-8");
        try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(data);
        }
    }

    /** Broadcasts a worker's reply to AudioCacheService, with the extras of its request. */
    static void reply(Context context, String action, Intent request) {
        Intent broadcast = new Intent(action);
        // A receiver's filter must then list CATEGORY_DEFAULT, because each category of an intent
        // has to be in the filter for the intent to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets the receiver tell which file and which request the
        // reply is for.
        broadcast.putExtras(request);
        // LocalBroadcastManager delivers the reply only inside this process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service enters the foreground in onCreate, before any intent is handled, as a
        // service started with startForegroundService must do promptly.
        startForeground(R.id.audio_cache_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra("com.mivorio.dev546104.app988566.extra.FILENAME");
        String action = "com.mivorio.dev546104.app988566.AudioCacheSaver.broadcast.SAVED";
        // The lookup happens before the try, but a missing map still ends in ERROR through the
        // IOException thrown below.
        AudioCacheMap cache = AudioCacheService.getCache(name);
        try {
            if (cache == null)
                throw new IOException("No cache registered as " + name);
            write(this, name, cache);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            action = "com.mivorio.dev546104.app988566.AudioCacheSaver.broadcast.ERROR";
        }
        reply(this, action, intent);
    }
}
