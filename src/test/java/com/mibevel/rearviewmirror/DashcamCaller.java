package com.mibevel.rearviewmirror;

import com.car.common.voice.SuggestItem;
import com.car.control.dvr.RemoteCameraConnectManager;
import com.car.control.remotevoice.NetClientImpl;
import com.car.control.util.NetworkListener;
import java.util.ArrayList;
import java.util.List;

/**
 * The caller of the dashcam parts that nothing in the tree starts (the run's `dashcam PART`): the remote voice client
 * on the dashcam's port 8130, the dashcam-hosted app upgrade, the sound assets' copy and the ADAS calibration and
 * config point. The dashcam is the one the app found on the phone's Wi-Fi.
 */
class DashcamCaller {
    /** What the voice client has told its listener so far (its threads add to it). */
    static final List<String> heard = new java.util.concurrent.CopyOnWriteArrayList<>();
    static NetClientImpl voice;

    static void act(android.app.Activity top, String part, String args) throws Exception {
        switch (part) {
            case "upgrade":  // the dashcam-hosted upgrade: the device's version, then the download and the install offer
                com.car.control.util.UpgradeManager.create(top);
                com.car.control.util.UpgradeManager.instance().checkVersion(true);
                break;
            case "assets":  // copies the app's sound/ assets into the cache folder
                com.car.control.AssetCopyer.initialize(top.getApplication());
                Thread.sleep(500);
                System.out.println("= assets " + com.car.control.AssetCopyer.getMusicPath() + " " + java.util.Arrays.toString(new java.io.File(com.car.control.AssetCopyer.getMusicPath()).list()));
                break;
            case "calibrate": com.car.control.adas.ADAS.getInstance(top).setCalibration(Boolean.parseBoolean(args)); break;
            case "point":  // X Y: the ADAS config point
                com.car.control.adas.ADAS.getInstance(top).setConfigPoint(Float.parseFloat(args.split(" ")[0]), Float.parseFloat(args.split(" ")[1]));
                break;
            case "signed": HostPackages.signAppLike(args); break;  // the host's part: the app on the phone is signed like APK
            case "voice":  // connects; the device's tips and results are printed
                voice = new NetClientImpl(new NetworkListener.ServerInfo(RemoteCameraConnectManager.HTTP_SERVER_IP, 8130, "voice", null), listener);
                voice.start();
                break;
            case "say": voice.sendOrder(args, false, -1); break;  // an order: what the user says
            case "pick": voice.sendOrder("navi", true, Integer.parseInt(args)); break;  // the last order: result N
            case "exit": voice.askExit(); break;
            default: throw new IllegalArgumentException("no such part " + part);
        }
    }

    static void print(String s) {
        heard.add(s);
        System.out.println("= voice " + s);
    }

    static final NetClientImpl.onRemoteRecognize listener = new NetClientImpl.onRemoteRecognize() {
        public void onRecognizeStart() { print("start"); }
        public void onRecognizeStop() { print("stop"); }
        public void onVoiceBegin() { print("begin"); }
        public void onVoiceEnd() { print("end"); }
        public void onTips(String text) { print("tips " + text); }
        public void onRecognizeError() { print("error"); }
        public void onProgress(boolean show) { print("progress " + show); }

        public void onSuggestionResult(ArrayList<SuggestItem> list) {
            StringBuilder b = new StringBuilder("result");
            for (SuggestItem i : list) b.append(" | ").append(i.title).append(", ").append(i.district).append(" ").append(i.pt.latitude).append(",").append(i.pt.longitude);
            print(b.toString());
        }
    };
}
