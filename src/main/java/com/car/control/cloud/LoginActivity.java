/*
 * Drives the login screen: social, account-based or hidden guest sign-in, after which it opens the
 * main control screen. Each success path fills the shared CloudConfig current user and then calls
 * onWXLoginSuccess, which starts CarControlActivity, broadcasts a permission request, finishes
 * this screen and opens device binding when the cloud storage lists no devices. The activity
 * starts and binds CarCloudService in onCreate and unbinds it in onDestroy; the service reference
 * stays null until the connection callback arrives. An auto-login extra makes onResume simulate a
 * tap on the WeChat button once.
 */
package com.car.control.cloud;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.car.cloud.CloudStorage;
import com.car.cloud.Type;
import com.car.control.BaseActivity;
import com.car.control.CarControlActivity;
import com.car.control.wxapi.WXLoginHepler;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.mibevel.rearviewmirror.R;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements WXLoginHepler.WXLoginListener{
    public static final String TAG = "Car_LoginActivity";
    public static final String KEY_AUTO_LOGIN = "auto_login";

    /**
     * Set in onCreate from the Google Play services availability check; SUCCESS gives true.
     */
    boolean mGmsAvailable = false;
    private CallbackManager mFacebookCallbackManager;
    private View mLoginFBButton;
    private ProgressDialog mFacebookProgressDialog;
    private WXLoginHepler mWXLoginHepler;
    private ProgressDialog mOpenWeChatProgressDialog;
    private View mLoginButton;
    private View mRegisterButton;
    private View mLoginWXButton;
    private View mCarLogo;
    /**
     * Counts taps on the logo; it resets to zero only after reaching five, when guest mode is
     * entered.
     */
    int mLogoClicked = 0;
    /**
     * Null before the bind completes and after a disconnect, so callers must check it before use.
     */
    private CarCloudService mCarCloudService;

    /**
     * Each outcome of the Facebook login ends by either handing off to onWXLoginSuccess or
     * dismissing the Facebook progress dialog that the button showed.
     */
    FacebookCallback<LoginResult> mFacebookCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            Log.d(TAG, "onSuccess");
            // A login can succeed before the SDK has a cached profile; the else branch then
            // fetches the fields itself through the Graph API.
            Profile profile = Profile.getCurrentProfile();
            if (profile != null) {
                CloudConfig.LoginUser user = CloudConfig.curUser();
                // The user is cleared first so values from an earlier account do not survive; the
                // "FB:" prefix keeps Facebook ids apart in the unionid field.
                user.reset();
                user.openid = "";
                user.nickname = profile.getName();
                user.unionid = "FB:" + profile.getId();
                user.imageurl = profile.getProfilePictureUri(150, 150).toString();
                Log.d(TAG, "uid: " + user.unionid);
                user.save();
                LoginActivity.this.onWXLoginSuccess();
            } else {
                // The dialog is shown again because the Graph request below completes
                // asynchronously.
                mFacebookProgressDialog.show();
                AccessToken accessToken = loginResult.getAccessToken();
                Log.d(TAG, "no profile return, accessToken=" + accessToken);
                GraphRequest graphRequest = GraphRequest.newMeRequest(accessToken,
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject json, GraphResponse response) {
                                if (json != null) {
                                    Log.d(TAG, "FacebookCallback GraphRequest onCompleted: " + json.toString());
                                    String id = json.optString("id", null);
                                    String firstName = json.optString("first_name", null);
                                    String middleName = json.optString("middle_name", null);
                                    String lastName = json.optString("last_name", null);
                                    String name = json.optString("name", null);
                                    String linkURI = json.optString("link", null);
                                    Uri linkUri = linkURI == null ? null : Uri.parse(linkURI);
                                    // Only id and name are required; the other fields may be null
                                    // and are passed to Profile as they are.
                                    if (id != null && name != null) {
                                        Profile profile = new Profile(id, firstName, middleName, lastName, name, linkUri);
                                        // Caching the built profile lets later getCurrentProfile
                                        // calls skip this request.
                                        Profile.setCurrentProfile(profile);
                                        CloudConfig.LoginUser user = CloudConfig.curUser();
                                        user.reset();
                                        user.openid = "";
                                        user.nickname = profile.getName();
                                        user.unionid = "FB:" + profile.getId();
                                        user.imageurl = profile.getProfilePictureUri(150, 150).toString();
                                        user.save();
                                        LoginActivity.this.onWXLoginSuccess();
                                        // Returning here skips the dismiss below, so the dialog
                                        // stays up while the hand-off runs.
                                        return;
                                    }
                                } else {
                                    Log.d(TAG, "still failed, response:" + response);
                                    // Logging out clears the session so the next tap starts a
                                    // fresh login; a JSON reply lacking id or name only dismisses
                                    // the dialog.
                                    LoginManager.getInstance().logOut();
                                }
                                mFacebookProgressDialog.dismiss();
                            }
                        });
                Bundle parameters = new Bundle();
                // The fields list matches the keys read in onCompleted above.
                parameters.putString("fields", "id,first_name,middle_name,last_name,name,link");
                graphRequest.setParameters(parameters);
                graphRequest.executeAsync();
            }
        }

        @Override
        public void onCancel() {
            Log.d(TAG, "onCancel");
            mFacebookProgressDialog.dismiss();
        }

        @Override
        public void onError(FacebookException exception) {
            // The message is appended in parentheses only when the exception carries a non-empty
            // one; otherwise the log shows an empty string.
            String errmsg = "";
            if (exception != null && exception.getMessage() != null && exception.getMessage().length() > 0)
                errmsg += "(" + exception.getMessage() + ")";
            Log.d(TAG, "onError: " + errmsg);
            mFacebookProgressDialog.dismiss();
            // Logging out after an error keeps a half-finished session from being reused on the
            // next attempt.
            LoginManager.getInstance().logOut();
        }
    };

    private Dialog mQuitDialog;
    private boolean mAutoLogin = false;
    /**
     * Created on the UI thread, so posted runnables run there.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_car_login);

        View carLogo = findViewById(R.id.login_ca_logo);
        mCarLogo = carLogo;
        carLogo.setClickable(true);
        // Tapping the logo five times enters guest mode
        carLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: taps three and four show toasts "3" and "4"; the fifth enters guest
                // mode and resets the count, so five more taps are needed again.
                mLogoClicked++;
                if (mLogoClicked >= 3 && mLogoClicked < 5) {
                    Toast.makeText(LoginActivity.this, "" + mLogoClicked, Toast.LENGTH_SHORT).show();
                }
                if (mLogoClicked>=5) {
                    // The hand-off runs on its own thread, so the guest flag set two lines below
                    // is assigned in parallel with it.
                    LoginActivity.this.onWXLoginSuccess();
                    mLogoClicked = 0;
                    CloudConfig.sGuestMode = true;
                    Toast.makeText(LoginActivity.this, "Guest mode", Toast.LENGTH_SHORT).show();
                }
            }
        });

        mLoginFBButton = findViewById(R.id.login_fb_button);
        mLoginFBButton.setClickable(true);
        mLoginFBButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFacebookProgressDialog.show();
                // The shared user is cleared before the SDK login starts so the callback fills it
                // from scratch.
                CloudConfig.curUser().reset();
                LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this, Arrays.asList("public_profile"));
            }
        });

        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        mGmsAvailable = api.isGooglePlayServicesAvailable(getApplicationContext()) == ConnectionResult.SUCCESS;
        // The Facebook button, its title and divider are hidden right after setup, whatever the
        // services check returned.
        mLoginFBButton.setVisibility(View.GONE);
        findViewById(R.id.area_div).setVisibility(View.GONE);
        findViewById(R.id.login_fb_title).setVisibility(View.GONE);

        // The dialogs are built here and only shown or dismissed later, so callbacks can rely on
        // them existing.
        mFacebookProgressDialog = new ProgressDialog(this);
        mFacebookProgressDialog.setMessage(getString(R.string.msg_cloud_login_facebook));

        mOpenWeChatProgressDialog = new ProgressDialog(this);
        mOpenWeChatProgressDialog.setMessage(getString(R.string.msg_cloud_open_wechat));

        mLoginWXButton = findViewById(R.id.login_wx_button);
        // The WeChat button is hidden and no helper is built only when this literal is empty;
        // otherwise mWXLoginHepler is created and the button wired.
        if ("YOUR_WECHAT_APP_ID".isEmpty()) {
            mLoginWXButton.setVisibility(View.GONE);
        } else {
            mWXLoginHepler = new WXLoginHepler(this, this);
            mLoginWXButton.setClickable(true);
            mLoginWXButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mOpenWeChatProgressDialog.show();
                    mWXLoginHepler.loginWX();
                }
            });
        }

        mLoginButton = findViewById(R.id.login_button);
        mLoginButton.setClickable(true);
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // UserRegisterActivity is given this instance through a static setter before it
                // starts.
                UserRegisterActivity.setLoginActivity(LoginActivity.this);
                Intent intent = new Intent(LoginActivity.this, UserRegisterActivity.class);
                // The login_only extra separates the sign-in path from the register button below,
                // which opens the same activity without it.
                intent.putExtra("login_only", true);
                startActivity(intent);
            }
        });

        mRegisterButton = findViewById(R.id.register_button);
        mRegisterButton.setClickable(true);
        mRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserRegisterActivity.setLoginActivity(LoginActivity.this);
                Intent intent = new Intent(LoginActivity.this, UserRegisterActivity.class);
                startActivity(intent);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.quit_title);
        builder.setMessage(R.string.quit_message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                LoginActivity.this.finish();
                // Besides finishing itself, the activity broadcasts so any listener for this
                // action can close the control screen too.
                LoginActivity.this.sendBroadcast(new Intent("action_finish_carcontrol"));
            }
        });
        builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        mQuitDialog = builder.create();

        Intent serviceIntent = new Intent(this, CarCloudService.class);
        // Starting as well as binding keeps the service running after this activity unbinds in
        // onDestroy.
        startService(serviceIntent);
        bindService(serviceIntent, mServiceConnection, BIND_AUTO_CREATE);

        // Read once here; onResume clears it after use, so a resume does not repeat the login.
        mAutoLogin = getIntent().getBooleanExtra(KEY_AUTO_LOGIN, false);
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mCarCloudService = ((CarCloudService.LocalBinder) iBinder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mCarCloudService = null;
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from the WeChat app resumes this screen, so the WeChat dialog shown on tap is
        // dismissed here.
        mOpenWeChatProgressDialog.dismiss();
        if (mAutoLogin) {
            mAutoLogin = false;
            // The click is delayed by 1000 ms and goes through performClick, so it follows the
            // same listener path as a real tap.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mLoginWXButton.performClick();
                }
            }, 1000);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mFacebookProgressDialog.dismiss();
        // Pairs with the bindService call in onCreate.
        unbindService(mServiceConnection);
    }

    @Override
    public void onBackPressed() {
        // Back never closes the screen directly; only the quit dialog's OK button finishes it.
        mQuitDialog.show();
    }

    public void onWXLoginSuccess(final ProgressDialog dialog) {
        // Work is done off the UI thread; getDeviceList below is called on this thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mCarCloudService != null) {
                    mCarCloudService.setLoginWeixin(false);
                }
                Intent intent = new Intent(LoginActivity.this, CarControlActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

                LoginActivity.this.sendBroadcast(new Intent("action_request_permission"));
                // finish runs before the device check, so BondActivity opens on top of the control
                // screen.
                finish();

                // Without any bound device, open the binding screen
                CloudStorage cs = CloudConfig.getCloudStorage();
                if (cs != null) {
                    List<Type.DeviceInfo> deviceList = cs.getDeviceList();
                    // An empty device list sends the user to binding; a null storage skips the
                    // check.
                    if (deviceList.size() == 0) {
                        Intent i = new Intent(LoginActivity.this, BondActivity.class);
                        startActivity(i);
                    }
                }
            }
        }).start();
    }

    @Override
    public void onWXLoginSuccess() {
        // Called by the Facebook callback, guest mode and the WeChat helper alike; all pass the
        // WeChat progress dialog.
        onWXLoginSuccess(mOpenWeChatProgressDialog);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        CallbackManagerImpl.RequestCodeOffset requestOffset = CallbackManagerImpl.RequestCodeOffset.Login;
        requestOffset.toRequestCode();
        // Results reach the Facebook SDK only when a callback manager has been assigned.
        if (mFacebookCallbackManager != null)
            mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Measures how long it takes, in milliseconds, to resolve the host and open a TCP connection
     * to port 80, with a 3000 ms connect timeout. Any IOException, including a failed lookup or a
     * timeout, yields Long.MAX_VALUE, so smaller values mean better reachability and failures rank
     * last.
     */
    long isEasyAccessed(String hostName) {
        try {
            long start = System.currentTimeMillis();
            // The DNS lookup happens here, inside the timed span, so a slow resolver adds to the
            // reported delay.
            InetSocketAddress ia = new InetSocketAddress(InetAddress.getByName(hostName), 80);
            SocketChannel sc = SocketChannel.open();
            try {
                sc.socket().connect(ia, 3000);
            } finally {
                // The channel is closed whether or not the connect succeeds, before the elapsed
                // time is read.
                sc.close();
            }
            long delay = System.currentTimeMillis() - start;
            Log.d(TAG, "ping " + hostName + " delay is " + delay);
            return delay;
        } catch (IOException e) {
            Log.d(TAG, "ping " + hostName + " not OK");
            return Long.MAX_VALUE;
        }
    }
}
