/*
 * Two stateless Uri helpers: createIntent returns its Uri unchanged, and toFallbackUri only
 * lowercases the scheme through normalizeScheme.
 */
package com.mivorio.dev546104.app988566;

import android.net.Uri;

/** Makes the Uris that the web screen's intents carry. */
public class IntentFactory {

    /**
     * The Uri for the intent of a link. The code (5432, 5418, 5383) carries no meaning that the
     * app shows, so the Uri is handed on as it is.
     */
    public static Uri createIntent(Uri uri, int code) {
        return uri;
    }

    /** The Uri to open outside the app for a link that the page does not load. */
    public static Uri toFallbackUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
