// Stand-in for the maps library, which is not served here for this app (its build needs AndroidX),
// and which draws tiles from a host no machine here has. This view draws no map: a plain
// background with every marker (its image, or a dot) and its title, placed in Web Mercator
// projection around the camera. Tapping a marker shows its info window; tapping elsewhere hides it.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class MapView extends FrameLayout {

    private final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private View infoWindow;
    private Marker infoWindowMarker;

    public MapView(Context context) {
        super(context);
        density = getResources().getDisplayMetrics().density;
        paint.setTextSize(12 * density);
        setWillNotDraw(false);
        setBackgroundColor(Color.rgb(232, 236, 226));
    }

    /** Nothing is restored: the map of this stand-in has no saved state. */
    public void onCreate(Bundle savedInstanceState) {
    }

    /** Nothing to resume: the map of this stand-in loads nothing. */
    public void onResume() {
    }

    /** Hands the map to the callback from the main thread's queue. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    /** The marker's point on this view, relative to the camera in the middle. */
    private float[] toScreen(LatLng position) {
        double worldSize = 256 * density * Math.pow(2, map.zoom);
        return new float[]{
                (float) (getWidth() / 2.0 + (worldX(position) - worldX(map.target)) * worldSize),
                (float) (getHeight() / 2.0 + (worldY(position) - worldY(map.target)) * worldSize)};
    }

    private static double worldX(LatLng position) {
        return (position.longitude + 180) / 360;
    }

    private static double worldY(LatLng position) {
        double sin = Math.sin(Math.toRadians(position.latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float dot = 6 * density;
        for (Marker marker : map.markers) {
            float[] point = toScreen(marker.getPosition());
            Bitmap bitmap = marker.getIcon() != null ? marker.getIcon().getBitmap() : null;
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, point[0] - bitmap.getWidth() / 2f, point[1] - bitmap.getHeight(), paint);
            } else {
                paint.setColor(Color.RED);
                canvas.drawCircle(point[0], point[1], dot, paint);
            }
            if (marker.getTitle() != null) {
                paint.setColor(Color.DKGRAY);
                canvas.drawText(marker.getTitle(), point[0] + dot, point[1] + paint.getTextSize(), paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            return true;
        if (event.getAction() != MotionEvent.ACTION_UP)
            return false;
        Marker tapped = null;
        float nearest = 24 * density;
        for (Marker marker : map.markers) {
            float[] point = toScreen(marker.getPosition());
            float distance = (float) Math.hypot(event.getX() - point[0], event.getY() - point[1] + markerHeight(marker) / 2f);
            if (distance <= nearest) {
                nearest = distance;
                tapped = marker;
            }
        }
        if (tapped != null) {
            map.showInfoWindow(tapped);
        } else if (infoWindow != null) {
            removeView(infoWindow);
            infoWindow = null;
            infoWindowMarker = null;
        }
        return true;
    }

    private float markerHeight(Marker marker) {
        return marker.getIcon() != null && marker.getIcon().getBitmap() != null ? marker.getIcon().getBitmap().getHeight() : 0;
    }

    void showInfoWindow(Marker marker, View window) {
        if (infoWindow != null)
            removeView(infoWindow);
        infoWindow = window;
        infoWindowMarker = marker;
        addView(window, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (infoWindow != null) {
            float[] point = toScreen(infoWindowMarker.getPosition());
            int x = Math.round(point[0] - infoWindow.getMeasuredWidth() / 2f);
            int y = Math.round(point[1] - markerHeight(infoWindowMarker) - infoWindow.getMeasuredHeight());
            infoWindow.layout(x, y, x + infoWindow.getMeasuredWidth(), y + infoWindow.getMeasuredHeight());
        }
    }
}
