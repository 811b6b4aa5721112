/*
 * Plain holder for one entry: icon int, name, content, and a red-dot flag that defaults to off.
 */
package com.mibevel.rearviewmirror.ui.main.bean;

public class HomeBean {
    public int icon;
    public String name;
    public String content;
    public boolean show_redpoint=false;
}
