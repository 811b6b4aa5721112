/*
 * Plain holder for one lane line, with getters, setters and a debug toString; the points array is
 * stored as given.
 */
package com.drarilio.data;

import android.graphics.Point;

import java.util.Arrays;

/** One lane line: two points and whether it is credible. */
public class LaneInfo {
    private Point[] points;
    private int isCredible;

    public Point[] getPoints() { return points; }
    public void setPoints(Point[] points) { this.points = points; }
    public int getIsCredible() { return isCredible; }
    public void setIsCredible(int v) { isCredible = v; }

    @Override
    public String toString() {
        // Arrays.toString lists each Point, or prints "null" when no points are set.
        return "LaneInfo{points=" + Arrays.toString(points) + ",cr=" + isCredible + "}";
    }
}
