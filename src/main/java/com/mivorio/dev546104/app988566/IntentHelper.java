/*
 * Turns links into intents: buildIntent picks SENDTO or VIEW by the scheme the caller passes,
 * openUri maps a link's host onto an activity class in this package and passes the path as an
 * extra, and openUrl views a URL.
 */
package com.mivorio.dev546104.app988566;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Builds and starts the intents that open links outside the web page. */
public class IntentHelper {

    /** An smsto: link writes a message (SENDTO); any other link is viewed. */
    public static Intent buildIntent(Uri uri, String scheme) {
        // The scheme is compared case-sensitively, so SMSTO is viewed rather than written to.
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /**
     * Opens the app's screen that a mivorio: link names by its class, e.g.
     * mivorio://Website746628/index.html; a path is the page that the web screen shows. Returns
     * false when the app has no such screen.
     */
    public static boolean openUri(Activity activity, Uri uri) {
        if (uri.getHost() == null) {
            return false;
        }
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + uri.getHost());
        // Checked before starting, so a host that names no activity returns false instead of
        // throwing.
        if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
            return false;
        }
        // The path keeps its leading slash, e.g. /index.html; an empty path sends no
        // NAVIGATION_PAGE extra.
        if (uri.getPath() != null && !uri.getPath().isEmpty()) {
            intent.putExtra(activity.getPackageName() + ".NAVIGATION_PAGE", uri.getPath());
        }
        activity.startActivity(intent);
        return true;
    }

    /** Views a URL in the app that takes it; throws ActivityNotFoundException when none does. */
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
