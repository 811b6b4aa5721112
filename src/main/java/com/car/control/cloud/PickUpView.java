/*
 * Shows the pickup sharing panel. Each of the four send buttons reads the default device from
 * cloud storage and asks the web socket for a pickup token for that device's serial. When the
 * reply has ret 0, the button hands a pickup page link carrying the token to one share method:
 * sendToWeiXin, shareQQ, sendSMS or sendToOthers. The cancel button hides the view and calls back
 * into the CarCloudView given through setCarCloudView, so that setter must run before cancel is
 * tapped. The options menu opens a device selection list, and nothing here tracks a pending
 * request, so repeated taps send repeated token requests.
 */
package com.car.control.cloud;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.car.cloud.CloudStorage;
import com.car.cloud.Type;
import com.car.cloud.WebSocketUtil;
import com.car.control.wxapi.WXManager;
import com.mibevel.rearviewmirror.R;

import org.json.JSONObject;

public class PickUpView extends BaseCloudView {

    private static final String TAG = "CarSvc_PickUpView";
    /**
     * Parent view supplied by setCarCloudView; only the cancel handler uses it, and it stays null
     * until that setter is called.
     */
    private CarCloudView mCarCloudView;

    /**
     * Each constructor calls init, so the layout and click handlers are in place however the view
     * is created, in code or from XML.
     */
    public PickUpView(Context context) {
        super(context);
        init();
    }

    public PickUpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PickUpView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setCarCloudView(CarCloudView carCloudView) {
        mCarCloudView = carCloudView;
    }

    @Override
    public void setVisibility(int visibility) {
        // Returns early when the visibility already matches, so a repeated hide or show never
        // reaches the base class.
        if (getVisibility() == visibility) {
            return;
         }

        super.setVisibility(visibility);
    }

    @Override
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
        inflater.inflate(R.menu.pickup_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only pickup_device is handled here; returning false for any other item reports it as not
        // consumed to the caller.
        if (item.getItemId() == R.id.pickup_device) {
            // The arguments 0 and null are passed as they stand to the device selection list.
            CloudUtil.showDeviceSelectList(getContext(), 0, null);
            return true;
        }
        return false;
    }

