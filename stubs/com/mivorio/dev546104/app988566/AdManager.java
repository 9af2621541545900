// Stand-in for the ad service, which is not rebuilt here: it loads and shows no ad.
package com.mivorio.dev546104.app988566;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {

    /** Would fill the screen's ad container for the given placement; shows no ad. */
    public static void loadAd(Activity activity, LinearLayout container, AdSettings.AdPlacement placement) {
    }

    /** Would refresh the ads when an activity restarts; there are none. */
    public static void onActivityRestart() {
    }
}
