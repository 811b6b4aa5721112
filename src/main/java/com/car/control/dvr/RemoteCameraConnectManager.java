/*
 * Keeps one process-wide instance, plus static state that other classes read: the current device,
 * HTTP_SERVER_IP and HTTP_SERVER_PORT, and the registered preview view. On each Wi-Fi change the
 * DHCP gateway's version cgi is probed, and an answer adds the gateway through onServerFound,
 * which connects the first device found while none is current. connect sets the static address,
 * starts the WebSocket client when supported and fetches the version. disconnect clears the
 * address and closes the client when there is no gateway or the current gateway stops answering.
 */
package com.car.control.dvr;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.car.control.CarWebSocketClient;
import com.car.control.util.GPSFile;
import com.car.control.util.HttpRequestManager;
import com.car.control.util.NetworkListener;
import com.media.tool.GPSData;
import com.mibevel.rearviewmirror.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The dashcam on the local network that the app works with: its address for the HTTP cgi and
 * preview sockets and its control channel (CarWebSocketClient), the devices found so far, and
 * the picker dialog between them.
 */
public class RemoteCameraConnectManager {
    private static final String TAG = "CarSvc_RemoteCameraConnectManager";

    /**
     * Static, so URLs can be built elsewhere without the instance; null means no device, as
     * hasDeviceIP checks.
     */
    public static String HTTP_SERVER_IP = null;
    public static int HTTP_SERVER_PORT = 80;

    /**
     * Written under the class lock in create and destroy. instance() reads it without the lock and
     * returns null before create and after destroy.
     */
    private static RemoteCameraConnectManager sIns;
    /**
     * Set by connect and cleared by disconnect, which destroy also runs.
     */
    private static RemoteCameraServerInfo sCurrentServer;
    private static View sCameraPreviewView;

    private final Context mContext;
    /**
     * Probe answers and the picker dialog run on the main thread through this handler.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Found devices, the most recent last; guarded by synchronizing on the list itself.
     */
    private final List<RemoteCameraServerInfo> mServers = new ArrayList<RemoteCameraServerInfo>();
    /**
     * Empty until the current device's version answer arrives, and reset on each connect.
     */
    private String mSoftwareVersion = "";
    private BroadcastReceiver mWifiReceiver;

    /** A found dashcam; newer devices take commands over the control WebSocket. */
    public static class RemoteCameraServerInfo extends NetworkListener.ServerInfo {
        /**
         * Defaults to true; when false, connect skips the WebSocket client.
         */
        public boolean supportWebsocket = true;

        public RemoteCameraServerInfo() {
        }

        public RemoteCameraServerInfo(String ipAddr, int port, String name, String serialNo, boolean supportWebsocket) {
            super(ipAddr, port, name, serialNo);
            this.supportWebsocket = supportWebsocket;
        }
    }

    private RemoteCameraConnectManager(Context context) {
        mContext = context;
    }

    /**
     * The first call wins: later calls return the same instance and ignore their context, and only
     * the first registers the Wi-Fi receiver and probes at once.
     */
    public static synchronized RemoteCameraConnectManager create(Context context) {
        if (sIns == null) {
            sIns = new RemoteCameraConnectManager(context);
            sIns.listenWifi();
        }
        return sIns;
    }

    /**
     * Unregisters the receiver from the context it was registered with, then clears the instance
     * and the current device, so a later create starts fresh.
     */
    public static synchronized void destroy() {
        if (sIns != null && sIns.mWifiReceiver != null) {
            sIns.mContext.unregisterReceiver(sIns.mWifiReceiver);
            sIns.mWifiReceiver = null;
        }
        sIns = null;
        disconnect();
    }

    public static RemoteCameraConnectManager instance() {
        return sIns;
    }

    public static RemoteCameraServerInfo getCurrentServerInfo() {
        return sCurrentServer;
    }

    public static boolean supportWebsocket() {
        RemoteCameraServerInfo info = sCurrentServer;
        return info != null && info.supportWebsocket;
    }

    public static boolean hasDeviceIP() {
        // Both null and empty count as having no address.
        return HTTP_SERVER_IP != null && HTTP_SERVER_IP.length() > 0;
    }

    public static View getCameraPreviewView() {
        return sCameraPreviewView;
    }

    static void setCameraPreviewView(View view) {
        sCameraPreviewView = view;
    }

    /** Adds (or refreshes) a found device; the first one found is connected. */
    public void onServerFound(RemoteCameraServerInfo info) {
        synchronized (mServers) {
            // At most one old entry is removed per call, and then the new or merged entry goes to
            // the end of the list.
            for (int i = 0; i < mServers.size(); i++) {
                RemoteCameraServerInfo s = mServers.get(i);
                // Same serial: the new info replaces the old entry.
                if (s.serialNo != null && s.serialNo.equals(info.serialNo)) {
                    mServers.remove(i);
                    break;
                }
                // A gateway that answers again on the same Wi-Fi is the listed device, which keeps
                // what its connection has learned (serial, cloud id).
                if (info.serialNo == null && info.ipAddr.equals(s.ipAddr) && TextUtils.equals(info.name, s.name)) {
                    // Reusing the old object keeps its identity, so the s == sCurrentServer check
                    // in the dialog still matches it.
                    info = s;
                    mServers.remove(i);
                    break;
                }
            }
            mServers.add(info);
        }
        // Connects only when nothing is current; a device found while another is connected just
        // joins the list for the picker.
        if (sCurrentServer == null) {
            connect(info);
        }
    }

