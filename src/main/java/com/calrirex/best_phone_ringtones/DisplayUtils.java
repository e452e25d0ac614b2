package com.calrirex.best_phone_ringtones;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

final class DisplayUtils {
    private DisplayUtils() {
    }

    /**
     * True when the screen layout size is large or more.
     */
    static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The display's shorter side in pixels.
     */
    static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
