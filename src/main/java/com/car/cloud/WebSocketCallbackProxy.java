/*
 * Fans each connection event out to every registered listener on one Handler's thread. Producers
 * call the WebSocketCallback methods here, and each call captures its arguments and posts a
 * Runnable. That Runnable walks the list when it runs and calls the same method on each listener
 * still reachable. Listeners are held by weak reference, so registering does not keep them alive;
 * a collected one is skipped and later pruned by register or unregister. Delivery happens after
 * the producer's call returns, in posting order.
 */
package com.car.cloud;

import android.os.Handler;
import android.util.Log;

import com.media.tool.GPSData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

final class WebSocketCallbackProxy implements WebSocketCallback {
    private static final String TAG = "CarSvc_CallbackProxy";

    /**
     * The thread on which all listener calls run; set once in the constructor.
     */
    private final Handler mHandler;
    /**
     * Holds weak references only, so a listener must be kept strongly reachable elsewhere or it
     * stops getting events without notice. Entries can be cleared at any time and then return
     * null.
     */
    private final ArrayList<WeakReference<WebSocketCallback>> mCallbackList = new ArrayList<WeakReference<WebSocketCallback>>();

    WebSocketCallbackProxy(Handler worker) {
        mHandler = worker;
    }

    /**
     * Ignores null and any listener already present, compared by identity, so each listener is
     * called once per event.
     */
    void registerCallback(WebSocketCallback callback) {
        if (callback == null) {
            Log.w(TAG, "registerCallback is null");
            return;
        }

        for (WeakReference<WebSocketCallback> i : mCallbackList) {
            if (i.get() == callback) {
                Log.w(TAG, "duplicated registerCallback");
                return;     //duplicated register
            }
        }

        WeakReference<WebSocketCallback> ref = new WeakReference<WebSocketCallback>(callback);
        mCallbackList.add(ref);
        Log.d(TAG, "registerCallback " + callback);

        // After adding, drops cleared entries; walking from the end keeps the indices of unvisited
        // entries valid when one is removed. Example: with size 3 and index 1 cleared, i goes 2,
        // then 1 (removed), then 0.
        for (int i=mCallbackList.size()-1; i >= 0; i--) {
            if (mCallbackList.get(i).get() == null) {
                mCallbackList.remove(i);
                Log.d(TAG, "remove unref index: " + i);
            }
        }
    }

    /**
     * Removes every entry matching by identity, plus any cleared entry. Posted events not yet run
     * read the list only when they run, so a listener removed before then is not called.
     */
    void unregisterCallback(WebSocketCallback callback) {
        for (int i=mCallbackList.size()-1; i >= 0; i--) {
            WebSocketCallback cb = mCallbackList.get(i).get();
            if (cb == null || cb == callback) {
                mCallbackList.remove(i);
                Log.d(TAG, "remove index: " + i + ", cb=" + cb);
            }
        }
    }

    @Override
    public void onNetStatus(int status) {
        // Copied into a final local so the anonymous Runnable can read it after this method has
        // returned.
        final int _status = status;
        mHandler.post(new Runnable() {
            public void run() {
                // The list is read when the Runnable runs, not when it is posted, so a listener
                // registered in between also receives this event.
                for (WeakReference<WebSocketCallback> i : mCallbackList) {
                    WebSocketCallback cb;
                    if ((cb = i.get()) != null)    cb.onNetStatus(_status);
                }
            }
        });
    }

    @Override
    public void onLonginStatus(Type.LoginInfo info) {
        final Type.LoginInfo _info = info;
        mHandler.post(new Runnable() {
            public void run() {
                for (WeakReference<WebSocketCallback> i : mCallbackList) {
                    WebSocketCallback cb;
                    if ((cb = i.get()) != null)    cb.onLonginStatus(_info);
                }
            }
        });
    }

    @Override
    public void onUserBondlist(ArrayList<Type.UserInfo> userList) {
        // Only the reference is captured, so listeners see the list as it is when the Runnable
        // runs, including any changes made to it after posting.
        final ArrayList<Type.UserInfo> _userList = userList;
        mHandler.post(new Runnable() {
            public void run() {
                for (WeakReference<WebSocketCallback> i : mCallbackList) {
                    WebSocketCallback cb;
                    if ((cb = i.get()) != null)    cb.onUserBondlist(_userList);
                }
            }
        });
    }

    @Override
    public void onDeviceBondlist(ArrayList<Type.DeviceInfo> deviceList) {
        final ArrayList<Type.DeviceInfo> _deviceList = deviceList;
        mHandler.post(new Runnable() {
            public void run() {
                for (WeakReference<WebSocketCallback> i : mCallbackList) {
                    WebSocketCallback cb;
                    if ((cb = i.get()) != null)    cb.onDeviceBondlist(_deviceList);
                }
            }
        });
    }

    @Override
    public void onBondRequest(Type.UserInfo ui) {
        final Type.UserInfo _ui = ui;
        mHandler.post(new Runnable() {
            public void run() {
                for (WeakReference<WebSocketCallback> i : mCallbackList) {
                    WebSocketCallback cb;
                    if ((cb = i.get()) != null)    cb.onBondRequest(_ui);
                }
            }
        });
    }

    @Override
    public void onReceiveMsg(Type.MsgInfo mi) {
        // Every listener gets the same MsgInfo instance, so a change made by one listener is
        // visible to those called after it.
        final Type.MsgInfo _mi = mi;
        mHandler.post(new Runnable() {
            public void run() {
                for (WeakReference<WebSocketCallback> i : mCallbackList) {
                    WebSocketCallback cb;
                    if ((cb = i.get()) != null)    cb.onReceiveMsg(_mi);
                }
            }
        });
    }

