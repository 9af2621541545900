/*
 * Static helpers with no state that read or rebuild android.net.Uri values and plain strings, so
 * they can be called in any order.
 */
package com.mivorio.dev546104.app988566;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/** Tells the web screen's links apart and words them for messages. */
public class UriUtils {

    /** The link as a reader sees it, with escapes such as %20 decoded. */
    public static String describe(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** A tel: link with only the number to dial, e.g. tel:555-0100 gives tel:5550100. */
    public static Uri extractNumber(Uri uri) {
        return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
    }

    public static boolean isIntentUri(Uri uri) {
        // The match is exact and case-sensitive; a link with no scheme gives null, which simply
        // fails to match.
        return "intent".equals(uri.getScheme());
    }

    public static boolean isMivorioUri(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    /** Drops an intent: link's #Intent;...;end part, which means nothing to a reader. */
    public static String sanitize(String text) {
        int end = text.indexOf("#Intent;");
        return end < 0 ? text : text.substring(0, end);
    }
}
