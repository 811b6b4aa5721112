/*
 * Holds the WeChat open-platform app id and secret as compile-time constants, readable from Kotlin
 * and Java without an instance.
 */
package com.mibevel.rearviewmirror.constant

/*================微信开放平台参数(占位值, 非真实密钥)===============*/
object WXConstant {
    const val APP_ID = "WECHAT_APP_ID_PLACEHOLDER"
    const val APP_SECRET = "WECHAT_APP_SECRET_PLACEHOLDER"
}
