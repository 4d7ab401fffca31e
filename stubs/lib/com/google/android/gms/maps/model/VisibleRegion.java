// Stand-in for Google Maps (play-services-maps, a renderer and Google service that no registry serves here):
// the part of the map the camera shows.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
