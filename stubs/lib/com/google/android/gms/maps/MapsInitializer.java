// Stand-in for Google Maps (play-services-maps, a renderer and Google service that no registry serves here):
// nothing needs setting up.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    /**
     * Empty here, but the real one readies classes such as BitmapDescriptorFactory.
     */
    public static void initialize(Context context) {
    }
}
