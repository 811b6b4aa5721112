package com.mibevel.rearviewmirror.constant

/**
 *后台服务常量的key值
 */
object BackGroundConstant {
    /**定时后台请求任务*/
    val TASK_TIMING = 0
    /**初始化后台请求任务*/
    var TASK_INITDEVICE_BACKGROUND = 1
    /**改变设备状态后台请求任务*/
    var TASK_CHANGEDEVICE_BACKGROUND = 2
    /**apk操作记录上传任务*/
    var TASK_OPERATE_BACKGROUD = 3
    /**刷脸记录的上传*/
    var TASK_ACCESS_BACKGROUD = 4
    /**刷脸记录的上传*/
    var TASK_FACEDETECT_BACKGROUD = 5
    /**切换网关后台任务*/
    var TASK_SWITCHCABINET_BACKGROUD = 6
    /**数据上传的apk通达常量ID*/
    var TASK_ACCESS_ID = 9002
    /**检测人脸的apk通达常量ID*/
    var TASK_FACEDETECT_ID = 9001
    /**切换网关的apk通达常量ID*/
    var TASK_SWITCHCABINET_Id = 9000


}
