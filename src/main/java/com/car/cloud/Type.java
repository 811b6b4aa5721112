/*
 * Holds the data records for a cloud connection and builds them from its JSON replies: login
 * results, bound users and devices, messages, a GPS list header and notifications. Each parser
 * creates a new record and copies fields by short JSON keys through the opt getters, so a missing
 * key leaves 0 or an empty string instead of throwing. Each parser returns its record even when a
 * step fails part way. Forum messages go one level deeper: their content string is read as a
 * second JSON object and its attachments are collected.
 */
package com.car.cloud;

import com.car.control.share.Attachment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Type {

    private static final String TAG = "CarSvc_CloudType";

    public static class LoginInfo {
        public int ret;
        public int id;
        public String error;
        public int keepalive;
        public int gpsinterval;
        public String servtime;
        public int funcmask;
        public int lastgpstime;
        public int protocol;
        public int retry;
        public long bondupdatetime;
        public long msgindex;
        public String cookieStr;
        public String redirect;

        /**
         * Maps short reply keys onto fields: err to error, k to keepalive, gpsi to gpsinterval, p
         * to protocol, bondtime to bondupdatetime and msgidx to msgindex. An absent key gives 0 or
         * an empty string, so a missing value cannot be told apart from a real zero or empty
         * value.
         */
        static LoginInfo parseLoginInfo(JSONObject jso) {
            LoginInfo info = new LoginInfo();
            try {
                info.ret = jso.optInt("ret");
                info.id = jso.optInt("id");
                info.error = jso.optString("err");
                info.keepalive = jso.optInt("k");
                info.gpsinterval = jso.optInt("gpsi");
                info.servtime = jso.optString("servtime");
                info.lastgpstime = jso.optInt("lastgpstime");
                info.funcmask = jso.optInt("funcmask");
                info.protocol = jso.optInt("p");
                info.retry = jso.optInt("retry");
                info.bondupdatetime = jso.optLong("bondtime");
                info.msgindex = jso.optLong("msgidx");
                info.cookieStr = jso.optString("cookie");
                info.redirect = jso.optString("redirect");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return info;
        }

        @Override
        public String toString() {
            String str = "\nret: " + ret + "\n";
            str += "error: " + error + "\n";
            str += "keepalive: " + keepalive + "\n";
            str += "gpsinterval: " + gpsinterval + "\n";
            str += "servtime: " +  servtime + "\n";
            str += "funcmask: " +  funcmask + "\n";
            str += "protocol: " +  protocol + "\n";
            str += "retry: " +  retry + "\n";
            str += "bondupdatetime: " +  bondupdatetime + "\n";
            str += "msgindex: " +  msgindex + "\n";
            return str;
        }
    }

    public static class UserInfo {
        public int status;
        public String unionId;
        public String nickName;
        public String headImgUrl;
        public long bondupdatetime;

        /**
         * Reads uid into unionId, uname into nickName and img into headImgUrl. As with the other
         * parsers, a null argument ends in the catch and yields an all-default record.
         */
        static UserInfo parseUserInfo(JSONObject joResult) {
            UserInfo ui = new UserInfo();
            try {
                ui.status = joResult.optInt("status");
                ui.unionId = joResult.optString("uid");
                ui.nickName = joResult.optString("uname");
                ui.headImgUrl = joResult.optString("img");
                ui.bondupdatetime = joResult.optLong("bondtime");
            } catch (Exception e) {
                e.printStackTrace();
            }

            return ui;
        }

        @Override
        public String toString() {
            String str = "\nunionId: " + unionId + "\n";
            str += "nickName: " + nickName + "\n";
            str += "headImgUrl: " + headImgUrl + "\n";
            str += "status: " + status + "\n";
            return str;
        }
    }

    public static class DeviceInfo {
        public int status;
        public String serial;
        public String nickName;
        public String moduleType;
        public String manufacturer;
        public String firmware;
        public int flag;
        public int online;
        public long bondupdatetime;
        /**
         * Both start empty, but parseDeviceInfo overwrites them with optString results, which are
         * also empty when the key is absent.
         */
        public String imei = "";
        public String iccid = "";

        /**
         * Reads sn into serial, module into moduleType, manufact into manufacturer and fw into
         * firmware; online and flag stay 0 when their keys are absent.
         */
        static DeviceInfo parseDeviceInfo(JSONObject joResult) {
            DeviceInfo di = new DeviceInfo();
            try {
                di.status = joResult.optInt("status");
                di.serial = joResult.optString("sn");
                di.nickName = joResult.optString("nickname");
                di.moduleType = joResult.optString("module");
                di.manufacturer = joResult.optString("manufact");
                di.firmware = joResult.optString("fw");
                di.bondupdatetime = joResult.optLong("bondtime");
                di.online = joResult.optInt("online");
                di.flag = joResult.optInt("flag");
                di.imei = joResult.optString("imei");
                di.iccid = joResult.optString("iccid");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return di;
        }

        @Override
        public String toString() {
            String str = "\nserial: " + serial + "\n";
            str += "nickName: " + nickName + "\n";
            str += "moduleType: " + moduleType + "\n";
            str += "manufacturer: " + manufacturer + "\n";
            str += "firmware: " + firmware + "\n";
            str += "flag: " + flag + "\n";
            str += "imei: " + imei + "\n";
            str += "iccid: " + iccid + "\n";
            return str;
        }
    }

    public static class MsgInfo {
        public long msgIndex;           //消息号
        public String from;             //发送（收）者
        public String to;               //接收（来源）者
        public String msgType;          //消息类型
        public int[] data;              //消息二进制内容
        public String content;          //消息内容
        public long sendTime;           //发送时间
        public String download;         //下载地址
        /**
         * Filled only by parseMsgInfo and only for forum messages; the list instance itself is
         * never replaced, only appended to.
         */
        public final ArrayList<Attachment> atts = new ArrayList<>();

        public long dbRowId;            //消息在数据库中的ROW ID
        /**
         * parseMsgInfo never sets sentDone, persist, dbRowId, data or responseId, so after parsing
         * they keep these initial values.
         */
        public int sentDone = 0;
        public int persist = 1;  //是否可持久化
        public String thumburl = null; //缩略图URL
        /**
         * The fields from here through time are read only from the nested JSON in content when
         * msgType is forum; for other message types they stay 0 or null.
         */
        public long forumid;
        public long postid;
        public String uid;
        public String subject;
        public String author;
        public String authorimg;
        public long authorid;
        public long commentid;
        public String msg;
        public long at;
        public String atauthor;
        public long time;

        public long responseId;         //回应对应的消息id

        /**
         * me fills in the recipient when the reply omits to or sends it empty. Example: a reply
         * with from set and no to key yields to equal to me.
         */
        static MsgInfo parseMsgInfo(JSONObject joResult, String me) {
            MsgInfo mi = new MsgInfo();
            try {
                mi.msgIndex = joResult.optLong("msgidx");
                mi.from = joResult.optString("from");
                mi.to = joResult.optString("to");
                mi.msgType = joResult.optString("msgtp");
                mi.content = joResult.optString("cont");
                mi.sendTime = joResult.optLong("sendtime");
                mi.download = joResult.optString("download");
                if (mi.to == null || mi.to.length() <= 0)
                    mi.to = me;

                // msgType comes from optString, which returns an empty string rather than null for
                // a missing key, so it can be compared directly.
                if (mi.msgType.equals("forum")) {
                    // content must itself hold a JSON object. If it does not, this constructor
                    // throws and the catch below takes over: the top-level fields keep their
                    // values, but every forum field stays at its default.
                    JSONObject jso = new JSONObject(mi.content);
                    mi.commentid = jso.optLong("commentid");
                    mi.forumid = jso.optLong("forumid");
                    mi.postid = jso.optLong("postid");
                    mi.uid = jso.optString("uid");
                    mi.subject = jso.optString("subject");
                    mi.author = jso.optString("author");
                    mi.authorimg = jso.optString("authorimg");
                    mi.authorid = jso.optLong("authorid");
                    mi.msg = jso.optString("msg");
                    mi.thumburl = jso.optString("thumburl");
                    mi.at = jso.optLong("at");
                    mi.atauthor = jso.optString("atauthor");
                    mi.time = jso.optLong("time");

                    // Each array element must be an object. getJSONObject throws on anything else,
                    // which ends the loop while keeping the attachments added so far. A null from
                    // fromJson is skipped rather than added.
                    JSONArray atts = jso.optJSONArray("atts");
                    if (atts != null) {
                        for (int i=0; i < atts.length(); i++) {
                            JSONObject item = atts.getJSONObject(i);
                            Attachment att = Attachment.fromJson(item);
                            if (att != null) {
                                mi.atts.add(att);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure leaves mi filled up to the failing step in the order above; it is
                // still returned, never null.
                e.printStackTrace();
            }
            return mi;
        }

        @Override
        public String toString() {
            String str = "\ncontent: " + content + "\n";
            str += "msgType: " + msgType + "\n";
            str += "msgIndex: " + msgIndex + "\n";
            str += "from: " + from + "\n";
            str += "to: " + to + "\n";
            str += "download: " + download + "\n";
            str += "sendTime: " + sendTime + "\n";
            str += "sentDone: " + sentDone + "\n";
            str += "thumburl: " + thumburl + "\n";
            return str;
        }
    }

    public static class GPSListHeadInfo {
        public String func;
        public String serinum;
        public String date;
        public String cmd;

        /**
         * Unlike the other parsers this one is public. It reads f, sn, day and cmd with optString,
         * so a numeric value such as the day comes back in its text form.
         */
        public static GPSListHeadInfo parseBinaryHeadInfo(JSONObject jso) {
            GPSListHeadInfo headInfo = new GPSListHeadInfo();
            try {
                headInfo.func = jso.optString("f");
                headInfo.serinum = jso.optString("sn");
                headInfo.date = jso.optString("day");
                headInfo.cmd = jso.optString("cmd");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return headInfo;
        }

        @Override
        public String toString() {
            // Prints func, serinum and date only; cmd is not included.
            String str = "\nfunc: " + func + "\n";
            str += "serinum: " + serinum + "\n";
            str += "date: " + date + "\n";
            return str;
        }
    }

    public static class NotificationInfo {
        /**
         * No parser fills this record. id starts at -1, while the other numbers start at 0 and the
         * strings start empty.
         */
        public long id = -1;
        public int type = 0;
        public long info = 0;
        public String sn = "";
        public String text = "";
        public long time = 0;
        public long flag = 0;

        @Override
        public String toString() {
            String str = "id: " + id + "\n";
            str += "type: " + type + "\n";
            str += "info: " + info + "\n";
            str += "sn: " + sn + "\n";
            str += "text: " + text + "\n";
            str += "time: " + time + "\n";
            str += "flag: " + flag + "\n";
            return str;
        }
    }
}
