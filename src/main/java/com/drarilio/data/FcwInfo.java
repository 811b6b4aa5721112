/*
 * Plain holder for a forward-collision result, with getters, setters and a debug toString. carNum
 * and the car array are set separately, so nothing here keeps carNum equal to car.length.
 */
package com.drarilio.data;

import java.util.Arrays;

/** Forward collision result: warning state (0 = none), number of cars and the cars. */
public class FcwInfo {
    private int state, carNum;
    private CarInfo[] car;

    public int getState() { return state; }
    public void setState(int state) { this.state = state; }
    public int getCarNum() { return carNum; }
    public void setCarNum(int n) { carNum = n; }
    public CarInfo[] getCar() { return car; }
    public void setCar(CarInfo[] car) { this.car = car; }

    @Override
    public String toString() {
        // Arrays.toString prints each CarInfo through its toString, or "null" when no array is
        // set.
        return "FcwInfo{state=" + state + ",carNum=" + carNum + ",car=" + Arrays.toString(car) + "}";
    }
}
