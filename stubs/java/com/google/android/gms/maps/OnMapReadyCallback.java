/* Stand-in for Google Maps (play-services-maps): nothing is drawn; the camera and markers the app sets are kept (see GoogleMap). */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
