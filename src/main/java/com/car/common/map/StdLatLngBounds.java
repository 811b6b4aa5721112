/*
 * Rectangle given by two corners; isEmpty is true when the corners agree within 0.0001 in both
 * latitude and longitude, as for a single point.
 */
package com.car.common.map;

final class StdLatLngBounds {
    double latitude0;
    double longitude0;
    double latitude1;
    double longitude1;
    @Override
    public String toString() {
        return "("+latitude0 + "/" + longitude0 + "-" + latitude1 + "/" + longitude1 +")";
    }
    boolean isEmpty() {
        return Math.abs(latitude0 - latitude1) < 0.0001 && Math.abs(longitude0 - longitude1) < 0.0001;
    }
}
