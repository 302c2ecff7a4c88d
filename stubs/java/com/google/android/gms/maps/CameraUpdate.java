/* Stand-in for Google Maps (play-services-maps): nothing is drawn and nothing is kept (see GoogleMap). */
package com.google.android.gms.maps;

public final class CameraUpdate {

    CameraUpdate() {
    }
}
