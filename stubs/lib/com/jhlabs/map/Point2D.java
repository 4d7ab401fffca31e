// Replacement for Java Map Projection Library's com.jhlabs.map.Point2D (no registry serves the version the code
// calls): a point with public x and y.
package com.jhlabs.map;

public abstract class Point2D {

    public static class Double extends Point2D {
        public double x;
        public double y;

        public Double() {
        }

        public Double(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }
}
