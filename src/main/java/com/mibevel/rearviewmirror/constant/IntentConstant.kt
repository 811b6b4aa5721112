/*
 * Holds the extra name used to pass an object through an Intent.
 */
package com.mibevel.rearviewmirror.constant

/*================Intent携带参数的变量名===============*/
object IntentConstant {
    var BEAN = "BEAN"
}
