/*
 * Gives an empty body for every WebSocketCallback method. A subclass overrides only the events it
 * handles, and an instance used directly ignores all of them.
 */
package com.car.cloud;

import com.media.tool.GPSData;

import java.util.ArrayList;

public class CloudCallback implements WebSocketCallback {
    /**
     * Integer states 0, 1 and 2. No method in this class reads them.
     */
    public final static int Offline = 0;
    public final static int Online = 1;
    public final static int Sleep = 2;

    @Override
    public void onNetStatus(int status) {
    }

    @Override
    public void onLonginStatus(Type.LoginInfo info) {
    }

    @Override
    public void onUserBondlist(ArrayList<Type.UserInfo> userList) {
    }

    @Override
    public void onDeviceBondlist(ArrayList<Type.DeviceInfo> deviceList) {
    }

    @Override
    public void onBondRequest(Type.UserInfo ui) {
    }

    @Override
    public void onReceiveMsg(Type.MsgInfo mi) {
    }

    @Override
    public void onUserStatus(String unionId, boolean onLine) {
    }

    /**
     * Status arrives as a plain int and is dropped here like every other event.
     */
    @Override
    public void onDeviceStatus(String serialNum, int status) {
    }

    @Override
    public void onPickupInfo(double lng, double lat, String name) {
    }

    @Override
    public void onTakingPhoto(String unionId, long relayid) {
    }

    @Override
    public void onGPSHistoryFileReceived(String day, int status) {
    }

    @Override
    public void onRequestTodayGPS(String message) {
    }

    @Override
    public void onGpsIntervalSet(int interval) {
    }

    @Override
    public void onCurrentGPSPos(String sn, GPSData data) {
    }

    @Override
    public void onLogout() {
    }

    @Override
    public void onRecordingVideo(String unionId, long relayid) {
    }

    @Override
    public void onAppointment(double lng, double lat, String name) {
    }

    @Override
    public void onNotice(String content) {
    }

    @Override
    public void onCommands(String command) {
    }
}
