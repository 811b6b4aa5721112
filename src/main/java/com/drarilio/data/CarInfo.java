package com.drarilio.data;

/** A car ahead: where it is in the image and its distance in metres. */
public class CarInfo {
    private RectInt carRect;
    private int dis;

    public RectInt getCarRect() { return carRect; }
    public void setCarRect(RectInt r) { carRect = r; }
    public int getDis() { return dis; }
    public void setDis(int dis) { this.dis = dis; }

    @Override
    public String toString() {
        return "CarInfo{rect=" + carRect + ",dis=" + dis + "}";
    }
}
