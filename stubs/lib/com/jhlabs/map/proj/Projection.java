// Replacement for Java Map Projection Library's Projection (no registry serves the version the code calls): the
// math is handed on to org.locationtech.proj4j. transform: longitude/latitude in degrees (x, y) to projected
// units; inverseTransform: back.
package com.jhlabs.map.proj;

import com.jhlabs.map.Point2D;

import org.locationtech.proj4j.ProjCoordinate;

public class Projection {
    private final org.locationtech.proj4j.proj.Projection projection;

    Projection(org.locationtech.proj4j.proj.Projection projection) {
        this.projection = projection;
    }

    public Point2D.Double transform(Point2D.Double src, Point2D.Double dst) {
        ProjCoordinate p = projection.project(new ProjCoordinate(src.x, src.y), new ProjCoordinate());
        dst.x = p.x;
        dst.y = p.y;
        return dst;
    }

    public Point2D.Double inverseTransform(Point2D.Double src, Point2D.Double dst) {
        ProjCoordinate p = projection.inverseProject(new ProjCoordinate(src.x, src.y), new ProjCoordinate());
        dst.x = p.x;
        dst.y = p.y;
        return dst;
    }
}
