package com.quavebex.thomafeatelsa;

import android.content.Context;

public class DisplayUtils {

    /**
     * Width of the display that the grid columns were designed for.
     */
    private static final int REFERENCE_WIDTH_DP = 360;

    /**
     * The reference display's width in pixels at this device's density.
     */
    static int getReferenceWidth(Context context) {
        // At density 2.0, the 360 dp reference is 720 px. The result is rounded to whole pixels.
        return Math.round(REFERENCE_WIDTH_DP * context.getResources().getDisplayMetrics().density);
    }

    /**
     * True when the screen is wider than the reference display.
     */
    static boolean shouldAdjustColumns(Context context) {
        // Compared in dp, so density plays no part. A screen of exactly 360 dp is not adjusted.
        return context.getResources().getConfiguration().screenWidthDp > REFERENCE_WIDTH_DP;
    }
}
