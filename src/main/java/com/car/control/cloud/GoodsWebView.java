/*
 * Hosts a shop web page in a WebView and bridges it to the app's cloud account, device list and
 * payment SDK. Showing or resuming the view loads the page for the default cloud device, filling
 * iccid and imei into the URL template when it has placeholders for them. The page calls back
 * through the "CarAssist" JavaScript object to read device and user info or to start a payment.
 * Payment results come back as a broadcast that LocalReceiver handles by retrying once, refreshing
 * the page or showing a dialog. SSL errors are settled by a separate OkHttp request to the same
 * URL, checked against a bundled certificate.
 */
package com.car.control.cloud;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.car.cloud.CloudStorage;
import com.car.cloud.Type.DeviceInfo;
import com.car.control.wxapi.WXManager;
import com.mibevel.rearviewmirror.R;
import com.mibevel.rearviewmirror.app.MyApplication;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoodsWebView extends BaseCloudView {
    private static final String TAG = "CA_GoodsWebView";

    /**
     * Broadcast contract for payment results: the sender puts an int extra under PAY_RESP_ERR_CODE
     * and may add a string under PAY_RESP_ERR_STR.
     */
    public static final String ACTION_PAY_RESP = "action_carassist_pay_resp";

    public static final String PAY_RESP_ERR_CODE = "errCode";

    public static final String PAY_RESP_ERR_STR = "errStr";

	private TextView mTextView;
	private WebView mWebView;
    private ProgressBar mProgressBar;
    /**
     * Used as a String.format template when it contains "iccid=%s": the first %s receives the
     * iccid and the second the imei.
     */
    private String mURL = "http://www.baidu.com";

    private LocalReceiver mReceiver;

    /**
     * Remembered so a failed payment can be resent by MSG_PAY_RETRY; mPayNeedRetry allows one
     * automatic resend per pay() call.
     */
    private PayReq mLastPayReq;
    private boolean mPayNeedRetry = true;

    /**
     * Message codes for mHandler; removing pending show/hide messages before sending keeps only
     * the latest progress state.
     */
    private static final int MSG_SHOW_PROGRESS = 101;
    private static final int MSG_HIDE_PROGRESS = 102;
    private static final int MSG_PAY_RETRY     = 103;

    /**
     * The receiver is created before initView so it exists by the time onAttachedToWindow
     * registers it.
     */
    public GoodsWebView(Context context) {
        super(context);

        mReceiver = new LocalReceiver();
        initView();
    }

    public GoodsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mReceiver = new LocalReceiver();
        initView();
    }

    public GoodsWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mReceiver = new LocalReceiver();
        initView();
    }

    /**
     * Reads the cloud storage's default device and current user, packs them into one JSON object
     * and returns that object's text without the surrounding array brackets.
     */
    private static String cloudInfo2JsonString() {
        JSONArray ja = new JSONArray();
        try {
            CloudStorage cs = CloudConfig.getCloudStorage();
            DeviceInfo current = cs.getDefaultDevice();
            CloudConfig.LoginUser user = CloudConfig.curUser();

            JSONObject jo = new JSONObject();
            jo.put("device_serial", current.serial);
            jo.put("device_nickname", current.nickName);
            jo.put("user_unionid", user.unionid);
            jo.put("user_nickname", user.nickname);
            jo.put("user_headimage", user.imageurl);

            ja.put(jo);


        } catch (Exception e) {
            e.printStackTrace();
        }

        // Example: "[{\"device_serial\":\"X\"}]" becomes "{\"device_serial\":\"X\"}". If any
        // lookup throws before ja.put, the array is "[]" and the result is an empty string.
        String s = ja.toString();
        return s.substring(1, s.length() - 1);
    }

    /**
     * Returns null when cloud storage is not available or has no default device; callers then skip
     * loading.
     */
    private DeviceInfo getDefaultDevice() {
        CloudStorage cs = CloudConfig.getCloudStorage();
        DeviceInfo current = null;
        if (cs != null) {
            current = cs.getDefaultDevice();
        }
        return current;
    }

    @Override
    public void setVisibility(int visibility) {
        // Returning early on an unchanged visibility stops repeated calls from reloading the page;
        // a load happens only on the change to VISIBLE.
        if (getVisibility() == visibility)
            return;

        super.setVisibility(visibility);

        if (visibility == View.VISIBLE) {
            DeviceInfo current = getDefaultDevice();
            if (current == null)
                return;

            loadUrl(current);
        }
    }
    @Override
    public boolean onCreateOptionsMenu(MenuInflater mi, Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        mi.inflate(R.menu.driver_score_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.driver_score_device) {

            // With an iccid template, the page is reloaded for the chosen device, matched by
            // serial in the cloud device list. Otherwise the page is told through
            // onDeviceInfoChanged, which is passed the default device's info, not the one
            // selected.
            CloudUtil.showDeviceSelectList(getContext(), 0, new CloudUtil.DeviceSelectListener() {
                @Override
                public void onDeviceSelect(DeviceItem device) {
                    if (mURL.contains("iccid=%s")) { // passing iccid and imei as get parameters
                        CloudStorage cs = CloudConfig.getCloudStorage();
                        if (cs != null) {
                            ArrayList<DeviceInfo> devices = cs.getDeviceList();
                            for (DeviceInfo di : devices) {
                                if (di.serial.equals(device.getSerial())) {
                                    loadUrl(di);
                                    break;
                                }
                            }
                        }
                    } else {
                        String jsonstr = cloudInfo2JsonString();
                        mWebView.loadUrl("javascript:onDeviceInfoChanged(" + jsonstr + ")");
                    }
                }
            });

            return true;
        }

        return false;
    }
    /**
     * Field initializers run before any constructor body, so mHandler already exists when the
     * clients below post to it.
     */
    private void initView() {
        LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        vi.inflate(R.layout.webview_fragment, this);

        mProgressBar = (ProgressBar) findViewById(R.id.progressbar);

		mWebView = (WebView) findViewById(R.id.webview);

        mWebView = (WebView)findViewById(R.id.webview);
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the allowed host or a subdomain of it (checked with a leading dot, so a
                // host merely ending in the same letters fails) stays in the WebView. A URL with
                // no host, or any other host, is handed to an external activity.
                String host = Uri.parse(url).getHost();
                boolean isValid = host != null && (host.equals("shop.example") || host.endsWith(".shop.example"));
                if (isValid) {
                    view.loadUrl(url);
                    return true;
                } else {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.w(TAG, "no activity for url: " + url);
                    }

                    // Returning true in both branches means the WebView never loads the URL on its
                    // own; a missing handler activity only logs a warning.
                    return true;
                }
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
                // Client certificate requests are always declined, so pages asking for one
                // continue without it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    request.cancel();
                }
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // The decision to proceed or cancel is deferred to processSslError, which answers
                // the handler asynchronously.
                GoodsWebView.this.processSslError(handler, error.getUrl());
            }

            @Override
            public void onPageStarted(WebView view, String s, Bitmap bitmap) {
                super.onPageStarted(view, s, bitmap);

                // Clearing both pending codes first makes the progress bar reflect only the most
                // recent page event.
                mHandler.removeMessages(MSG_SHOW_PROGRESS);
                mHandler.removeMessages(MSG_HIDE_PROGRESS);
                mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                mHandler.removeMessages(MSG_SHOW_PROGRESS);
                mHandler.removeMessages(MSG_HIDE_PROGRESS);
                mHandler.sendEmptyMessage(MSG_HIDE_PROGRESS);
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                Log.i(TAG, "onProgressChanged:newProgress = " + newProgress);
            }
        });

        WebSettings setting = mWebView.getSettings();
        setting.setAllowFileAccess(true);
        setting.setDomStorageEnabled(true);
        setting.setCacheMode(WebSettings.LOAD_NO_CACHE);// 设置webview不缓存
        setting.setDatabaseEnabled(false);
        setting.setAppCacheEnabled(false);
        setting.setJavaScriptEnabled(true);

        // Exposes the annotated JavascriptInterface methods to page scripts as CarAssist, for
        // example CarAssist.pay(json).
        mWebView.addJavascriptInterface(new JavascriptInterface(getContext().getApplicationContext()), "CarAssist");

    }

    private Handler mHandler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {
            // Handled after the default dispatch; MSG_PAY_RETRY resends whatever mLastPayReq holds
            // at that moment.
            super.dispatchMessage(msg);
            if (msg.what == MSG_SHOW_PROGRESS) {
                mProgressBar.setVisibility(View.VISIBLE);
            } else if (msg.what == MSG_HIDE_PROGRESS) {
                mProgressBar.setVisibility(View.GONE);
            } else if (msg.what == MSG_PAY_RETRY) {
                WXManager.getInstance().sendPayReq(mLastPayReq);
            }
        }

    };

    /**
     * Example: with a template containing "iccid=%s&imei=%s", iccid "A" and imei "B", the loaded
     * URL contains "iccid=A&imei=B". Templates without the iccid placeholder load mURL as is.
     */
    private void loadUrl(final DeviceInfo device) {
        if (mURL.contains("iccid=%s")) { // passing iccid and imei as get parameters
            // When either value is empty, an async fetch is started and checked three seconds
            // later through the default shared preferences.
            if (device.iccid.isEmpty() || device.imei.isEmpty()) {
                CloudStorage.fetchImeiIccidAsync(device.serial);

                // The delayed check loads the page only if the stored current device serial
                // matches this device; otherwise it shows a failure toast.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance());
                        String sn = sp.getString("currentDeviceSn", "");
                        if (device.serial.equals(sn)) {
                            String iccid = sp.getString("currentDeviceIccid", "");
                            String imei = sp.getString("currentDeviceImei", "");
                            String url = String.format(mURL, iccid, imei);
                            mWebView.loadUrl(url);
                        } else {
                            Toast.makeText(mContext, "获取设备信息失败，请稍后再试！", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, 3*1000);
            }

            // Execution continues past the block above, so the page is first loaded with the
            // device's current values and loaded again by the delayed check.
            String url = String.format(mURL, device.iccid, device.imei);
            mWebView.loadUrl(url);
        } else {
            mWebView.loadUrl(mURL);
        }

    }

    @Override
    protected void onAttachedToWindow() {
        // Registration is paired with unregisterReceiver in onDetachedFromWindow, so payment
        // results reach this view only while it is attached.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_PAY_RESP);
        getContext().registerReceiver(mReceiver, filter);

        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        getContext().unregisterReceiver(mReceiver);
    }

    public void onPause() {
    }

    /**
     * Mirrors setVisibility: resuming while visible reloads the page for the current default
     * device.
     */
    public void onResume() {
        if (getVisibility() == View.VISIBLE) {
            DeviceInfo current = getDefaultDevice();
            if (current == null)
                return;

            loadUrl(current);
        }
    }

    /**
     * Reads the bundled "carassist.cer" asset; if it cannot be opened, a default OkHttp builder is
     * used instead. The WebView load stays pending until the separate request completes: any HTTP
     * response proceeds the handler, and a transport failure cancels it.
     */
    private void processSslError(final SslErrorHandler handler, String url) {
        InputStream inputStream = null;

        OkHttpClient.Builder builder;
        try {
            inputStream = mContext.getAssets().open("carassist.cer");
            builder = setCertificates(new OkHttpClient.Builder(), inputStream);
        } catch (IOException e) {
            builder = new OkHttpClient.Builder();
        }


        Request request = new Request.Builder().url(url).build();
        OkHttpClient client = builder.build();
        // enqueue runs the request off the calling thread, and both callbacks answer the handler
        // from OkHttp's thread.
        client.newCall(request).enqueue(new okhttp3.Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(TAG, "processSslError.onFailure: " + e.getMessage());
                handler.cancel();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Reading the body consumes and closes it; the content is only logged.
                Log.d(TAG, "processSslError.onResponse: " + response.body().string());
                handler.proceed();
            }
        });
    }

    /**
     * Mutates and returns the same builder that is passed in. Each stream is parsed as an X.509
     * certificate, stored under aliases "0", "1" and so on, then closed.
     */
    private OkHttpClient.Builder setCertificates(OkHttpClient.Builder client, InputStream ... certificates) {
        try {
            CertificateFactory certificateFactory = null;
            certificateFactory = CertificateFactory.getInstance("X.509");

            KeyStore keyStore = null;

            try {
                // An empty PKCS12 store from the "BC" provider; if it cannot be created or loaded,
                // the builder is returned unchanged.
                keyStore = KeyStore.getInstance("PKCS12", "BC");
                keyStore.load(null);

            } catch (Exception e) {
                e.printStackTrace();
                return client;
            }

            int index = 0;
            for(InputStream certificate: certificates) {
                String certificateAlias = Integer.toString(index++);
                keyStore.setCertificateEntry(certificateAlias, certificateFactory.generateCertificate(certificate));

                if (certificate != null) {
                    try {
                        certificate.close();
                    } catch (IOException e) {
                    }
                }
            }

            SSLContext sslContext = null;

            sslContext = SSLContext.getInstance("TLS");
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The trust managers are built from this store alone, so the resulting client accepts
            // only server chains that validate against the loaded certificates.
            trustManagerFactory.init(keyStore);

            sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());


            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            // trust only the certificates loaded into the key store
            client.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustManagerFactory.getTrustManagers()[0]);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return client;
    }

    /**
     * Methods marked with the webkit annotation are callable from page JavaScript; they run on a
     * WebView background thread, not the UI thread.
     */
    public class JavascriptInterface {
		private Context mContext;

		public JavascriptInterface(Context context) {
			mContext = context;
		}

		@android.webkit.JavascriptInterface
		public void showToast(String text) {
			Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
		}

        @android.webkit.JavascriptInterface
        public String getCloudInfo() {
            String jsonstr = cloudInfo2JsonString();
            Log.d(TAG, "getDeviceInfo: " + jsonstr);
            return jsonstr;
        }

        @android.webkit.JavascriptInterface
        public void pay(String jsonStr) {
            Log.i(TAG, "pay: " + jsonStr);
            try {
                JSONObject jso = new JSONObject(jsonStr);

                PayReq request = new PayReq();

                // optString yields an empty string for missing keys, so a partial JSON still
                // builds a request. Invalid JSON throws before any field is set, leaving
                // mLastPayReq unchanged.
                request.appId = jso.optString("appid");
                request.partnerId = jso.optString("partnerid");
                request.prepayId = jso.optString("prepayid");
                request.nonceStr = jso.optString("noncestr");
                request.timeStamp = jso.optString("timestamp");
                request.packageValue = jso.optString("package");
                request.sign = jso.optString("sign");

                // Each new payment resets the retry allowance and replaces the request that a
                // retry would resend.
                mPayNeedRetry = true;
                mLastPayReq = request;
                WXManager.getInstance().sendPayReq(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @android.webkit.JavascriptInterface
        public void ajax(String jsonStr) {
            Log.i(TAG, "pay: " + jsonStr);
        }
	}

    /**
     * Runs on the main thread, which is also where mHandler posts the delayed retry.
     */
    private class LocalReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "receive action=" + action);

            if (action.equals(ACTION_PAY_RESP)) {
                // A missing code reads as -1 and is treated as an error.
                int errCode = intent.getIntExtra(PAY_RESP_ERR_CODE, -1);
                Log.d(TAG, "PAY_RESP_ERR_CODE=" + errCode);
                String msg;
                if (errCode == 0) {
                    msg = "支付成功，页面自动刷新";

                    // Code 0 means success: the page's refresh() function is called and a success
                    // dialog follows.
                    mWebView.loadUrl("javascript:refresh()");
                } else if (errCode == -2) {
                    msg = "支付被取消";
                } else {
                    String errStr = intent.getStringExtra(PAY_RESP_ERR_STR);
                    Log.i(TAG, "errStr: " + errStr);
                    errStr = errStr == null ? "" : errStr + ", ";

                    // Example: the first error after pay() shows a toast, schedules MSG_PAY_RETRY
                    // after 1000 ms and clears the flag; a second error then shows the error
                    // dialog instead.
                    if (mPayNeedRetry && mLastPayReq != null) {
                        Log.d(TAG, "wxpay retry, prepayId: " + mLastPayReq.prepayId);
                        Toast.makeText(mContext, "支付遇到问题(" + errCode + ")，" + errStr + "自动重试...", Toast.LENGTH_SHORT).show();

                        mHandler.sendEmptyMessageDelayed(MSG_PAY_RETRY, 1000);

                        mPayNeedRetry = false;
                        return;
                    } else {
                        msg = "抱歉，支付出错(" + errCode + ")，" + errStr + "请您重新支付!";
                    }
                }

                // Every outcome except the scheduled retry ends in this dialog, whose OK button
                // only dismisses it.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("微信支付");
                builder.setMessage(msg);
                builder.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                    }
                });
                builder.show();

            }

        }
    }
}
