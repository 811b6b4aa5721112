/*
 * Holds the app's network endpoint addresses in one singleton: a base gateway URL plus named path
 * strings for login, profile, device, settings, messaging, security orders, driving behaviour and
 * vehicle pickup calls. Every value is assigned once in the init block. That block runs when the
 * object is first accessed, so each lateinit property is filled before any outside caller can read
 * it. The setters are private, so the addresses can be changed only from inside the object. Most
 * entries are relative paths meant to follow baseUrl, while the two WeChat entries are complete
 * URLs.
 */
package com.mibevel.rearviewmirror.net

object UrlHelper {
     private var murl : String? = null

    /**
     * The JVM getter is renamed to getbaseUrl, so Java callers must use
     * UrlHelper.INSTANCE.getbaseUrl() rather than getBaseUrl(). The blank line below does not
     * detach the private setter that follows, which still belongs to baseUrl.
     */
    @get:JvmName("getbaseUrl")
    lateinit var baseUrl: String

        private set
    /**
     * Each lateinit var from here down holds one endpoint string. Lateinit lets the init block
     * assign it after declaration. Reading one before assignment would throw, but outside code
     * cannot reach that state because object initialization finishes before the first access
     * returns.
     */
    lateinit var LOGIN_GETCHECKCODEBYPHONE : String
        private set
    lateinit var LOGIN_CHECKCODE : String
        private set
    lateinit var LOGIN_DOLOGIN : String
        private set
    lateinit var PC_GETUSERDETAIL : String
        private set
    lateinit var LOGIN_SELECTLOGINFIRST : String
        private set
    lateinit var PC_UPLOADHEADPICTURE : String
        private set
    lateinit var  PC_UPDATEPCMESSAGE: String
        private set
    lateinit var DEVICE_GETDEVICE: String
        private set
    lateinit var DEVICE_UNTIEDDEVICE: String
        private set
    lateinit var DEVICE_GETDEVICELIST: String
        private set
    lateinit var SETTING_NEWESTVERSION: String
        private set
    lateinit var SETTING_EXCHANGEPHONE: String
        private set
    lateinit var SETTING_SAVEFEEDBACK: String
        private set
    lateinit var SETTING_LOGINOUT: String
        private set
    lateinit var PC_GETUSERINFO: String
        private set
    lateinit var DAILY_BONUS_CHECKSIGNING: String
        private set
    lateinit var DAILY_BONUS_SAVESIGNINRECORD: String
        private set
    lateinit var MESSAGE_GETMESSAGELIST: String
        private set
    lateinit var MESSAGE_GETUNREADNUM: String
        private set
    lateinit var MESSAGE_PRODUCEMESSAGE: String
        private set
    lateinit var  MESSAGE_UPDATEMESSAGESTATUS: String
        private set
    lateinit var MESSAGE_GETMESSAGEDETAIL: String
        private set
    lateinit var ROBBERSECURITY_GETUSERMESSAGE: String
        private set
    lateinit var SCENERISK_GETSCENERISKLIST: String
        private set
    lateinit var SCENERISK_GETSCENERISKPOLICYDETAIL: String
        private set
    lateinit var ROBBERSECURITY_CHECKUSERCANBUY: String
        private set
    lateinit var ROBBERSECURITY_SAVEROBBERSECURITY: String
        private set
    lateinit var ROBBERSECURITY_GETORDERMESSAGEOFSN: String
        private set
    lateinit var ROBBERSECURITY_GETPAYRESULT: String
        private set
    lateinit var ROBBERSECURITY_GETROBBERORDER: String
        private set
    lateinit var LOGIN_ACCOUNTBIND: String
        private set
    lateinit var APP_VERSIONMANAGE: String
        private set
    lateinit var XDAPP_DRIVINGBEHAVIOR_GETTRIPALL: String
        private set
    lateinit var XDAPP_DRIVINGBEHAVIOR_GETTRIPDETAIL: String
        private set

