/*
 * Plain holder pairing a province name with a city name.
 */
package com.mibevel.rearviewmirror.ui.main.bean;

public class CityBean {
    public String province;
    public String city;
}
