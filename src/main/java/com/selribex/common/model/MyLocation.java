package com.selribex.common.model;

/**
 * Plain holder for a picked position.
 */
public class MyLocation {
    /**
     * Degrees as given to the constructor, with no range check.
     */
    public double lat;
    public double lon;

    public MyLocation(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }
}