    /**
     * Inflates pickup_fragment into this view, then wires five buttons; the four send buttons run
     * the same lookup and token request and differ only in the share method called on success.
     */
    private void init() {
        LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.pickup_fragment, this);
        findViewById(R.id.weixin_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Holds the default device's serial; it stays empty when storage is unavailable or
                // there is no default device, and the check below turns that into the no-device
                // toast.
                String device = "";
                CloudStorage cloudStorage = CloudConfig.getCloudStorage();
                if (cloudStorage != null) {
                    Type.DeviceInfo deviceInfo = cloudStorage.getDefaultDevice();
                    if(deviceInfo != null) {
                        device = deviceInfo.serial;
                    }
                    // A default device whose flag has the bit of value 2 set is refused with
                    // notsupported before any request is sent; for example flag 3 gives 3 & 2 = 2
                    // and is refused, while flag 1 gives 0 and passes.
                    if (deviceInfo != null && 0 != (deviceInfo.flag & 2)) {
                        Toast.makeText(getContext(), R.string.notsupported, Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }
                }

                if (device.equals("")) {
                    Toast.makeText(getContext(), R.string.tip_pickup_nodevice_found, Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(getContext(), R.string.tip_pickup_connecting, Toast.LENGTH_SHORT).show();
                // The reply arrives later through cloudReply; a null JSON object or a ret other
                // than 0 ends after logging only, with no message to the user, a missing ret reads
                // as -1 and a missing token as an empty string.
                WebSocketUtil.getInstance().requestPickup(device, new WebSocketUtil.ReplyHandler() {
                    @Override
                    public void cloudReply(int i, JSONObject jso, byte[] bytes) {
                        if(jso != null) {
                            int ret = jso.optInt("ret", -1);
                            String token = jso.optString("token");
                            Log.i(TAG, "onPickupToken:ret=" + ret);
                            if (ret == 0) {
                                // The token is appended to the pickup page link, and the link is
                                // shared through sendToWeiXin.
                                sendToWeiXin("http://web.vendor.example/pickup.html?token=" + token);
                            }
                        }
                    }
                });
            }
        });

        // Same lookup, flag check and token request as weixin_send; on success the link goes to
        // shareQQ.
        findViewById(R.id.qq_friend_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String device = "";
                CloudStorage cloudStorage = CloudConfig.getCloudStorage();
                if (cloudStorage != null) {
                    Type.DeviceInfo deviceInfo = cloudStorage.getDefaultDevice();
                    if(deviceInfo != null) {
                        device = deviceInfo.serial;
                    }
                    if (deviceInfo != null && 0 != (deviceInfo.flag & 2)) {
                        Toast.makeText(getContext(), R.string.notsupported, Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }
                }

                if (device.equals("")) {
                    Toast.makeText(getContext(), R.string.tip_pickup_nodevice_found, Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(getContext(), R.string.tip_pickup_connecting, Toast.LENGTH_SHORT).show();
                WebSocketUtil.getInstance().requestPickup(device, new WebSocketUtil.ReplyHandler() {
                    @Override
                    public void cloudReply(int i, JSONObject jso, byte[] bytes) {
                        if(jso != null) {
                            int ret = jso.optInt("ret", -1);
                            String token = jso.optString("token");
                            Log.i(TAG, "onPickupToken:ret=" + ret);
                            if (ret == 0) {
                                shareQQ("http://web.vendor.example/pickup.html?token=" + token);
                            }
                        }
                    }
                });

            }
        });

        // Same flow as the other send buttons; on success the link is handed to sendSMS.
        findViewById(R.id.short_msg_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String device = "";
                CloudStorage cloudStorage = CloudConfig.getCloudStorage();
                if (cloudStorage != null) {
                    Type.DeviceInfo deviceInfo = cloudStorage.getDefaultDevice();
                    if(deviceInfo != null) {
                        device = deviceInfo.serial;
                    }
                    if (deviceInfo != null && 0 != (deviceInfo.flag & 2)) {
                        Toast.makeText(getContext(), R.string.notsupported, Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }
                }

                if (device.equals("")) {
                    Toast.makeText(getContext(), R.string.tip_pickup_nodevice_found, Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(getContext(), R.string.tip_pickup_connecting, Toast.LENGTH_SHORT).show();

                WebSocketUtil.getInstance().requestPickup(device, new WebSocketUtil.ReplyHandler() {
                    @Override
                    public void cloudReply(int i, JSONObject jso, byte[] bytes) {
                        if(jso != null) {
                            int ret = jso.optInt("ret", -1);
                            String token = jso.optString("token");
                            Log.i(TAG, "onPickupToken:ret=" + ret);
                            if (ret == 0) {
                                sendSMS("http://web.vendor.example/pickup.html?token=" + token);
                            }
                        }
                    }
                });

            }
        });

        // Same flow again; on success the link goes to sendToOthers, which lets the user choose
        // any app.
        findViewById(R.id.other_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String device = "";
                CloudStorage cloudStorage = CloudConfig.getCloudStorage();
                if (cloudStorage != null) {
                    Type.DeviceInfo deviceInfo = cloudStorage.getDefaultDevice();
                    if(deviceInfo != null) {
                        device = deviceInfo.serial;
                    }
                    if (deviceInfo != null && 0 != (deviceInfo.flag & 2)) {
                        Toast.makeText(getContext(), R.string.notsupported, Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }
                }

                if (device.equals("")) {
                    Toast.makeText(getContext(), R.string.tip_pickup_nodevice_found, Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(getContext(), R.string.tip_pickup_connecting, Toast.LENGTH_SHORT).show();

                WebSocketUtil.getInstance().requestPickup(device, new WebSocketUtil.ReplyHandler() {
                    @Override
                    public void cloudReply(int i, JSONObject jso, byte[] bytes) {
                        if(jso != null) {
                            int ret = jso.optInt("ret", -1);
                            String token = jso.optString("token");
                            Log.i(TAG, "onPickupToken:ret=" + ret);
                            if (ret == 0) {
                                sendToOthers("http://web.vendor.example/pickup.html?token=" + token);
                            }
                        }
                    }
                });

            }
        });
        // Hides the panel, then asks the parent view to handle back; mCarCloudView must already be
        // set or the second call throws NullPointerException.
        findViewById(R.id.cancel_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setVisibility(GONE);
                mCarCloudView.onBackPressed();
            }
        });
    }

    /**
     * Shares the link as a web page through WXManager, with the pickup title, a description and
     * the launcher icon decoded as the thumbnail; the leading false is passed as it stands.
     */
    private void sendToWeiXin(String webUrl) {
        String title = getContext().getString(R.string.tip_pickup_title);
        String description = getContext().getString(R.string.tip_pickup_wechat_description);
        Bitmap thumb = BitmapFactory.decodeResource(getContext().getResources(),
                R.drawable.ic_launcher);

        WXManager.getInstance().shareWebPage(false, webUrl, title, description, thumb);
    }

    /**
     * Opens a messaging app with an empty smsto: recipient and prefills sms_body with the
     * description text followed directly by the link.
     */
    private void sendSMS(String webUrl) {
        String smsBody = getContext().getString(R.string.tip_pickup_qq_sms_description)+webUrl;
        Uri smsToUri = Uri.parse("smsto:");

        Intent sendIntent = new Intent(Intent.ACTION_VIEW, smsToUri);
        sendIntent.putExtra("sms_body", smsBody);
        // setType clears the data URI set in the constructor, so the intent resolves by the
        // mms-sms type; if no activity handles it, the exception is only printed.
        sendIntent.setType("vnd.android-dir/mms-sms");
        try {
            getContext().startActivity(sendIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends the description plus the link as plain text straight to the activity named in
     * setClassName; if that app is not installed, startActivity throws and the exception is only
     * printed.
     */
    private void shareQQ(String webUrl) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, getContext().getString(R.string.tip_pickup_qq_sms_description) + webUrl);
        sendIntent.setType("text/plain");
        try {
            sendIntent.setClassName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
            getContext().startActivity(sendIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers the bare link to any app that accepts plain text through a system chooser, using the
     * pickup title both as the subject extra and as the chooser heading.
     */
    private void sendToOthers(String webUrl) {

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        String description = getContext().getString(R.string.tip_pickup_title);
        share.putExtra(Intent.EXTRA_TEXT, webUrl);
        if (description != null) {
            share.putExtra(Intent.EXTRA_SUBJECT, description);
        }

        try{
            getContext().startActivity(Intent.createChooser(share, getContext().getString(R.string.tip_pickup_title)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