    lateinit var XDAPP_RP_SELECTTRIPDETAIL: String
        private set

    lateinit var XDAPP_DRIVINGBEHAVIOR_OPTIMIZESUGGEST: String
        private set
    lateinit var XDAPP_DRIVINGBEHAVIOR_GETWEEKREPORT: String
        private set
    lateinit var XDAPP_DRIVINGBEHAVIOR_GETMONTHREPORT: String
        private set
    lateinit var XDAPP_RP_SAVEPICKRECORD: String
        private set
    lateinit var XDAPP_RP_GETVEHICLEANDDEVICEDMES: String
        private set
    lateinit var XDAPP_RP_FINDLOCATIONLATESTBYVIN: String
        private set

    lateinit var XDAPP_RP_QUERYPICKRECORDBYVINORFRIEND: String
        private set

    lateinit var APPOINTMENT_NAVIGATION_SETAPPOINTMENTNAVIGATION: String
        private set
    lateinit var PC_INTEGRALDETAIL: String
        private set
    lateinit var APPWECHATBINDPHONE: String
        private set
    lateinit var APPWECHATLOGIN: String
        private set

    lateinit var WX_ACCESS_TOKEN: String
        private set
    lateinit var WX_USERINFO: String
        private set
    lateinit var BANDDEVICE: String
        private set
    lateinit var CHCEK_CAR_ISONLINE: String
        private set
    lateinit var CANCLE_WXPICKUP: String
        private set
    lateinit var CHECKHASDEVICE: String
        private set

