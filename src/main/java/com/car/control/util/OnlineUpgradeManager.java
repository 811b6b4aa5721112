/*
 * Checks a remote JSON description of the newest app build, at most once a day unless asked
 * manually, and offers to download and install it when its version code is above the installed
 * one. checkVersion either reuses the last result cached in the default SharedPreferences or
 * fetches a fresh one through HttpRequestManager. It then calls upgradeAPK, which shows an install
 * dialog when a matching APK is already on disk and a download dialog otherwise. The download
 * dialog starts a DownloadTask whose callbacks come back to this object, drive a progress dialog
 * and end in the install dialog. All dialog work is posted to mHandler, and a downloaded archive
 * must carry the running app's signature set before it is offered or launched.
 */
package com.car.control.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.car.control.Config;
import com.mibevel.rearviewmirror.R;
import com.mibevel.rearviewmirror.app.MyApplication;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineUpgradeManager implements HttpDownloadManager.OnDownloadListener {
	private static final String TAG = "CarSvc_OnlineUpgradeManager";
	/**
	 * Singleton slot filled by create and cleared by release; instance() returns null before
	 * create and after release.
	 */
	private static OnlineUpgradeManager sIns = null;
	private static final String LAST_CHECK_TIME = "last_check_time";
	private static final String LAST_VERSION_NAME = "last_version_name";
	private static final String LAST_VERSION_CODE = "last_version_code";
	private static final String LAST_URL = "last_url";
	private static final String LAST_CHANGELOG = "last_changelog";

	private static final String UPGRADE_INFO_URL = "http://dl.upgrade.example/upgrade/CarControl.txt";
	private static final String UPGRADE_APK_NAME = "CarAssist.apk";
    /**
     * The constructor replaces this with the cache path, so every download and install path built
     * from it points there once an instance exists.
     */
    private static String UPGRADE_APK_SAVE_PATH = Config.CARDVR_PATH;
    private UpgradeInfo mUpgradeInfo;

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms; automatic checks reuse the cached result until this
	 * long after the last stored check time.
	 */
	private static final long CHECK_INTERVAL = (long)(24 * 60 * 60 * 1000); //每一天检查一次
	/**
	 * Request code sent with the unknown-sources settings screen, so the hosting Activity can
	 * recognise that result.
	 */
	public static final int INSTALL_PERMISS_CODE = 10086;

	/**
	 * Bound to the Looper of the thread that runs the constructor; the download callbacks post all
	 * their dialog work here.
	 */
	private Handler mHandler = new Handler();

	private Context mContext;
	private int mVersionCode;
	private AlertDialog.Builder mDownloadBuilder;
	private Dialog mDownloadDialog;
	private ProgressDialog mProgressDialog;
	private AlertDialog.Builder mInstallBuilder;
	private Dialog mInstallDialog;
	private Dialog mTipDialog;
	private DownloadTask mUpgradeTask = null;
	/**
	 * True between onDownloadStart and onDownloadEnd; while it is set, checkVersion only re-shows
	 * the progress dialog.
	 */
	private boolean mDownloading = false;
	/**
	 * Set by destroy; after that, every download callback returns at once and touches no dialog.
	 */
	private boolean mDestroyed = false;

	private OnlineUpgradeManager(Context ctx) {
		mContext = ctx;
        UPGRADE_APK_SAVE_PATH = Config.CARDVR_CACHE_PATH;
		// 0 when the package lookup fails, so any positive remote version code then counts as
		// newer.
		mVersionCode = getVersionCode();
		mInstallBuilder = new AlertDialog.Builder(mContext);
		mInstallBuilder.setTitle(R.string.upgrade);
		mInstallBuilder.setMessage(R.string.install_message);
		mInstallBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// On Android 8.0 and later, if the app may not yet request package installs, the
				// settings screen for that permission opens first; installApp runs in either case.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//判读版本是否在8.0以上
					boolean b = mContext.getPackageManager().canRequestPackageInstalls();
					if (!b) {
						startInstallPermissionSettingActivity();
					}
				}
				installApp();
			}
		});
		mInstallBuilder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		mInstallDialog = mInstallBuilder.create();

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.upgrade);
		builder.setMessage(R.string.lastest_version);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		mTipDialog = builder.create();

		mDownloadBuilder = new AlertDialog.Builder(mContext);
		mDownloadBuilder.setTitle(mContext.getString(R.string.tip_newversion_title));
		mDownloadBuilder.setMessage(mContext.getString(R.string.tip_newversion_message));
		mDownloadBuilder.setPositiveButton(mContext.getString(R.string.download_file),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Cancels the tracked earlier task, so a second tap does not leave it running next
				// to the new one.
				if(mUpgradeTask!=null){
					HttpDownloadManager.instance().cancelDownload(mUpgradeTask);
				}
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance());
				// checkVersion sets mUpgradeInfo just before upgradeAPK shows this dialog, so here
				// it holds the offered version.
				String url = mUpgradeInfo.url;
				Log.i(TAG, "url = " + url);
				mUpgradeTask = new DownloadTask(UPGRADE_APK_NAME, OnlineUpgradeManager.this, url, UPGRADE_APK_SAVE_PATH);
				HttpDownloadManager.instance().requestDownloadWithNoAddToList(mUpgradeTask);
			}
		});
		mDownloadBuilder.setNeutralButton(mContext.getString(R.string.cancle_file),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		mDownloadDialog = mDownloadBuilder.create();

		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// onDownloadProgress values are drawn against this maximum of 100.
		mProgressDialog.setMax(100);
		mProgressDialog.setTitle(mContext.getString(R.string.tip_newversion_downloading));

		mProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, mContext.getString(
												R.string.cancel_download),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if(mUpgradeTask!=null){
					HttpDownloadManager.instance().cancelDownload(mUpgradeTask);
				}
			}
		});
		// Only hides the dialog; the task keeps running, and checkVersion shows it again while
		// mDownloading is true.
		mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(
												R.string.tip_newversion_download_quiet),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	}

	public static void create(Context ctx) {
		sIns = new OnlineUpgradeManager(ctx);
	}

	/**
	 * Reads sIns directly, so create must have run first; marks the manager destroyed and cancels
	 * the current download.
	 */
	public static void destroy() {
		sIns.mDestroyed = true;
		if (sIns.mUpgradeTask != null) {
			HttpDownloadManager.instance().cancelDownload(sIns.mUpgradeTask);
		}
	}

	public static OnlineUpgradeManager instance() {
		return sIns;
	}

	/**
	 * After this, instance() returns null until create is called again.
	 */
	public void release() {
		mContext = null;
		sIns = null;
	}

	@Override
	public void onDownloadStart(DownloadTask task) {
		Log.i(TAG,"onDownloadStart");
		if (mDestroyed) {
			return;
		}
		mDownloading = true;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mProgressDialog.setProgress(0);
				mProgressDialog.show();
			}
		});
	}

	@Override
	public void onDownloadEnd(DownloadTask task, boolean succeed) {
		Log.i(TAG,"onDownloadEnd:succeed = "+succeed);
		if (mDestroyed) {
			return;
		}
		mDownloading = false;
		// Cleared so the next download tap does not try to cancel a task that has already
		// finished.
		mUpgradeTask = null;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mProgressDialog.dismiss();
			}
		});

		// The file must have downloaded and must carry the installed app's signatures; any other
		// outcome shows the failure toast.
		if (succeed && isSignedAsInstalledApp(UPGRADE_APK_SAVE_PATH + "/" + UPGRADE_APK_NAME)) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mInstallDialog.show();
				}
			});
		}else{
			mHandler.post(new Runnable() { public void run() {
			Toast.makeText(mContext,mContext.getString(R.string.tip_newversion_download_fail),
					Toast.LENGTH_SHORT).show();
			}});
		}
	}

	@Override
	public void onDownloadProgress(DownloadTask task, final int progress) {
		Log.i(TAG,"onDownloadProgress:progress = "+progress);
		if (mDestroyed) {
			return;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mProgressDialog.setProgress(progress);
			}
		});
	}

	/**
	 * One parsed upgrade description: display name, version name and code, APK URL and change log.
	 */
	static class UpgradeInfo {
		String name;
		String versionName;
		int versionCode;
		String url;
		String log;

		/**
		 * Returns null only when result is not a JSON object. Missing keys become "" for strings
		 * and 0 for versioncode, and an empty name falls back to the APK file name; for example
		 * {"versioncode":13} gives versionCode 13 with an empty url and log.
		 */
		static UpgradeInfo parseUpgradeInfo(String result){
			try{
				UpgradeInfo info = new UpgradeInfo();
				JSONObject root = new JSONObject(result);
				info.name = root.optString("name");
				if(info.name==null || info.name.equals("")){
					info.name = UPGRADE_APK_NAME;
				}
				info.versionName = root.optString("versionname");
				info.versionCode = root.optInt("versioncode");
				info.url = root.optString("url");
				info.log = root.optString("changelog");
				return info;
			}catch (JSONException e){
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public String toString() {
			String str = "[versionName = "+versionName + ", ";
			str += "versionCode = "+versionCode + ", ";
			str += "url = "+url + ", ";
			str += "log = "+log + "]";
			return str;
		}
	}

	/**
	 * showdialog decides whether the up-to-date tip appears when nothing newer is found, and
	 * isManual skips the once-a-day cache.
	 */
	public void checkVersion(final boolean showdialog, boolean isManual) {
		if(UPGRADE_INFO_URL.length()==0){
			return;
		}
		if(mDownloading){
			mProgressDialog.show();
			return;
		}
		final long now = new Date().getTime();
		//是否间隔一天
		if(!isManual){
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance());
			long last = sp.getLong(LAST_CHECK_TIME, 0);
			// Example: if the last check was 3 hours ago, 3 h is less than 24 h, so the cached
			// fields are used and no request is sent.
			if(now<(last+CHECK_INTERVAL)){
				//使用之前保存的升级信息
				UpgradeInfo info = new UpgradeInfo();
				info.versionName = sp.getString(LAST_VERSION_NAME, "");
				info.versionCode = sp.getInt(LAST_VERSION_CODE, 0);
				info.url = sp.getString(LAST_URL, "");
				info.log = sp.getString(LAST_CHANGELOG, "");
				// A cached entry counts as no upgrade when any field is empty, when the code is 0,
				// or when the code is not above the installed one.
				if (info.versionName.equals("") || info.versionCode == 0 || info.url.equals("")
						|| info.log.equals("") || info.versionCode<=mVersionCode) {
					if(showdialog){
						showLastestVersion();
					}
				} else {//get upgrate version
					mUpgradeInfo = info;
					upgradeAPK(info);
					return;
				}
				return;
			}
		}

		// Appending the current time makes each request URL differ from the previous one.
		String url = UPGRADE_INFO_URL+"?"+now;
		HttpRequestManager.instance().requestHttp(url, new HttpRequestManager.OnHttpResponseListener() {
			@Override
			public void onHttpResponse(String result) {
				Log.i(TAG, "result = " + result);
				if (result == null) {
					if (showdialog) {
						showLastestVersion();
					}
					return;
				}
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance());
				SharedPreferences.Editor ed = sp.edit();
				// The check time is stored as soon as any reply arrives, even one that fails to
				// parse, so automatic checks then wait a full interval.
				ed.putLong(LAST_CHECK_TIME, new Date().getTime());
				ed.commit();

				UpgradeInfo info = UpgradeInfo.parseUpgradeInfo(result);
				Log.i(TAG, "info = " + info);
				if (info != null) {
					ed = sp.edit();
					ed.putString(LAST_VERSION_NAME, info.versionName);
					ed.putInt(LAST_VERSION_CODE, info.versionCode);
					ed.putString(LAST_URL, info.url);
					ed.putString(LAST_CHANGELOG, info.log);
					ed.commit();
					// Example: with installed code 12, a reply code of 13 leads to the download or
					// install prompt, while a reply code of 12 counts as up to date.
					if (info.versionCode > mVersionCode) {

						mUpgradeInfo = info;
						upgradeAPK(info);
					} else {
						if (showdialog) {
							showLastestVersion();
						}
					}
				} else {
					if (showdialog) {
						showLastestVersion();
					}
				}
			}
		});
	}

	/**
	 * Reuses an APK already in the save path when its version code is at least the offered one and
	 * its signatures match; otherwise it asks to download. Each message carries the version name
	 * and change log, so a fresh dialog is created from the builder.
	 */
	private void upgradeAPK(final UpgradeInfo info) {
		Log.i(TAG, "upgradeAPK");
		String filePath = UPGRADE_APK_SAVE_PATH + "/" + UPGRADE_APK_NAME;
		File file = new File(filePath);
		if (file.exists() && Util.getCarControlVersion(mContext, filePath)>=info.versionCode
				&& isSignedAsInstalledApp(filePath)) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mInstallBuilder.setMessage(mContext.getString(R.string.install_message)
							+"\n\n"+info.versionName + mContext.getString(R.string.msg_upgrade_loginfo)
							+"\n"+info.log+"\n");
					mInstallDialog = mInstallBuilder.create();
					mInstallDialog.show();
				}
			});
		} else {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mDownloadBuilder.setMessage(mContext.getString(R.string.tip_newversion_message)
							+"\n\n"+info.versionName + mContext.getString(R.string.msg_upgrade_loginfo)
							+"\n"+info.log+"\n");
					mDownloadDialog = mDownloadBuilder.create();
					mDownloadDialog.show();
				}
			});
		}
	}

	private int getVersionCode() {
		try {
			PackageManager packageManager = mContext.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(
					mContext.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Compares the archive's and the installed package's signatures as sets, ignoring order.
	 * Returns false when the archive can't be read, has no signatures, or any lookup throws.
	 */
	private boolean isSignedAsInstalledApp(String apkPath) {
		try {
			PackageManager pm = mContext.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| installed.signatures == null) {
				return false;
			}
			return new HashSet<>(Arrays.asList(archive.signatures))
					.equals(new HashSet<>(Arrays.asList(installed.signatures)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private void showLastestVersion() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mTipDialog.show();
			}
		});
	}

	/**
	 * 开启安装未知来源权限
	 */
	private void startInstallPermissionSettingActivity() {
		// Casts mContext to Activity, so this only opens when the manager was created with an
		// Activity; any failure, including the cast, is caught and logged.
		try {
			Uri packageURI = Uri.parse("package:" + mContext.getPackageName());
			Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
			((Activity) mContext).startActivityForResult(intent, INSTALL_PERMISS_CODE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks the signature again before launching the system installer. On Android 7.0 and later
	 * it passes a FileProvider content URI with read permission; before that it passes a file URI
	 * in a new task. getUriForFile throws when the file is outside the provider's paths; that
	 * exception, like any other here, is only logged.
	 */
	public void installApp() {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			String filePath = UPGRADE_APK_SAVE_PATH + "/" + UPGRADE_APK_NAME;
			if (!isSignedAsInstalledApp(filePath)) {
				return;
			}
			//7.0包路径不合法通过FileProvider获取URI
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				Uri apkUri = FileProvider.getUriForFile(mContext,
						mContext.getPackageName() + ".fileprovider", new File(filePath));
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
			} else {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(Uri.parse("file://" + filePath),
						"application/vnd.android.package-archive");
			}
			mContext.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
