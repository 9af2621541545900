/*
 * An IntentService that restores one cache file. onHandleIntent loads it through read, registers
 * the map with AudioCacheService, and always replies through AudioCacheSaver.reply, however the
 * load ended. read is static and is also used by AudioCacheUpdater when no map is registered under
 * a name.
 */
package com.mivorio.dev546104.app988566;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Loads the cache file named by extra.FILENAME from the app's files and registers its map with
 * {@link AudioCacheService} under that name. Replies with broadcast.LOADED, FILE_NOT_FOUND or
 * ERROR, carrying the extras it was started with.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** The map saved under name, or null when there is no such file. */
    static AudioCacheMap read(Context context, String name) throws IOException, JSONException {
        // getFileStreamPath resolves the name inside the app's private files folder, the same
        // place where AudioCacheSaver.write creates it with openFileOutput.
        File file = context.getFileStreamPath(name);
        if (!file.exists())
            return null;
        // The whole file is read into one array sized by its length; if the file is shorter by the
        // time it is read, readFully throws an EOFException, which is an IOException.
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        // The capacity comes from AudioCacheService.defaultCacheSize and not from the file, so
        // when the file holds more items, the least recently used ones beyond that capacity are
        // evicted while loading and their files are deleted.
        return AudioCacheMap.fromJson(new JSONObject(new String(data, "UTF-8")), AudioCacheService.defaultCacheSize());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra("com.mivorio.dev546104.app988566.extra.FILENAME");
        String action = "com.mivorio.dev546104.app988566.AudioCacheLoader.broadcast.LOADED";
        try {
            AudioCacheMap cache = read(this, name);
            // A missing file gets its own FILE_NOT_FOUND reply, and nothing is registered.
            if (cache == null)
                action = "com.mivorio.dev546104.app988566.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            else
                AudioCacheService.registerCache(name, cache);
        } catch (IOException | JSONException e) {
            // A read or parse failure turns into the ERROR reply, and no map is registered.
            e.printStackTrace();
            action = "com.mivorio.dev546104.app988566.AudioCacheLoader.broadcast.ERROR";
        }
        AudioCacheSaver.reply(this, action, intent);
    }
}
