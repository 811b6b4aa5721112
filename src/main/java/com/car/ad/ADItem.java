/*
 * Describes one ad parsed from a server JSON entry, with the local file it is stored under and the
 * display settings taken from its prop string. fromJson fills the fields, derives the file name
 * from the client's ad directory, the id and the url's extension, then applies parseProp.
 */
package com.car.ad;

import org.json.JSONObject;

public class ADItem {
    public long adid;
    public String adurl;
    public String adlink;
    public String position;
    public String adfile;

    /**
     * These defaults remain when prop omits duration or skip, or when parsing them fails.
     */
    public int duration = 5;
    public int skip = 0;

    long expiredtime;
    String prop;
    int singleplaycount;

    static ADItem fromJson(JSONObject jso, IADClient adClient) {
        ADItem item = new ADItem();
        item.adid = jso.optLong(ADConfig.KEY_ADID);
        item.adurl = jso.optString(ADConfig.KEY_ADURL);
        item.adlink = jso.optString(ADConfig.KEY_ADLINK);
        item.position = jso.optString(ADConfig.KEY_POSITION);
        item.expiredtime = jso.optLong(ADConfig.KEY_EXPIREDTIME);
        item.prop = jso.optString(ADConfig.KEY_PROP);
        item.singleplaycount = jso.optInt(ADConfig.KEY_SINGLEPLAYCOUNT);

        String dir = adClient.getClientADDirPath();
        int p = item.adurl.lastIndexOf('.');
        int s = Math.max(item.adurl.lastIndexOf('/'), item.adurl.lastIndexOf('\\'));
        if(p == -1 || p < s) {
            return null;
        }

        String postfix = item.adurl.substring(p);

        // For example, adid 42 and .jpg give dir/adfile_42.jpg.
        item.adfile = dir + "/adfile_" + item.adid + postfix;
        item.parseProp();

        return item;
    }

    @Override
    public String toString() {
        String s = "(adid = " + adid + ",";
        s += "adurl = " + adurl + ",";
        s += "adlink = " + adlink + ",";
        s += "position = " + position + ",";
        s += "expiredtime = " + expiredtime + ",";
        s += "prop = " + prop + ",";
        s += "singleplaycount = " + singleplaycount + ",";
        s += "duration = " + duration + ",";
        s += "skip = " + skip + ",";
        s += "adfile = " + adfile + ")";
        return s;
    }

    void parseProp() {
        if(prop == null || prop.isEmpty()) {
            return;
        }

        try {
            String[] str = prop.split(",");
            for(String s : str) {
                // For example, "duration=8,skip=1" sets duration 8 and skip 1; an entry with
                // nothing after = throws, and the catch keeps earlier values but skips the rest.
                if(s.startsWith(ADConfig.KEY_PROP_DURATION)) {
                    String t[] = s.split("=");
                    duration = Integer.parseInt(t[1]);
                } else if(s.startsWith(ADConfig.KEY_PROP_SKIP)) {
                    String t[] = s.split("=");
                    skip = Integer.parseInt(t[1]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
