// Replacement for Java Map Projection Library's ProjectionFactory (no registry serves the version the code
// calls): a named coordinate system (e.g. "epsg:22185") from proj4j's EPSG list.
package com.jhlabs.map.proj;

import org.locationtech.proj4j.CRSFactory;

public class ProjectionFactory {

    public static Projection getNamedPROJ4CoordinateSystem(String name) {
        return new Projection(new CRSFactory().createFromName(name).getProjection());
    }
}
