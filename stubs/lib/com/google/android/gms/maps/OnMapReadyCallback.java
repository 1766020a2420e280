// Stand-in for the maps library, which is not served here for this app (its build needs AndroidX):
// receives the map once it can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
