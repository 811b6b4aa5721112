/*
 * Holds the shared constants of the ad client: ad position names, client model names, the get and
 * report endpoint addresses, and the JSON keys used in requests and responses.
 */
package com.car.ad;

public class ADConfig {
    //应用开屏
    public static final String POSITION_APP_SPLASH = "carassist_splash";
    public static final String POSITION_APP_CARLIFE = "carassist_carlife";

    //副屏开机开屏
    public static final String POSITION_MIRROR_POWERON = "mirror_poweron";

    public static final String POSITION_MIRROR_WAKEUP = "mirror_wakeup";

    /**支持的客户端*/
    public static final String CLIENT_MODEL_APP_IOS = "carassist_ios";
    public static final String CLIENT_MODEL_APP_ANDROID = "carassist_android";

    //getAD请求url
    static final String GETAD_SERVER_URL = "https://api.adserver.example/ad/get?";
    //report请求url
    static final String REPORT_SERVER_URL = "https://api.adserver.example/ad/report?";

    // 以下参数key值，等于请求或响应
    static final String KEY_COMMON_CLIENTID = "clientid";
    static final String KEY_COMMON_CITY = "city";
    static final String KEY_COMMON_TOKEN = "token";
    static final String KEY_COMMON_MODEL = "model";
    static final String KEY_LIST = "list";
    /**
     * The server's error code comes under the key ret and its message under err.
     */
    static final String KEY_COMMON_ERRCODE = "ret";
    static final String KEY_COMMON_ERRMSG = "err";
    static final String KEY_ADURL = "adurl";
    static final String KEY_ADLINK = "linkurl";
    static final String KEY_ADID = "adid";
    /**
     * endtime is read into ADItem.expiredtime as a long.
     */
    static final String KEY_EXPIREDTIME = "endtime";
    static final String KEY_POSITION = "position";
    /**
     * prop holds a comma-separated list of key=value pairs, and ADItem.parseProp matches
     * KEY_PROP_DURATION and KEY_PROP_SKIP by prefix inside that string, not as JSON keys.
     */
    static final String KEY_PROP = "prop";
    static final String KEY_SINGLEPLAYCOUNT = "singleplaycount";
    static final String KEY_PROP_DURATION = "duration";
    static final String KEY_PROP_SKIP = "skip";
    /**
     * Same string as KEY_ADID, so report entries and ad entries share the adid key.
     */
    static final String KEY_REPORT_ADID = "adid";
    static final String KEY_REPORT_PLAYTIME = "playtime";
    static final String KEY_REPORT_CLICKED = "clicked";

}
