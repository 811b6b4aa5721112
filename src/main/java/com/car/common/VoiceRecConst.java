/*
 * Collects the constants that components exchange for voice recognition, navigation, Bluetooth
 * phone calls, radar power, wake and sleep, video capture, weather and cloud binding: intent
 * action strings, extra keys and integer codes. The class holds no state, and every member is
 * static final except getEngineTypeString, which turns an engine type code into a name for logs.
 * Intent matching compares action strings exactly, so changing one of these strings or numbers
 * breaks any sender or receiver that still uses the old value.
 */
package com.car.common;

public class VoiceRecConst {
	
     //intent action to start carservice.VoiceRecognizerService
    public static final String Intent_StartVoice       = "com.car.voice.VoiceRecognizerService";
    /**
     * Action strings that start the navigation service and the Bluetooth phone component,
     * alongside Intent_StartVoice above.
     */
    public static final String Intent_StartNavi       = "com.car.navi.NaviService";
    public static final String Intent_StartBtPhone       = "com.car.intent.action.start.btphone";
    
    /**
     * Recognition modes, passed as the type argument of VoiceRecognizerCallback.onRecognizeResult;
     * the values run from 0 to 6 and each one is distinct.
     */
    public static final int RecType_Normal      = 0;
    public static final int RecType_Navi = 1;
    public static final int RecType_AskIndex = 2;
    public static final int RecType_PhoneCall = 3;
    public static final int RecType_Text = 4;
    /**
     * Value 6 is declared before RecType_Remote, which is 5, so the numbers do not follow
     * declaration order; choose a new value by number, not by position.
     */
    public static final int RecType_Text_UCS = 6;
    public static final int RecType_Remote    = 5;
    
    //result states
    public static final int        EOK                                      =    0;
    
    /**
     * Failure codes are negative, so any value below EOK, which is 0, is an error.
     */
    public static final int        ECancel                 = -1;
    
    //invalid argument
    public static final int        EInvalidArg             = -2;
    
    public static final int        EEngineError            = -3;
    /**  Unisound Engine type */
    public static final int        USC_ENGINE_TYPE         = 0x00020000;
    /**  Baidu Engine type */
    public static final int        BAIDU_ENGINE_TYPE       = 0x00040000;
    
    /**  Keda xunfei Engine type */
    public static final int        IFLYTEK_ENGINE_TYPE             = 0x00010000;
    /**  Keda xunfei text command Engine type */
    public static final int        IFLYTEK_TEXT_ENGINE_TYPE             = 0x00100000;
    /**  Keda xunfei remote Engine type */
    public static final int        IFLYTEK_REMOTE_ENGINE_TYPE             = 0x00200000;
    /**  Keda xunfei undertand Engine type */
    public static final int        IFLYTEK_UNDERSTAND_ENGINE_TYPE             = 0x00080000;
    
    /**
     * Call event codes run consecutively from 3 to 16; no codes 0 to 2 are defined here.
     */
    public static final int CALL_DIAL_CLICK = 3;
    public static final int CALL_AUDIO_SWTICH = 4;
    public static final int CALL_AUDIO = 5;
    public static final int CALL_DTMF = 6;
    public static final int CALL_ACCEPT = 7;
    public static final int CALL_REJECT = 8;
    public static final int CALL_HANGUP = 9;
    public static final int CALL_INCOMING = 10;
    public static final int CALL_WAITING = 11;
    public static final int CALL_ACTIVE = 12;
    public static final int CALL_HELD = 13;//hold
    public static final int CALL_ALERTING = 14;//ringing
    public static final int CALL_DIALING = 15;//dialing
    public static final int CALL_TERMINATED = 16;   
    
    /*to remove radar detect*/
    public static final String RADAR_FULL_EXIT_ACTION = "com.dx.intent.colse_edog";
    /**
     * Unlike its neighbours, this is a file path under /sys, not an intent action.
     */
    public static final String RADAR_POWER_NODE = "/sys/devices/virtual/misc/radar/ctl";
    /**
     * Power off and power on are two separate actions rather than one action with an on/off extra.
     */
    public static final String POWER_OFF_RADAR_ACTION = "landsem.intent.action.RADAR_POWER_OFF";
    public static final String POWER_ON_RADAR_ACTION = "landsem.intent.action.RADAR_POWER_ON";
    
