// Stand-in for Google Maps (play-services-maps, a renderer and Google service that no registry serves here):
// the map's gesture settings; with no gestures handled here, they change nothing.
package com.google.android.gms.maps;

public final class UiSettings {

    public void setRotateGesturesEnabled(boolean enabled) {
    }
}
