/*
 * Static app settings read through a Context: no ad configuration, and the app's name found
 * through the string resource of its manifest label.
 */
package com.mivorio.dev546104.app988566;

import android.content.Context;

/** The app's settings that its screens read. */
public class AppConfig {

    /** The ad configuration of this app: 0, none, as the ad service here shows no ad (README). */
    public static int getAdConfigId(Context context) {
        return 0;
    }

    /** This app's id, as getAppName takes it: the string resource of its label in the manifest. */
    public static int getAppId(Context context) {
        // labelRes is 0 when the manifest label is a literal string rather than a resource, and
        // getAppName then has no string resource to look up.
        return context.getApplicationInfo().labelRes;
    }

    /** The name of the app whose id getAppId gave. */
    public static String getAppName(Context context, int appId) {
        return context.getString(appId);
    }
}
