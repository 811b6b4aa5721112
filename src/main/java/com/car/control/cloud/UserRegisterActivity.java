/*
 * Registers a cloud account or, when EXTRA_LOGIN is set, logs in to one with a username and
 * password. The button validates the fields and builds an HTTPS request from URL-encoded, hashed
 * values. HttpRequestManager sends it while a progress dialog is shown. When the JSON reply has
 * ret 0, the username is saved to preferences and the shared CloudConfig user is replaced. The
 * activity then finishes and a registered LoginActivity is notified.
 */
package com.car.control.cloud;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.car.cloud.WebSocketUtil;
import com.car.control.BaseActivity;
import com.car.control.util.HttpRequestManager;
import com.mibevel.rearviewmirror.R;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

import org.json.JSONObject;

public class UserRegisterActivity extends BaseActivity {
	private static final String TAG = "Car_UserRegister";
	private static final String LAST_USER = "last_user";

	private static final String REGISTER_URL = "https://api.cloudservice.example/carcloud/useradd?userid=%s&nickname=%s&password=%s&sign=%s";
	private static final String LOGIN_URL = "https://api.cloudservice.example/carcloud/userverify?userid=%s&password=%s&sign=%s";

	public static final String EXTRA_LOGIN = "login_only";
	/**
	 * Read from the launching intent in onCreate. It switches the title, visible fields, endpoint
	 * and failure messages between login and registration.
	 */
	private boolean mLoginOnly = false;

	/**
	 * Static weak reference, so the LoginActivity can be notified after success without being kept
	 * alive. setLoginActivity must be called beforehand for the callback to happen.
	 */
	private static WeakReference<LoginActivity> mLoginActivity;

	private EditText mUsernameEditText;
	private EditText mPasswordEditText;
	private EditText mPassword2EditText;
	private Button mLoginButton;
	private ProgressDialog mProgressDialog;
	private Toast mToast;

	public static void setLoginActivity(LoginActivity activity) {
		mLoginActivity = new WeakReference<>(activity);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_register);

