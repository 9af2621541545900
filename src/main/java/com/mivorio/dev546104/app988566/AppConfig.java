package com.mivorio.dev546104.app988566;

import android.content.Context;

/** The app's settings that its screens read. */
public class AppConfig {

    /** The ad configuration of this app: 0, none, as the ad service here shows no ad (README). */
    public static int getAdConfigId(Context context) {
        return 0;
    }
}
