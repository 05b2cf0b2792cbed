package com.telnedor.utils;

import android.content.Context;

import utils.Methodstatic;

/**
 * Screen size for the camera screens.
 */
public class Utils {

    /** Screen width in px. */
    public static int getWidthInPx(Context context) {
        return Methodstatic.getScreenWidth(context);
    }

    /** Screen height in px. */
    public static int getHeightInPx(Context context) {
        return Methodstatic.getScreenHeight(context);
    }
}
