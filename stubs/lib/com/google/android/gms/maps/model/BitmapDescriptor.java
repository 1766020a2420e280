// Stand-in for the maps library, which is not served here for this app (its build needs AndroidX):
// the image of a marker.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Read by the stand-in's MapView to draw the marker. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