		Intent intent = getIntent();
		if (intent != null) {
			mLoginOnly = intent.getBooleanExtra(EXTRA_LOGIN, false);
		}

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
			setActionBarMidtitleAndUpIndicator(this, mLoginOnly ? getString(R.string.login) : getString(R.string.register), getString(R.string.back));
		}

		mUsernameEditText = (EditText)findViewById(R.id.username_edit_text);
		mUsernameEditText.setOnEditorActionListener(mOnEditorActionListener);
		mUsernameEditText.setSelectAllOnFocus(true);
		mPasswordEditText = (EditText)findViewById(R.id.password_edit_text);
		mPasswordEditText.setOnEditorActionListener(mOnEditorActionListener);
		mPasswordEditText.setSelectAllOnFocus(true);
		mPassword2EditText = (EditText)findViewById(R.id.password2_edit_text);
		mPassword2EditText.setOnEditorActionListener(mOnEditorActionListener);
		mPassword2EditText.setSelectAllOnFocus(true);
		mLoginButton = (Button)findViewById(R.id.login_button);
		mLoginButton.setClickable(true);
		mLoginButton.setOnClickListener(mLoginClicked);

		if (mLoginOnly) {
			// In login mode this is the last visible field, so it gets the Done action that the
			// editor listener turns into a button click.
			mPasswordEditText.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			mPassword2EditText.setVisibility(View.GONE);
			mLoginButton.setText(R.string.login);
		}

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getString(R.string.logining));

		// Prefills the username saved by the last successful attempt, from the same "login"
		// preferences the response handler writes.
		if (mLoginOnly) {
			String username = getSharedPreferences("login", MODE_PRIVATE).getString(LAST_USER, "");
			if (!username.isEmpty()) {
				mUsernameEditText.setText(username);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Dismissed here and in onDestroy so a dialog left from a pending request is not shown
		// after the activity resumes or is destroyed.
		mProgressDialog.dismiss();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mProgressDialog.dismiss();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Only the last visible field submits: the confirm field when registering and the
			// password field when logging in. Other fields return false, so the keyboard keeps its
			// default behaviour.
			if (v != mPassword2EditText && !(mLoginOnly && v == mPasswordEditText)) {
				return false;
			}

			if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
				// A hardware Enter produces a down and an up event. Only the down event clicks,
				// but returning true consumes both.
				if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
					mLoginButton.performClick();
				}
				return true;
			}
			return false;
		}
	};

	private View.OnClickListener mLoginClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final String username = mUsernameEditText.getText().toString().trim();
			final String passoword = mPasswordEditText.getText().toString().trim();
			if (username.isEmpty() || passoword.isEmpty()) {
				showToast(R.string.invalid_login);
				if (username.isEmpty()) {
					mUsernameEditText.requestFocus();
				} else {
					mPasswordEditText.requestFocus();
				}
				return;
			}
			// Usernames with a colon are rejected; the id sent to the server is the username with
			// the "UN:" prefix.
			if (username.contains(":")) {
				showToast(R.string.invalid_username);
				mUsernameEditText.requestFocus();
				return;
			}
			final String unionID = "UN:" + username;

			String url = REGISTER_URL;
			if (!mLoginOnly) {
				String passoword2 = mPassword2EditText.getText().toString().trim();
				if (passoword2.isEmpty()) {
					showToast(R.string.invalid_password);
					mPassword2EditText.requestFocus();
					return;
				}
				if (!passoword2.equals(passoword)) {
					showToast(R.string.passwords_differ);
					return;
				}
				// Registration sends the prefixed id, the username as nickname, the native hash of
				// the password and, as the signature, the native hash of the prefixed id. Each
				// value is URL-encoded.
				url = String.format(url, encodeParam(unionID), encodeParam(username), encodeParam(WebSocketUtil.getInstance().nativeGetHash(passoword)), encodeParam(WebSocketUtil.getInstance().nativeGetHash(unionID)));
			} else {
				url = LOGIN_URL;
				url = String.format(url, encodeParam(unionID), encodeParam(WebSocketUtil.getInstance().nativeGetHash(passoword)), encodeParam(WebSocketUtil.getInstance().nativeGetHash(unionID)));
			}

			HttpRequestManager.instance().requestHttps(url, new HttpRequestManager.OnHttpResponseListener() {
				@Override
				public void onHttpResponse(final String result) {
					Log.i(TAG, "result = " + result);
					mProgressDialog.dismiss();
					// On the UI thread, a missing ret defaults to -1 and counts as failure. A null
					// or non-JSON reply throws and ends in the catch as a network error.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								JSONObject jso = new JSONObject(result);
								int ret = jso.optInt("ret", -1);
								if (ret != 0) {
									if (mLoginOnly) {
										showToast(R.string.login_failed);
									} else {
										showToast(R.string.username_used);
									}
									return;
								}

								SharedPreferences.Editor ed = getSharedPreferences("login", MODE_PRIVATE).edit();
								ed.putString(LAST_USER, username);
								ed.apply();

								// The shared current user is reset and refilled with this account,
								// an empty openid and a fixed avatar, then saved.
								CloudConfig.LoginUser curUser = CloudConfig.curUser();
								curUser.reset();
								curUser.openid = "";
								curUser.nickname = username;
								curUser.unionid = unionID;
								curUser.imageurl = "http://dl.cloudservice.example/head_img.png";
								curUser.save();

								finish();
								if (mLoginActivity != null) {
									LoginActivity activity = mLoginActivity.get();
									if (activity != null) {
										activity.onWXLoginSuccess();
									}
								}
							} catch (Exception e) {
								Log.e(TAG, "exception: " + e);
								showToast(R.string.network_error);
								e.printStackTrace();
							}
						}
					});
				}
			});
			mProgressDialog.show();
		}
	};

	/**
	 * URL-encodes a value as UTF-8. Every Java platform must support UTF-8, so the rethrow is not
	 * expected to run.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Cancels the previous toast so repeated errors replace each other instead of queueing.
	 */
	private void showToast(int strID) {
		if (mToast != null) {
			mToast.cancel();
		}
		mToast = Toast.makeText(this, strID, Toast.LENGTH_LONG);
		mToast.show();
	}
}
