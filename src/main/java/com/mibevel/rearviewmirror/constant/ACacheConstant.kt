/*
 * Key strings for cached home and company address, name and coordinates; each value equals its
 * field name.
 */
package com.mibevel.rearviewmirror.constant

/**
 * ACache 常量的key值
 */
object ACacheConstant {
    var HOME_ADDRESS = "HOME_ADDRESS"
    var HOME_NAME = "HOME_NAME"
    var HOME_LATITUDE = "HOME_LATITUDE"
    var HOME_LONGITUDE = "HOME_LONGITUDE"

    var COMPANY_ADDRESS = "COMPANY_ADDRESS"
    var COMPANY_NAME = "COMPANY_NAME"
    var COMPANY_LATITUDE = "COMPANY_LATITUDE"
    var COMPANY_LONGITUDE = "COMPANY_LONGITUDE"

}
