/*
 * Shows a driving-score web page for one device serial, taken from the stored default device or
 * picked from the options menu. loadDriverScore sends the serial and fixed headers to an HTTP
 * endpoint, reads data.url from the JSON reply, and loads that URL with the serial as terminalId
 * into the WebView. A Handler switches between three mutually exclusive states (progress, "no
 * score" text, web page), and every failure path ends in the text state.
 */
package com.car.control.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.car.cloud.CloudStorage;
import com.car.cloud.Type;
import com.car.control.util.HttpRequestManager;
import com.mibevel.rearviewmirror.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverScoreView extends BaseCloudView {
	private static final String TAG = "CarSvc_DriverScoreView";
	private static final String link_url = "http://api.kaikaibao.com.cn/1.2/partner/links";
	private static final String brandid = "YOUR_BRAND_ID";
	private static final int MSG_SHOW_PROGRESS = 101;
	private static final int MSG_SHOW_TEXT = 102;
	private static final int MSG_SHOW_WEBVIEW = 103;
	private ProgressBar mProgressBar;
	private WebView mWebView;
	private TextView mTextView;

	/**
	 * dispatchMessage is overridden directly, so each message is handled here and not passed on to
	 * handleMessage. Showing exactly one of the three views per message keeps the states
	 * exclusive.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			if(msg.what == MSG_SHOW_PROGRESS) {
				mProgressBar.setVisibility(View.VISIBLE);
				mTextView.setVisibility(View.GONE);
				mWebView.setVisibility(View.GONE);
			} else if(msg.what == MSG_SHOW_TEXT) {
				mProgressBar.setVisibility(View.GONE);
				mTextView.setVisibility(View.VISIBLE);
				mWebView.setVisibility(View.GONE);
			} else if(msg.what == MSG_SHOW_WEBVIEW) {
				mProgressBar.setVisibility(View.GONE);
				mTextView.setVisibility(View.GONE);
				mWebView.setVisibility(View.VISIBLE);
			}
		}
	};

	public DriverScoreView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}
	
	public DriverScoreView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	
	public DriverScoreView(Context context) {
		super(context);
		initView();
	}

	private void initView() {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.driver_score_fragment, this);
		mProgressBar = (ProgressBar) findViewById(R.id.driver_score_progressbar);
		mWebView = (WebView) findViewById(R.id.driver_score_webview);
		mTextView = (TextView) findViewById(R.id.no_driver_score);
	}
	
	@Override
	public void setVisibility(int visibility) {
		
		// Returning early keeps a repeated VISIBLE call from starting another score request.
		if(getVisibility()==visibility)
			return ;
		
		super.setVisibility(visibility);
		if (visibility == View.VISIBLE) {
			String serial = "";
			CloudStorage cs = CloudConfig.getCloudStorage();
			if (cs != null) {
				Type.DeviceInfo device = cs.getDefaultDevice();
				if (device != null) {
					serial = device.serial;
				}
			}
			
			// With no storage, no default device or an empty serial, no request is made and the
			// text state is shown.
			if(serial.equals("")) {
				// Removing a pending message of the same kind before sending keeps at most one
				// queued copy; messages of other kinds are left in place.
				mHandler.removeMessages(MSG_SHOW_TEXT);
				mHandler.sendEmptyMessage(MSG_SHOW_TEXT);
			} else {
				loadDriverScore(serial);
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
		inflater.inflate(R.menu.driver_score_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.driver_score_device) {
			// The 0 argument is passed through to the selector unchanged; the picked serial takes
			// the same empty-or-load path as the default device.
			CloudUtil.showDeviceSelectList(getContext(), 0, new CloudUtil.DeviceSelectListener() {
				
				@Override
				public void onDeviceSelect(DeviceItem item) {
					String serial = item.getSerial();
					if(serial.equals("")) {
						mHandler.removeMessages(MSG_SHOW_TEXT);
						mHandler.sendEmptyMessage(MSG_SHOW_TEXT);
					} else {
						loadDriverScore(serial);
					}
				}
			});
			return true;
		}
		return false;
	}
	
	private void loadDriverScore(String sn) {
		// Progress is shown before the request so that the page or the text replaces it when the
		// reply arrives.
		mHandler.removeMessages(MSG_SHOW_PROGRESS);
    	mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);
    	
		Map<String, String> headers = new HashMap<String, String>();
        headers.put("x-from", "rvm");
        // The device serial travels in the x-imei header as well as in the final page URL.
        headers.put("x-imei", sn);
        headers.put("x-brand", brandid);

        HttpRequestManager.instance().requestHttp(link_url, headers, new HttpRequestManager.OnHttpResponseListener() {
			@Override
			public void onHttpResponse(String result) {
				Log.i(TAG, "loadDriverScore:result = " + result);
				// An empty or null body, a missing "data" object, an empty "url" and a JSON parse
				// error all end in the text state.
				if(result == null || result.isEmpty()) {
					mHandler.removeMessages(MSG_SHOW_TEXT);
					mHandler.sendEmptyMessage(MSG_SHOW_TEXT);
				} else {
					try {
						JSONObject jsonObj = new JSONObject(result);
						JSONObject data = jsonObj.optJSONObject("data");
						if(data == null) {
							mHandler.removeMessages(MSG_SHOW_TEXT);
							mHandler.sendEmptyMessage(MSG_SHOW_TEXT);
							return;
						}
						// optString returns "" for a missing key, so the isEmpty check also covers
						// an absent url.
						String url = data.optString("url");
						if(url.isEmpty()) {
							mHandler.removeMessages(MSG_SHOW_TEXT);
							mHandler.sendEmptyMessage(MSG_SHOW_TEXT);
						} else {
							final String resultUrl = url + "?terminalId=" + sn;
							// loadUrl is posted to the WebView and the visibility switch goes
							// through the Handler, so both run on their own threads' queues
							// whichever thread delivers the response.
							mWebView.post(new Runnable() {
								@Override
								public void run() {
									mWebView.loadUrl(resultUrl);
								}
							});
							mHandler.removeMessages(MSG_SHOW_WEBVIEW);
			            	mHandler.sendEmptyMessage(MSG_SHOW_WEBVIEW);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						mHandler.removeMessages(MSG_SHOW_TEXT);
						mHandler.sendEmptyMessage(MSG_SHOW_TEXT);
					}
				}
			}
		});
	}
}