    /**
     * A dashcam is the access point of its own Wi-Fi: whenever the phone's Wi-Fi changes, the gateway is asked
     * for its version, and a gateway that answers is a dashcam found.
     */
    private void listenWifi() {
        mWifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                probeGateway();
            }
        };
        // This broadcast is sticky, so registering can deliver the last network state at once, and
        // probeGateway may run twice at start.
        mContext.registerReceiver(mWifiReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        probeGateway();
    }

    private void probeGateway() {
        WifiManager wifi = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();
        // The SSID becomes the device's name in the list; getSSID may wrap it in quotes.
        final String ssid = wifi.getConnectionInfo() == null ? null : wifi.getConnectionInfo().getSSID();
        // No DHCP info or a zero gateway means there is no usable Wi-Fi, and disconnect runs
        // whether or not a device is current.
        if (dhcp == null || dhcp.gateway == 0) {
            disconnect();
            return;
        }
        final int gw = dhcp.gateway;
        // DhcpInfo holds the IPv4 address with the first octet in the lowest byte, so the int
        // 0x04030201 gives octets 1, 2, 3, 4 in that order. >>> keeps the top octet non-negative.
        final String ip = (gw & 0xFF) + "." + (gw >> 8 & 0xFF) + "." + (gw >> 16 & 0xFF) + "." + (gw >>> 24);
        // Uses port 80 whatever HTTP_SERVER_PORT holds.
        String url = "http://" + ip + ":80/cgi-bin/Config.cgi?action=get&property=Carcontrol.Status.Version";
        HttpRequestManager.instance().requestHttp(url, new HttpRequestManager.OnHttpResponseListener() {
            @Override
            public void onHttpResponse(final String result) {
                // The answer is posted to the main thread before the list or the connection
                // changes.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            // With a null serial, onServerFound matches this entry to a listed one
                            // by gateway address and SSID.
                            onServerFound(new RemoteCameraServerInfo(ip, 80, ssid, null, true));
                        } else if (sCurrentServer != null && ip.equals(sCurrentServer.ipAddr)) {
                            disconnect();
                        }
                    }
                });
            }
        });
    }

    public List<RemoteCameraServerInfo> getServerList() {
        synchronized (mServers) {
            // A copy taken under the lock, so callers can iterate while probes add entries.
            return new ArrayList<RemoteCameraServerInfo>(mServers);
        }
    }

    /** Makes info the current device and reads its software version. */
    public void connect(RemoteCameraServerInfo info) {
        Log.i(TAG, "connect " + info);
        // The statics are set before the version request, so URL builders see the new address at
        // once.
        sCurrentServer = info;
        HTTP_SERVER_IP = info.ipAddr;
        HTTP_SERVER_PORT = info.port;
        // Cleared so the previous device's version is not reported for this one while the request
        // runs.
        mSoftwareVersion = "";
        if (info.supportWebsocket) {
            CarWebSocketClient.create(info.ipAddr);
        }
        String url = "http://" + HTTP_SERVER_IP + ":" + HTTP_SERVER_PORT
                + "/cgi-bin/Config.cgi?action=get&property=Carcontrol.Status.Version";
        HttpRequestManager.instance().requestHttp(url, new HttpRequestManager.OnHttpResponseListener() {
            @Override
            public void onHttpResponse(String result) {
                if (result == null) {
                    return;
                }
                // The answer is read as key=value lines, split at the first '=' only, so a value
                // may itself contain '='. With no matching line the version stays empty.
                for (String line : result.split("\n")) {
                    String[] kv = line.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals("Carcontrol.Status.Version")) {
                        mSoftwareVersion = kv[1];
                    }
                }
            }
        });
    }

    public static void disconnect() {
        // Static, so it can run without an instance; mServers keeps its entries.
        sCurrentServer = null;
        HTTP_SERVER_IP = null;
        CarWebSocketClient.destroy();
    }

    public String getSoftwareVersion() {
        return mSoftwareVersion;
    }

    /** Lets the user pick one of the found devices; with none found, says so when asked to. */
    public void showServerDialog(final boolean showNoDevice) {
        // Posted to the main thread, so callers on any thread can use it.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                final List<RemoteCameraServerInfo> servers = getServerList();
                if (servers.isEmpty()) {
                    if (showNoDevice) {
                        Toast.makeText(mContext, R.string.tip_pickup_nodevice_found, Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                String[] names = new String[servers.size()];
                int checked = -1;
                for (int i = 0; i < names.length; i++) {
                    RemoteCameraServerInfo s = servers.get(i);
                    // The label is the name, or the address when there is no name, plus the serial
                    // after a space when it is known.
                    names[i] = (s.name != null ? s.name : s.ipAddr) + (s.serialNo != null ? " " + s.serialNo : "");
                    // An identity compare: an entry is preselected only when it is the current
                    // object itself, and -1 leaves none checked.
                    if (s == sCurrentServer) {
                        checked = i;
                    }
                }
                new AlertDialog.Builder(mContext)
                        .setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Picking the entry that is already current runs connect for it
                                // again.
                                connect(servers.get(which));
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            }
        });
    }

    /** Fetches a GPS track file from the current device; null when it cannot be had. */
    public static List<GPSData> getRemoteGPSList(String remotePath) {
        // Returns null without a device address or a path.
        if (!hasDeviceIP() || remotePath == null) {
            return null;
        }
        // A path without a leading slash gets one, so tracks/a.gps and /tracks/a.gps fetch the
        // same file.
        byte[] data = com.car.control.browser.Util.download("http://" + HTTP_SERVER_IP + ":" + HTTP_SERVER_PORT
                + (remotePath.startsWith("/") ? "" : "/") + remotePath);
        return data == null ? null : GPSFile.parseGPSList(data, true, false, true);
    }
}
