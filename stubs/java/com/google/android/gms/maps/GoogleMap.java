/*
 * Stand-in for Google Maps (play-services-maps): a map that draws nothing. Nothing reads back what
 * the app sets (camera, markers, UI settings), so none of it is kept; turning on the my-location
 * layer checks the location permission as the real map does.
 */
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {

    public interface OnMarkerClickListener {
    }

    private final Context context;
    private final UiSettings uiSettings = new UiSettings();

    GoogleMap(Context context) {
        this.context = context;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
    }

    public void animateCamera(CameraUpdate update) {
    }
}
