package com.drarilio.data;

/** Lane departure result: left and right lanes and the warning state (0 = none). */
public class LdwInfo {
    private LaneInfo left, right;
    private int state;

    public LaneInfo getLeft() { return left; }
    public void setLeft(LaneInfo left) { this.left = left; }
    public LaneInfo getRight() { return right; }
    public void setRight(LaneInfo right) { this.right = right; }
    public int getState() { return state; }
    public void setState(int state) { this.state = state; }

    @Override
    public String toString() {
        return "LdwInfo{state=" + state + ",left=" + left + ",right=" + right + "}";
    }
}
