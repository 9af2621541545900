/*
 * Handles each request on the IntentService worker thread, one at a time. It reads the AudioItem
 * and type extras, opens the track's audio and inserts a media store entry built by describe(). It
 * then copies the bytes into that entry and points the default sound of that type at it. An
 * IOException becomes the error broadcast naming the track.
 */
package com.mivorio.dev546104.app988566;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a playlist's track the default ringtone, notification or alarm sound (RINGTONE_TYPE, a
 * RingtoneManager type): copies its audio, from the assets (AUDIO_FOLDER) or from its URL, into
 * the media store as that kind of sound and sets it through RingtoneManager. Answers with the
 * local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix of the extra keys and broadcast actions; senders and receivers must use the full
     * prefixed names. The error message extra has its own key without it.
     */
    private static final String PREFIX = "com.mivorio.dev546104.app988566.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        // With no type extra, the track becomes the phone ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            InputStream in = item.isAsset()
                    ? getAssets().open(AudioService.assetName(intent.getStringExtra(PREFIX + "AUDIO_FOLDER"), item.path))
                    : new URL(item.path).openStream();
            try {
                // The entry is made before any data is written; its folder and flags come from
                // describe().
                Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, describe(item, type));
                OutputStream out = getContentResolver().openOutputStream(uri);
                try {
                    byte[] buffer = new byte[8192];
                    for (int count; (count = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
                // Set only after the copy has been written and closed, so the default points at
                // complete audio.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = new Intent(PREFIX + "RINGTONE_SET");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            result = new Intent(PREFIX + "ERROR").putExtra("com.mivorio.dev546104.app988566.extra.ERROR_MESSAGE",
                    getString(R.string.ringtone_error_unable_to_set, item.title));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** The media store entry: the track's title and file name, flagged as the given kind of sound in its folder. */
    private static ContentValues describe(AudioItem item, int type) {
        // The file name is the part after the last '/'. audio/bell.mp3 gives bell.mp3, and a path
        // without '/' is kept whole, since lastIndexOf() gives -1.
        String name = item.path.substring(item.path.lastIndexOf('/') + 1);
        // Any other type, such as TYPE_ALL, goes to the ringtones folder.
        String folder = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // Guessed from the file extension; null when the extension is not known.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // From Android 10 the media store places the file from a relative folder. Older versions
        // need an absolute path in the public folder, which mkdirs() creates when missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
        } else {
            File directory = Environment.getExternalStoragePublicDirectory(folder);
            directory.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(directory, name).getPath());
        }
        return values;
    }
}
