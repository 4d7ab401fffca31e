// Stand-in for Google Maps (play-services-maps, a renderer and Google service that no registry serves here):
// a dash in a line's stroke pattern (only drawing uses its length, and nothing is drawn here).
package com.google.android.gms.maps.model;

public final class Dash extends PatternItem {

    public Dash(float length) {
    }
}
