// Stand-in for Google Maps (play-services-maps, a renderer and Google service that no registry serves here):
// a dot in a line's stroke pattern.
package com.google.android.gms.maps.model;

public final class Dot extends PatternItem {
}
