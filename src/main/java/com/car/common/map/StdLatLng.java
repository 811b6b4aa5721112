/*
 * Coordinate pair tagged with a coordinate type; isValid rejects only points where both latitude
 * and longitude are within 0.0001 of zero.
 */
package com.car.common.map;

final class StdLatLng {
    public int coordType;
    double latitude;
    double longitude;

    public StdLatLng(int coordType, double lat, double lng) {
        this.coordType = coordType;
        this.latitude = lat;
        this.longitude = lng;
    }

    @Override
    public String toString() {
        return latitude + "/" + longitude + ",coord:" + coordType;
    }

    public boolean isValid() {
        return !(Math.abs(latitude) < 0.0001) || !(Math.abs(longitude) < 0.0001);
    }
}
