/*
 * Asks the connected camera device's HTTP server which app version it carries. When that is higher
 * than the installed one, it offers an APK already on disk or downloads one from the same server.
 * checkVersion parses the line-based reply and calls upgradeAPK, which either shows the install
 * dialog or starts a DownloadTask that reports back to this object. onDownloadEnd shows the same
 * dialog once an APK signed like the running app arrives. Dialogs are shown through mHandler, and
 * both the install button and onDownloadEnd check the APK's signatures first.
 */
package com.car.control.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.car.control.Config;
import com.car.control.dvr.RemoteCameraConnectManager;
import com.mibevel.rearviewmirror.R;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

public class UpgradeManager implements HttpDownloadManager.OnDownloadListener {
	private static final String TAG = "CarSvc_UpgradeManager";
	private static UpgradeManager sIns = null;
	private static final String UPGRADE_APK_NAME = "CarAssist.apk";
    /**
     * Never reassigned, so downloads and installs here always use the main app path.
     */
    private static final String UPGRADE_APK_SAVE_PATH = Config.CARDVR_PATH;


	private Context mContext;
	private int mVersionCode;
	private Dialog mInstallDialog;
	private Dialog mTipDialog;
	private DownloadTask mUpgradeTask = null;
	/**
	 * Bound to the Looper of the constructing thread; network and download callbacks post dialog
	 * display here.
	 */
	private Handler mHandler = new Handler();

	private UpgradeManager(Context ctx) {
		mContext = ctx;
		// 0 when the lookup fails; checkVersion then never offers an upgrade.
		mVersionCode = getVersionCode();
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.upgrade);
		builder.setMessage(R.string.install_message);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				String filePath = UPGRADE_APK_SAVE_PATH + "/" + UPGRADE_APK_NAME;
				// Without the installed app's signature set, the tap only closes the dialog.
				if (!isSignedAsInstalledApp(filePath)) {
					return;
				}
				intent.setDataAndType(Uri.parse("file://" + filePath),
						"application/vnd.android.package-archive");
				try {
					mContext.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		mInstallDialog = builder.create();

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
	}

	public static void create(Context ctx) {
		sIns = new UpgradeManager(ctx);
	}

	public static UpgradeManager instance() {
		return sIns;
	}

	/**
	 * After this, instance() returns null until create runs again.
	 */
	public void release() {
		sIns = null;
		mContext = null;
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

	public void checkVersion(final boolean showdialog) {
		String url = "http://"+RemoteCameraConnectManager.HTTP_SERVER_IP+":"
						+RemoteCameraConnectManager.HTTP_SERVER_PORT
						+"/cgi-bin/Config.cgi?action=get&property=Carcontrol.Status.Version";
		Log.i(TAG, "url = " + url);
		HttpRequestManager.instance().requestHttp(url, new HttpRequestManager.OnHttpResponseListener() {
			@Override
			public void onHttpResponse(String result) {
				Log.i(TAG, "result = " + result);
				if (result == null) {
					if (showdialog) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mTipDialog.show();
							}
						});
					}
					return;
				}
				// The reply is read line by line, so a line such as Carcontrol.Status.Version=15
				// gives version 15. A line without a number after '=' throws and is only logged,
				// and every matching line is acted on.
				String[] params = result.split("\n");
				for (String param : params) {
					try {
						if (param.startsWith("Carcontrol.Status.Version")) {
							int version = Integer.parseInt(param.split("=")[1]);
							Log.i(TAG, "mVersionCode = "+mVersionCode+",version = " + version);
							// Example: with installed code 14, device version 15 calls
							// upgradeAPK(15); device version 14, or an installed code of 0, shows
							// the tip only when showdialog is set.
							if (mVersionCode != 0 && version>mVersionCode) {
								upgradeAPK(version);
							} else {
								if (showdialog) {
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											mTipDialog.show();
										}
									});
								}
							}
						}
					} catch (Exception e) {
						Log.i(TAG,"Exception",e);
					}
				}
			}
		});
	}

	/**
	 * Shows the install dialog when the saved APK is at least this version and its signatures
	 * match. Otherwise it cancels any tracked download and fetches the APK from the device into
	 * the save path.
	 */
	private void upgradeAPK(int version) {
		Log.i(TAG, "upgradeAPK");
		String filePath = UPGRADE_APK_SAVE_PATH + "/" + UPGRADE_APK_NAME;
		File file = new File(filePath);
		if (file.exists() && Util.getCarControlVersion(mContext, filePath)>=version
				&& isSignedAsInstalledApp(filePath)) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mInstallDialog.show();
				}
			});
		} else {
			if(mUpgradeTask!=null){
				HttpDownloadManager.instance().cancelDownload(mUpgradeTask);
			}
			String url = "http://"+RemoteCameraConnectManager.HTTP_SERVER_IP+":"
							+RemoteCameraConnectManager.HTTP_SERVER_PORT
							+"/cgi-bin/Config.cgi?action=upgrade";
			Log.i(TAG, "url = " + url);
			mUpgradeTask = new DownloadTask(UPGRADE_APK_NAME, this, url, UPGRADE_APK_SAVE_PATH);
			HttpDownloadManager.instance().requestDownloadWithNoAddToList(mUpgradeTask);
		}
	}

	@Override
	public void onDownloadStart(DownloadTask task) {
		Log.i(TAG,"onDownloadStart");
	}

	@Override
	public void onDownloadEnd(DownloadTask task, boolean succeed) {
		Log.i(TAG,"onDownloadEnd:succeed = "+succeed);
		// The reference is cleared either way; a failed or mismatched download shows nothing.
		mUpgradeTask = null;
		if (succeed && isSignedAsInstalledApp(UPGRADE_APK_SAVE_PATH + "/" + UPGRADE_APK_NAME)) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mInstallDialog.show();
				}
			});
		}
	}

	@Override
	public void onDownloadProgress(DownloadTask task, int progress) {
		Log.i(TAG,"onDownloadProgress:progress = "+progress);
	}
}
