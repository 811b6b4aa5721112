package com.mibevel.rearviewmirror;

import com.car.common.voice.SuggestItem;
import com.car.control.dvr.RemoteCameraConnectManager;
import com.car.control.remotevoice.NetClientImpl;
import com.car.control.util.NetworkListener;
import java.util.ArrayList;
import java.util.List;

/**
 * The caller of the dashcam parts that nothing in the tree starts (the run's `dashcam PART`): the remote voice client
 * on the dashcam's port 8130. The dashcam is the one the app found on the phone's Wi-Fi.
 */
class DashcamCaller {
    /** What the voice client has told its listener so far. */
    static final List<String> heard = new ArrayList<>();
    static NetClientImpl voice;

    static void act(String part, String args) {
        switch (part) {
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
        synchronized (heard) {
            heard.add(s);
        }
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
