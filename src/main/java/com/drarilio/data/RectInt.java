/*
 * Mutable holder of four ints x, y, w and h, with getters, setters and a compact debug form.
 */
package com.drarilio.data;

/** A rectangle in device image coordinates. */
public class RectInt {
    private int x, y, w, h;

    public int getX() { return x; }
    public void setX(int x) { this.x = x; }
    public int getY() { return y; }
    public void setY(int y) { this.y = y; }
    public int getW() { return w; }
    public void setW(int w) { this.w = w; }
    public int getH() { return h; }
    public void setH(int h) { this.h = h; }

    @Override
    public String toString() {
        // E.g. x 10, y 20, w 30 and h 40 print as RectInt{10,20,30x40}.
        return "RectInt{" + x + "," + y + "," + w + "x" + h + "}";
    }
}
