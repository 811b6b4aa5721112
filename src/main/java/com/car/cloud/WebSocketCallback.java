/*
 * Declares the events that a cloud connection reports to listeners: network and login state, bond
 * lists and requests, incoming messages, user and device status, GPS data, photo and video
 * triggers, notices and commands.
 */
package com.car.cloud;

import com.media.tool.GPSData;

import java.util.ArrayList;

/**
 * When registered through WebSocketCallbackProxy, these methods run on that proxy's Handler
 * thread.
 */
public interface WebSocketCallback {
    void onNetStatus(int status);
    void onLonginStatus(Type.LoginInfo info);
    void onUserBondlist(ArrayList<Type.UserInfo> userList);
    void onDeviceBondlist(ArrayList<Type.DeviceInfo> deviceList);
    void onBondRequest(Type.UserInfo ui);
    void onReceiveMsg(Type.MsgInfo mi);
    void onUserStatus(String userId, boolean onLine);
    void onDeviceStatus(String serialNum, int status);
    void onPickupInfo(double lon, double lat, String sn);
    void onTakingPhoto(String serialNum, long msgIndex);
    void onGPSHistoryFileReceived(String day, int status);
    void onRequestTodayGPS(String sn);
    void onGpsIntervalSet(int second);
    void onCurrentGPSPos(String sn, GPSData gpsData);
    void onLogout();
    void onRecordingVideo(String sn, long msgIndex);
    void onAppointment(double longitude, double latitude, String sn);
    void onNotice(String notice);
    void onCommands(String commands);
}
