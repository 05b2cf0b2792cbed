/*
 * Stand-in for the Mapbox Android SDK 4.x (com.mapbox.mapboxsdk.annotations): a marker image,
 * kept as the drawable it was made from (nothing is drawn).
 */
package com.mapbox.mapboxsdk.annotations;

import android.graphics.drawable.Drawable;

public class Icon {

    private final Drawable drawable;

    Icon(Drawable drawable) {
        this.drawable = drawable;
    }
}
