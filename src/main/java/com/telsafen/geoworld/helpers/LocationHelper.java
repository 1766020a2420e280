package com.telsafen.geoworld.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Locale;

/**
 * Gets a place (label, latitude, longitude) for a form, either from the place picker activity or
 * from the device's current location, and hands it to the OnResultListener.
 */
public class LocationHelper {

    /**
     * The place picker activity, started by class name. It returns RESULT_OK with the extras
     * "label" (String), "latitude" and "longitude" (double).
     */
    private static final String PLACE_PICKER_ACTIVITY = "com.google.android.gms.location.places.ui.PlacePickerActivity";

    public int locationPickerActivityId;

    private Context context;
    private String label;
    private double latitude;
    private double longitude;
    private EditText locationEditText;
    private OnResultListener onResultListener;

    public interface OnResultListener {
        void onResult(String label, double latitude, double longitude);
    }

    /**
     * context must be an Activity, which receives the picker's result in onActivityResult.
     */
    public LocationHelper(Context context) {
        this.context = context;
    }

    /**
     * Starts from an existing place, which the picker is given as its initial value.
     */
    public LocationHelper(Context context, String label, double latitude, double longitude) {
        this.context = context;
        this.label = label;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public void setLocationPickerActivityId(int locationPickerActivityId) {
        this.locationPickerActivityId = locationPickerActivityId;
    }

    public void setOnResultListener(OnResultListener onResultListener) {
        this.onResultListener = onResultListener;
    }

    /**
     * A tap on the field opens the place picker; the picked label is then written into the field.
     * The field is not focusable, so the label always comes from the picker.
     */
    public void setListenerOnLocation(EditText editText) {
        this.locationEditText = editText;
        editText.setFocusable(false);
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLocationPickerActivity(locationPickerActivityId);
            }
        });
    }

    /**
     * Opens the place picker; its result comes back to the activity's onActivityResult with this
     * request code and is read by onLocationPickerActivityResult.
     */
    public void startLocationPickerActivity(int requestCode) {
        Intent intent = new Intent();
        intent.setClassName(context, PLACE_PICKER_ACTIVITY);
        if (label != null) {
            intent.putExtra("label", label);
            intent.putExtra("latitude", latitude);
            intent.putExtra("longitude", longitude);
        }
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * Reads the picked place from the picker's result, writes its label into the field and reports
     * it. Results for other request codes and cancelled picks are ignored.
     */
    public void onLocationPickerActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != locationPickerActivityId || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        label = data.getStringExtra("label");
        latitude = data.getDoubleExtra("latitude", 0);
        longitude = data.getDoubleExtra("longitude", 0);
        if (locationEditText != null) {
            locationEditText.setText(label);
        }
        reportResult();
    }

    /**
     * Reports the device's position: the most recent last known location of the enabled
     * providers, or else a single new fix. The label is the coordinates, e.g. "45.76000, 4.83000".
     * The result always arrives later on the main thread, so the listener may be set after this
     * call.
     */
    public void getCurrentLocation() {
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            android.location.Location lastKnown = null;
            for (String provider : locationManager.getProviders(true)) {
                android.location.Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (lastKnown == null || location.getTime() > lastKnown.getTime())) {
                    lastKnown = location;
                }
            }
            if (lastKnown != null) {
                final android.location.Location found = lastKnown;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        onCurrentLocation(found);
                    }
                });
                return;
            }

            String provider = locationManager.getBestProvider(new Criteria(), true);
            if (provider == null) {
                Toast.makeText(context, "Turn on location services to use your current location.", Toast.LENGTH_LONG).show();
                return;
            }
            locationManager.requestSingleUpdate(provider, new LocationListener() {
                @Override
                public void onLocationChanged(android.location.Location location) {
                    onCurrentLocation(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            }, Looper.getMainLooper());
        } catch (SecurityException e) {
            Toast.makeText(context, "GeoWorld needs the location permission to use your current location.", Toast.LENGTH_LONG).show();
        }
    }

    private void onCurrentLocation(android.location.Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        label = String.format(Locale.US, "%.5f, %.5f", latitude, longitude);
        reportResult();
    }

    private void reportResult() {
        if (onResultListener != null) {
            onResultListener.onResult(label, latitude, longitude);
        }
    }
}
