/*
 * Holds the signed-in account as a process-wide singleton, which initialize must create exactly
 * once before inst, curUser or the storage helpers are called. The account fields live in the
 * default SharedPreferences: load reads them and save writes them. Both keep a CloudStorage tied
 * to the current unionid and close the old one when the id changes. The static helpers read the
 * default device through that storage and return null or "" when no account is loaded. reset signs
 * out of Facebook if a profile exists, blanks the fields and saves, which drops the storage.
 */
package com.car.control.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.car.cloud.CloudStorage;
import com.car.cloud.Type;
import com.car.common.map.MapTrackView;
import com.facebook.Profile;
import com.facebook.login.LoginManager;

public final class CloudConfig {

    /**
     * Preference keys read by load and written by save, together with the authorid key below;
     * changing one leaves values already stored under the old key unread.
     */
    private static final String KEY_OPENID = "openid";
    private static final String KEY_UNIONID = "unionid";
    private static final String KEY_NICKNAME = "nickname";
    private static final String KEY_IMAGE_URL = "image_url";

    private static final String KEY_AHTHORID = "authorid";
    public static final String CLOUDSERVER_URL ="ws://cloud.example:8000";
    public static final String PICKUP_URL = "http://web.example/pickup.html";
    public static final String SHARE_URL="http://web.example/share.html";
    public static final String SHARE_APP_URL="http://app.example";
    public static final String SHARE_APP_URL_DVR = "http://recorder.example";

    /**
     * reset clears this flag; nothing in this class sets it to true.
     */
    public static boolean sGuestMode = false;

    /**
     * Account fields plus the CloudStorage that goes with them; the private constructor means only
     * CloudConfig creates one.
     */
    public static final class LoginUser {

        private Context mContext;
        /**
         * Storage opened for the current unionid, or null while unionid is empty; load and save
         * replace it.
         */
        private CloudStorage mCloudStorage;

        public String openid;
        public String unionid;
        public String nickname;
        public String imageurl;
        public int authorid;

        private LoginUser(Context context) {
            mContext = context;
        }

        /**
         * save runs after the fields are blanked, so the storage is closed and notifications are
         * reloaded with a null storage.
         */
        public void reset() {
            if (Profile.getCurrentProfile() != null) {
                LoginManager.getInstance().logOut();
            }
            imageurl = "";
            nickname = "";
            unionid = "";
            openid = "";
            authorid = 0;

            save();
            CloudConfig.sGuestMode = false;
        }

        public boolean usingGoogleMap() {
            return MapTrackView.usingGoogleMap(mContext);
        }

        /**
         * Traced with the mask 4: flag 6 gives 6 & 4 = 4, so true; flag 3 gives 0, so false. No
         * storage or no default device also gives false.
         */
        public boolean isOverseaDev() {

            if (mCloudStorage != null) {
                Type.DeviceInfo device = mCloudStorage.getDefaultDevice();
                if (device != null) {
                    // flag bit 4 marks an oversea device
                    if ((device.flag & 4) != 0) {
                        return true;
                    }
                }
            }
            return false;
        }

        public boolean isFBLogin() {
            // Matches the marker anywhere in the id, not only as a prefix, in upper or lower case
            // only.
            return !unionid.isEmpty() && (unionid.contains("FB:") || unionid.contains("fb:"));
        }

        public boolean isAccountLogined() {
            // Needs both a unionid and a nickname; isCloudLogin adds the rule that authorid is
            // nonzero.
            return !unionid.isEmpty() && !nickname.isEmpty();
        }

        public boolean isCloudLogin() {
            return !unionid.isEmpty() && !nickname.isEmpty() && authorid != 0;
        }

        /**
         * Missing keys read back as "" or 0, so the login checks see a logged-out user after a
         * fresh install.
         */
        public void load() {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
            openid = sp.getString(KEY_OPENID, "");
            unionid = sp.getString(KEY_UNIONID, "");
            nickname = sp.getString(KEY_NICKNAME, "");
            imageurl = sp.getString(KEY_IMAGE_URL, "");
            authorid=sp.getInt(KEY_AHTHORID, 0);

            // The storage is always closed and rebuilt here, even when the unionid has not
            // changed.
            if (mCloudStorage != null)
                mCloudStorage.closeCloudStorage();
            mCloudStorage = null;
            if (!unionid.isEmpty()) {
                mCloudStorage = new CloudStorage(mContext, unionid);
            }
        }

        @Override
        public String toString() {
            return "unionid=" + unionid + ",nickname=" + nickname + ",imageurl=" + imageurl + ",authorid=" + authorid;
        }

        /**
         * commit writes synchronously, so the values are on disk before the storage check below.
         */
        public void save() {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
            SharedPreferences.Editor ed = sp.edit();
            ed.putString(KEY_OPENID, openid);
            ed.putString(KEY_UNIONID, unionid);
            ed.putString(KEY_IMAGE_URL, imageurl);
            ed.putString(KEY_NICKNAME, nickname);
            ed.putInt(KEY_AHTHORID, authorid);
            ed.commit();

            // The storage is rebuilt and notifications reloaded only when there is no storage or
            // its unionid differs. Saving an unchanged account therefore keeps the open storage.
            if (mCloudStorage == null || !mCloudStorage.getUnionid().equals(unionid)) {
                if (mCloudStorage != null) {
                    mCloudStorage.closeCloudStorage();
                }
                mCloudStorage = null;
                if (!unionid.isEmpty()) {
                    mCloudStorage = new CloudStorage(mContext, unionid);
                }

                // Runs even when the new storage is null, for example after reset.
                CarNotificationManager.instance().reloadAllNotifications(mCloudStorage);

            }
        }
    }

    private static CloudConfig sInst = null;
    private final LoginUser mCurUser;
    private Context mContext;

    private CloudConfig(Context context) {
        // Keeps the application context, so the singleton holds no Activity, then loads the stored
        // account at once.
        mContext = context.getApplicationContext();
        mCurUser = new LoginUser(mContext);
        mCurUser.load();
    }

    /**
     * A second call throws instead of replacing the instance; there is no locking around the
     * check.
     */
    public static void initialize(Context context) {
        if (sInst != null) {
            throw new RuntimeException("CloudConfig.initialize already called");
        }

        sInst = new CloudConfig(context.getApplicationContext());
    }

    /**
     * Throws until initialize has run.
     */
    public static CloudConfig inst() {
        if (sInst == null) {
            throw new RuntimeException("CloudConfig.initialize has not been called");
        }
        return sInst;
    }

    public static LoginUser curUser() {
        return inst().mCurUser;
    }

    /**
     * Null whenever the current user has no unionid.
     */
    public static CloudStorage getCloudStorage() {
        return inst().mCurUser.mCloudStorage;
    }

    public static Type.DeviceInfo getDefaultDevice() {
        CloudStorage cloudstorage = getCloudStorage();
        if (cloudstorage != null)
            return cloudstorage.getDefaultDevice();
        else
            return null;
    }

    /**
     * Returns "" rather than null when there is no storage or no default device.
     */
    public static String getDefaultDeviceSerial() {
        CloudStorage cloudstorage = getCloudStorage();
        if (cloudstorage != null) {
            Type.DeviceInfo deviceInfo = cloudstorage.getDefaultDevice();
            if (deviceInfo != null)
                return deviceInfo.serial;
        }

        return "";
    }
}
