// Stand-in for Google Maps (play-services-maps, a renderer and Google service that no registry serves here):
// told when a map can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
