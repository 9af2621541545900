/*
 * A static holder: init keeps the application context, not the caller's, so no activity or service
 * is held; context stays null until init runs.
 */
package com.mivorio.dev546104.app988566;

import android.content.Context;

/**
 * The application context the audio cache runs in, set when {@link AudioCacheService} is created;
 * its folder and the network state are read through it.
 */
public final class CacheSettings {

    static Context context;

    private CacheSettings() {
    }

    static void init(Context c) {
        context = c.getApplicationContext();
    }
}
