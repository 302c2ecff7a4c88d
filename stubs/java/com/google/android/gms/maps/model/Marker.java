/* Stand-in for Google Maps (play-services-maps): nothing is drawn and nothing is kept (see GoogleMap). */
package com.google.android.gms.maps.model;

public final class Marker {

    public void setPosition(LatLng position) {
    }

    public void setTag(Object tag) {
    }

    public void remove() {
    }
}