    @Override
    public void onUserStatus(String userId, boolean onLine) {
        final String _unionId = userId;
        final boolean _onLine = onLine;
        mHandler.post(new Runnable() {
            public void run() {
                for (WeakReference<WebSocketCallback> i : mCallbackList) {
                    WebSocketCallback cb;
                    if ((cb = i.get()) != null)    cb.onUserStatus(_unionId, _onLine);
                }
            }
        });
    }

    @Override
    public void onDeviceStatus(String serialNum, int status) {
        final String _serialNum = serialNum;
        final int _status = status;
        mHandler.post(new Runnable() {
            public void run() {
                for (WeakReference<WebSocketCallback> i : mCallbackList) {
                    WebSocketCallback cb;
                    if ((cb = i.get()) != null)    cb.onDeviceStatus(_serialNum, _status);
                }
            }
        });
    }

    @Override
    public void onPickupInfo(double lon, double lat, String sn) {
        final double _lon = lon;
        final double _lat = lat;
        final String _sn = sn;
        mHandler.post(new Runnable() {
            public void run() {
                for (WeakReference<WebSocketCallback> i : mCallbackList) {
                    WebSocketCallback cb;
                    if ((cb = i.get()) != null)    cb.onPickupInfo(_lon, _lat, _sn);
                }
            }
        });
    }

    @Override
    public void onTakingPhoto(String serialNum, long msgId) {
        // msgId is passed on in the msgIndex position of each listener's onTakingPhoto.
        final String _serialNum = serialNum;
        final long _msgid = msgId;
        mHandler.post(new Runnable() {
            public void run() {
                for (WeakReference<WebSocketCallback> i : mCallbackList) {
                    WebSocketCallback cb;
                    if ((cb = i.get()) != null)    cb.onTakingPhoto(_serialNum, _msgid);
                }
            }
        });

    }

    @Override
    public void onGPSHistoryFileReceived(String sn, int status) {
        // The first argument is forwarded unchanged into the first parameter of each listener's
        // onGPSHistoryFileReceived.
        final String _sn = sn;
        final int _status = status;
        mHandler.post(new Runnable() {
            public void run() {
                for (WeakReference<WebSocketCallback> i : mCallbackList) {
                    WebSocketCallback cb;
                    if ((cb = i.get()) != null)    cb.onGPSHistoryFileReceived(_sn, _status);
                }
            }
        });
    }

    @Override
    public void onRequestTodayGPS(String sn) {
        final String _sn = sn;
        mHandler.post(new Runnable() {
            public void run() {
                for (WeakReference<WebSocketCallback> i : mCallbackList) {
                    WebSocketCallback cb;
                    if ((cb = i.get()) != null)    cb.onRequestTodayGPS(_sn);
                }
            }
        });
    }

    @Override
    public void onGpsIntervalSet(int second) {
        final int _second = second;
        mHandler.post(new Runnable() {
            public void run() {
                for (WeakReference<WebSocketCallback> i : mCallbackList) {
                    WebSocketCallback cb;
                    if ((cb = i.get()) != null)    cb.onGpsIntervalSet(_second);
                }
            }
        });
    }

    @Override
    public void onCurrentGPSPos(String sn, GPSData gpsData) {
        final String _sn = sn;
        // The GPSData object is passed by reference, so all listeners share one instance.
        final GPSData _gpsData = gpsData;
        mHandler.post(new Runnable() {
            public void run() {
                for (WeakReference<WebSocketCallback> i : mCallbackList) {
                    WebSocketCallback cb;
                    if ((cb = i.get()) != null)    cb.onCurrentGPSPos(_sn, _gpsData);
                }
            }
        });
    }

    @Override
    public void onLogout() {
        // There are no arguments to capture, but the logout event still arrives asynchronously on
        // the Handler thread.
        mHandler.post(new Runnable() {
            public void run() {
                for (WeakReference<WebSocketCallback> i : mCallbackList) {
                    WebSocketCallback cb;
                    if ((cb = i.get()) != null)    cb.onLogout();
                }
            }
        });
    }

    @Override
    public void onRecordingVideo(String sn, long msgId) {
        final String _sn = sn;
        final long _msgId = msgId;
        mHandler.post(new Runnable() {
            public void run() {
                for (WeakReference<WebSocketCallback> i : mCallbackList) {
                    WebSocketCallback cb;
                    if ((cb = i.get()) != null)    cb.onRecordingVideo(_sn, _msgId);
                }
            }
        });
    }

    @Override
    public void onAppointment(double longitude, double latitude, String sn) {
        final double _longitude = longitude;
        final double _latitude = latitude;
        final String _sn = sn;
        mHandler.post(new Runnable() {
            public void run() {
                for (WeakReference<WebSocketCallback> i : mCallbackList) {
                    WebSocketCallback cb;
                    if ((cb = i.get()) != null)    cb.onAppointment(_longitude, _latitude, _sn);
                }
            }
        });
    }

    @Override
    public void onNotice(String notice) {
        final String _notice = notice;
        mHandler.post(new Runnable() {
            public void run() {
                for (WeakReference<WebSocketCallback> i : mCallbackList) {
                    WebSocketCallback cb;
                    if ((cb = i.get()) != null)    cb.onNotice(_notice);
                }
            }
        });
    }

    @Override
    public void onCommands(String commands) {
        // No parsing happens here; the string reaches each listener exactly as given.
        final String _content = commands;
        mHandler.post(new Runnable() {
            public void run() {
                for (WeakReference<WebSocketCallback> i : mCallbackList) {
                    WebSocketCallback cb;
                    if ((cb = i.get()) != null)    cb.onCommands(_content);
                }
            }
        });
    }
}
