package com.car.control.util;

/**
 * Dashcams found on the local network.
 */
public class NetworkListener {

    /** One dashcam: its address, name, serial number and cloud id (0 when not bound). */
    public static class ServerInfo {
        public String ipAddr;
        public int port;
        public String name;
        public String serialNo;
        public long cloudID;

        public ServerInfo() {
        }

        public ServerInfo(String ipAddr, int port, String name, String serialNo) {
            this.ipAddr = ipAddr;
            this.port = port;
            this.name = name;
            this.serialNo = serialNo;
        }

        @Override
        public String toString() {
            return "ServerInfo{" + name + "," + serialNo + "@" + ipAddr + ":" + port + ",cloudID=" + cloudID + "}";
        }
    }
}
