// Stand-in for Google Maps (play-services-maps, a renderer and Google service that no registry serves here):
// one piece of a line's stroke pattern.
package com.google.android.gms.maps.model;

public class PatternItem {
}