    /**
     * Wake and sleep are likewise two separate actions.
     */
    public static final String ACTION_CAR_WAKEUP = "com.car.wakeup";
    public static final String ACTION_CAR_SLEEP = "com.car.gotosleep";
    
    /**
     * Action to wake the video capture process and capture now
     */
    public static final String VIDEO_CAPTURE_NOW_ACTION = "com.car.video.capturenow";
    
    
    /*bt phone receiver*/
    public static final String BTPHONE_CALL_ACTION = "com.car.btphone.action";
    /**
     * BTPHONE_CALL_ACTION and BTPHONE_CALL_USERACTION are action strings; the four constants after
     * them are plain extra keys, not actions.
     */
    public static final String BTPHONE_CALL_USERACTION = "com.car.btphone.useraction";
    public static final String BTPHONE_CALL_STATUS = "status";
    public static final String BTPHONE_CALL_ACTIONMAYBE = "actionmaybe";
    public static final String BTPHONE_CALL_NUMORNAME = "numbername";
    public static final String BTPHONE_CALL_ACCEPT = "accept";
    
    /**
     * Compares with ==, so only an exact single engine code gets a name. Each engine code is a
     * different single bit, so a combined value such as IFLYTEK_ENGINE_TYPE | USC_ENGINE_TYPE
     * (0x00030000) matches none of them and returns UNKNOWN, as does 0.
     */
    public static String getEngineTypeString(int type) {
    	if (type == IFLYTEK_ENGINE_TYPE) return "IFLYTEK";
    	if (type == USC_ENGINE_TYPE) return "UNISOUND";
    	if (type == BAIDU_ENGINE_TYPE) return "BAIDU";
    	if (type == IFLYTEK_TEXT_ENGINE_TYPE) return "IFLYTEK_TEXT";
    	if (type == IFLYTEK_REMOTE_ENGINE_TYPE) return "IFLYTEK_REMOTE";
    	if (type == IFLYTEK_UNDERSTAND_ENGINE_TYPE) return "IFLYTEK_UNDERSTAND";
    	return "UNKNOWN";
    }
    /**action & extra of car service weather forcast*/
    public static final String CARSERVICE_WEATHER_FORCAST = "com.car.weather.forcast";
    /**
     * The next four are extra keys, while CARSERVICE_WEATHER_REFRESH after them is a second
     * action, not a key.
     */
    public static final String CARSERVICE_WEATHER_TEMPERATURE = "temperature";
    public static final String CARSERVICE_WEATHER_AREA = "area";
    public static final String CARSERVICE_WEATHER_CONDITION = "condition";
    public static final String CARSERVICE_WEATHER_ICONURL = "iconurl";
    public static final String CARSERVICE_WEATHER_REFRESH = "com.car.weather.refresh";
    
    /**
     * NAVI_ACTION is an extra key, and NAVI_QUIT, NAVI_MAP and NAVI_REAL are int codes from 0 to 2
     * grouped under this action.
     */
    public static final String NAVI_USERACTION = "com.car.navi.useraction";
    public static final String NAVI_ACTION = "navi_action";
    public static final int NAVI_QUIT = 0;
    public static final int NAVI_MAP = 1;
    public static final int NAVI_REAL = 2;
    
    /**
     * Send this action to carservice to show or hide the voice assistant window
     */
    public static final String CARSERVICE_VOICE_ASSIST = "com.car.voice.assist";
    /**
     * Extra key, not an action, grouped with CARSERVICE_VOICE_ASSIST.
     */
    public static final String CARSERVICE_VOICE_SHOWING = "showing";
    
    public static final String DEV_CONNECTED_NOFITY = "com.car.bthpone.connected.notify";
    /**
     * Cloud bond request action, with its nickname and uuid extra keys on the next two lines.
     */
    public static final String CLOUD_USER_REQUEST_BOND = "com.car.cloud.userrequestbond";
	public static final String CLOUD_USER_REQUEST_BOND_NIKCNAME = "nickname";
	public static final String CLOUD_USER_REQUEST_BOND_UUID     = "uuid";
}
