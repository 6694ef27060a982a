package com.elratix.eljocker;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service the screens front, which is not rebuilt here: it shows no ads and
 * leaves the ad layout empty.
 */
public class AdManager {
    public static void loadContentAd(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.removeAllViews();
        }
    }

    public static void refresh() {
    }
}
