package com.drarilio.data;

/** ADAS calibration point (device image coordinates) and whether the calibration is credible. */
public class AdasConfig {
    private int x, y, isCalibCredible;

    public int getX() { return x; }
    public void setX(int x) { this.x = x; }
    public int getY() { return y; }
    public void setY(int y) { this.y = y; }
    public int getIsCalibCredible() { return isCalibCredible; }
    public void setIsCalibCredible(int v) { isCalibCredible = v; }

    @Override
    public String toString() {
        return "AdasConfig{x=" + x + ",y=" + y + ",cr=" + isCalibCredible + "}";
    }
}