    /**
     * Assignments run in textual order during object initialization. The base URL ends in a slash
     * and the relative paths start without one, so appending a path gives exactly one separator:
     * "…/srm-api/" plus "app-api/login/doLogin" yields "…/srm-api/app-api/login/doLogin".
     */
    init {
        baseUrl = "https://gw-gateway.vendor.example/srm-api/"
        LOGIN_GETCHECKCODEBYPHONE = "app-api/login/getCheckCodeByPhone"
        LOGIN_CHECKCODE = "app-api/login/checkCode"
        LOGIN_DOLOGIN = "app-api/login/doLogin"
        PC_GETUSERDETAIL = "app-api/pc/getUserDetail"
        LOGIN_SELECTLOGINFIRST = "app-api/login/selectLoginFirst"
        PC_UPLOADHEADPICTURE = "app-api/pc/uploadHeadPicture"
        PC_UPDATEPCMESSAGE = "app-api/pc/updatePcMessage"
        DEVICE_GETDEVICE = "app-api/device/getDevice"
        DEVICE_UNTIEDDEVICE = "app-api/device/untiedDevice"
        DEVICE_GETDEVICELIST = "app-api/device/getDeviceList"
        SETTING_NEWESTVERSION =  "app-api/setting/newestVersion"
        SETTING_EXCHANGEPHONE = "app-api/setting/exchangePhone"
        SETTING_SAVEFEEDBACK = "app-api/setting/saveFeedback"
        SETTING_LOGINOUT = "app-api/setting/loginOut"
        PC_GETUSERINFO = "app-api/pc/getUserInfo"
        DAILY_BONUS_CHECKSIGNING = "app-api/daily_bonus/checkSigning"
        DAILY_BONUS_SAVESIGNINRECORD = "app-api/daily_bonus/saveSigninRecord"
        MESSAGE_GETMESSAGELIST = "app-api/message/getMessageList"
        MESSAGE_GETUNREADNUM = "app-api/message/getUnreadNum"
        MESSAGE_PRODUCEMESSAGE = "app-api/message/produceMessage"
        MESSAGE_UPDATEMESSAGESTATUS = "app-api/message/updateMessageStatus"
        MESSAGE_GETMESSAGEDETAIL = "app-api/message_getMessageDetail"
        // The ROBBERSECURITY entries are split by the two SCENERISK entries, in the declarations
        // and in the assignments alike. This order has no effect, since each assignment stands
        // alone.
        ROBBERSECURITY_GETUSERMESSAGE = "app-api/robberSecurity/getUserMessage"
        SCENERISK_GETSCENERISKLIST = "app-api/sceneRisk/getSceneRiskList"
        SCENERISK_GETSCENERISKPOLICYDETAIL = "app-api/sceneRisk/getSceneRiskPolicyDetail"
        ROBBERSECURITY_CHECKUSERCANBUY = "app-api/robberSecurity/checkUserCanBuy"
        ROBBERSECURITY_SAVEROBBERSECURITY = "app-api/robberSecurity/saveRobberSecurity"
        ROBBERSECURITY_GETORDERMESSAGEOFSN  = "app-api/robberSecurity/getOrderMessageOfSn"
        ROBBERSECURITY_GETPAYRESULT="app-api/robberSecurity/getPayResult"
        ROBBERSECURITY_GETROBBERORDER = "app-api/robberSecurity/getRobberOrder"
        LOGIN_ACCOUNTBIND = "app-api/login/accountBind"
        APP_VERSIONMANAGE = "app-api/app/versionManage"
        // Entries from here use the xdApp prefix instead of app-api, so they resolve to a separate
        // path tree under the same base URL.
        XDAPP_DRIVINGBEHAVIOR_GETTRIPALL = "xdApp/drivingBehavior/getTripAll"
        XDAPP_DRIVINGBEHAVIOR_GETTRIPDETAIL = "xdApp/drivingBehavior/getTripDetail"
        XDAPP_RP_SELECTTRIPDETAIL = "xdApp/rp/selectTripDetail"
        XDAPP_DRIVINGBEHAVIOR_OPTIMIZESUGGEST = "xdApp/drivingBehavior/optimizeSuggest"
        XDAPP_DRIVINGBEHAVIOR_GETWEEKREPORT = "xdApp/drivingBehavior/getWeekReport"
        XDAPP_DRIVINGBEHAVIOR_GETMONTHREPORT = "xdApp/drivingBehavior/getMonthReport"
        XDAPP_RP_SAVEPICKRECORD = "xdApp/rp/savePickRecord"
        XDAPP_RP_GETVEHICLEANDDEVICEDMES ="xdApp/rp/getVehicleAndDevicedMes"
        XDAPP_RP_FINDLOCATIONLATESTBYVIN ="xdApp/rp/findLocationLatestByVin"
        XDAPP_RP_QUERYPICKRECORDBYVINORFRIEND ="xdApp/rp/queryPickRecordByVinOrFriend"
        // This path has neither the app-api nor the xdApp prefix and sits directly under the base
        // URL.
        APPOINTMENT_NAVIGATION_SETAPPOINTMENTNAVIGATION = "appointment/navigation/setAppointmentNavigation"
        PC_INTEGRALDETAIL = "app-api/pc/integralDetail"
        APPWECHATBINDPHONE  ="app-api/login/appWechatbindPhone"
        APPWECHATLOGIN = "app-api/login/appWechatLogin"
        // The two WeChat entries are absolute WeChat OAuth URLs, not relative paths. They must be
        // used as they stand rather than appended to baseUrl.
        WX_ACCESS_TOKEN ="https://api.weixin.qq.com/sns/oauth2/access_token"
        WX_USERINFO ="https://api.weixin.qq.com/sns/userinfo"
        BANDDEVICE = "app-api/device/bandDevice"
        // Holds the same path as XDAPP_RP_GETVEHICLEANDDEVICEDMES, so both names reach one
        // endpoint. Each is assigned separately, so changing one leaves the other as it was.
        CHCEK_CAR_ISONLINE="xdApp/rp/getVehicleAndDevicedMes"
        CANCLE_WXPICKUP = "xdApp/rp/offPickFriend"
        CHECKHASDEVICE = "app-api/login/checkHasDevice"
    }
}
