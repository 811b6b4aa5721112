/*
 * Key strings for saved preferences: login identity and token, vehicle and device ids, WeChat
 * profile fields, home location and pick-up records. Each value equals its field name.
 */
package com.mibevel.rearviewmirror.constant

/**
 * sp 常量的key值
 */
object PrefConstant {
    var LAST_VCODE = "LAST_VCODE"//上次的版本号
    /**用户登录的IMEI码*/
    var USER_IMEI = "USER_IMEI"
    /**用户登录的车辆VIN码*/
    var USER_VIN = "USER_VIN"
    /**用户登录的手机号*/
    var USER_PHONE = "USER_PHONE"
    /**是否登录*/
    var IS_LOGIN = "IS_LOGIN"
    /**用户登录的Token*/
    var USER_TOKEN = "USER_TOKEN"
    /**用户登录的第三方账号*/
    var THIRD_ACCOUNTID = "THIRD_ACCOUNTID"
    /**车机输入的车机编号*/
    var OWNER_ID = "OWNER_ID"
    /**车辆CPUID--设备编号*/
    var CPU_ID = "CPU_ID"
    /**用户昵称*/
    var NICK_NAME = "NICK_NAME"
    /**微信头像地址*/
    var WX_HEAD_URL = "WX_HEAD_URL"
    /**微信openId*/
    var OPEN_ID = "OPEN_ID"
    /**微信unionId*/
    var UNION_ID = "UNION_ID"
    /**微信取包步骤是否首次*/
    var WXPICKUP_STEP_IS_FIRST = "WXPICKUP_STEP_IS_FIRST"
    /**记录的家庭地址*/
    var HOME_ADDRESS = "HOME_ADDRESS"
    /**
     * These share their strings with the ACacheConstant keys, but they are kept for the preference
     * store.
     */
    var HOME_LATITUDE = "HOME_LATITUDE"
    var HOME_LONGITUDE = "HOME_LONGITUDE"
    /** 记录的取包时间 */
    var SAVE_PICKUP_TIME = "SAVE_PICKUP_TIME"
    /** 记录取包传轨迹ID */
    var SAVE_PICKUP_TRACKID = "SAVE_PICKUP_TRACKID"
    /**用户手机端自动登录获取的用户头像*/
    var USER_HEAD_URL = "USER_HEAD_URL"
    /**用户手机端自动登录获取的用户确认码*/
    var USER_CONFIRM = "USER_CONFIRM"
}
