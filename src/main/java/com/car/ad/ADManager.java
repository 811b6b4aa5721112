/*
 * Keeps a local list of ads in step with a remote server, downloads each ad's file, counts plays
 * and reports play records. Network calls, downloads and play reports run on a private
 * HandlerThread. The handler bound to the constructing thread's Looper applies fetched lists,
 * repeats the report cycle every 30 minutes and the refresh every 4 hours, and tells listeners
 * about changes. initialize must run before instance() returns anything but null. Reports that
 * fail to send are kept in ADStorage and resent on each report cycle and before each list fetch.
 */
package com.car.ad;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.car.cloud.CloudStorage;
import com.car.cloud.Type;
import com.car.control.cloud.CloudConfig;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ADManager implements ADDownloadTask.ADDownloadListener {
	/**
	 * Null until initialize runs; each call to initialize replaces it with a new manager that
	 * starts its own work thread.
	 */
	private static ADManager mIns;
	private static final String TAG = "CarAD_ADManager";

	// 定时刷新广告列表间隔时间
	private static final long AUTO_REFRESH_INTERVAL_TIME = 4 * 60 * 60 * 1000;
	// 出错后重新刷新广告列表的时间
	private static final long RETRY_REFRESH_INTERVAL_TIME = 10 * 60 * 1000;
	// 自动上报广告播放记录的间隔时间
	private static final long AUTO_REPORT_INTERVAL_TIME = 30 * 60 * 1000;
	/**
	 * MSG_REFRESH_ADLIST carries the fetched list in msg.obj; MSG_REPORT_AD and MSG_REFRESH_AD
	 * reschedule themselves; MSG_NOTIFY_AD_CHANGE only calls the listeners.
	 */
	private static final int MSG_REFRESH_ADLIST = 100;
	private static final int MSG_REPORT_AD = 101;
	private static final int MSG_REFRESH_AD = 102;
	private static final int MSG_NOTIFY_AD_CHANGE = 103;
	public static final String AD_CMD_DATACARD_RECHARGE = "adcmd=datacard_recharge";
	public static String LAST_AD_CMD = "";

	private Context mContext;
	private HandlerThread mWorkThread;
	private Handler mWorkHandler;
	/**
	 * The no-argument Handler uses the Looper of the thread running the constructor, so this code
	 * and all list updates it makes run on that thread.
	 */
	private Handler mUIHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_REFRESH_ADLIST) {
				@SuppressWarnings("unchecked")
				List<ADItem> adItemList = (List<ADItem>) msg.obj;
				// The fetched list is saved first and then pruned by checkADItemValidity, which
				// also queues downloads for missing files, before listeners are told.
				mADItemList.clear();
				mADItemList.addAll(adItemList);
				mADStorage.saveADItemList(adItemList);
				checkADItemValidity();
				mUIHandler.sendEmptyMessage(MSG_NOTIFY_AD_CHANGE);
			} else if (msg.what == MSG_REPORT_AD) {
				mWorkHandler.post(new Runnable() {

					@Override
					public void run() {
						reportAllAD2Server();
					}
				});

				// Removing any pending report before scheduling the next one keeps at most one
				// pending, so the 30-minute cycle is never doubled.
				mUIHandler.removeMessages(MSG_REPORT_AD);
				mUIHandler.sendEmptyMessageDelayed(MSG_REPORT_AD,
						AUTO_REPORT_INTERVAL_TIME);
			} else if (msg.what == MSG_REFRESH_AD) {
				// If the fetch this posts fails, startCheckADServer later replaces the 4-hour
				// message scheduled below with a 10-minute retry.
				doRefreshADs();
				mUIHandler.removeMessages(MSG_REFRESH_AD);
				mUIHandler.sendEmptyMessageDelayed(MSG_REFRESH_AD,
						AUTO_REFRESH_INTERVAL_TIME);
			} else if (msg.what == MSG_NOTIFY_AD_CHANGE) {
				synchronized (mADStatusListenerList) {
					for (ADStatusListener l : mADStatusListenerList) {
						l.onADStatusChange();
					}
				}
			}

		}
	};
	private ADStorage mADStorage;
	/**
	 * Replaced in the constructor by the list loaded from ADStorage.
	 */
	private List<ADItem> mADItemList = new ArrayList<>();
	private IADClient mADClient;
	/**
	 * Guarded by its own monitor, because registration can come from any thread while notification
	 * runs on the handler's thread.
	 */
	private List<ADStatusListener> mADStatusListenerList = new ArrayList<>();

	/**
	 * The work thread must start before its Looper is taken for mWorkHandler. The stored list is
	 * validated before the first fetch, so expired or used-up ads are dropped and missing files
	 * are queued for download right away. The first report and the first scheduled refresh fire
	 * only after their full intervals.
	 */
	private ADManager(Context context, IADClient client) {
		this.mContext = context;
		this.mADClient = client;

		mWorkThread = new HandlerThread("ad work");
		mWorkThread.start();
		mWorkHandler = new Handler(mWorkThread.getLooper());
		mADStorage = new ADStorage(mContext);
		mADItemList = mADStorage.getADItemList();
		checkADItemValidity();

		doRefreshADs();
		mUIHandler.sendEmptyMessageDelayed(MSG_REPORT_AD,
				AUTO_REPORT_INTERVAL_TIME);
		mUIHandler.sendEmptyMessageDelayed(MSG_REFRESH_AD,
				AUTO_REFRESH_INTERVAL_TIME);
	}

	/**
	 * Must be called on a thread that has a Looper, since the mUIHandler field initializer creates
	 * a Handler there.
	 */
	public static void initialize(Context context, IADClient client) {
		mIns = new ADManager(context, client);
	}

	public static ADManager instance() {
		return mIns;
	}

	/**
	 * Runs on the work thread and does nothing while the client ID is 0. The stored play count
	 * goes up before the send is tried, so it rises even when sending fails (stored "2" becomes
	 * "3"). A failed report is saved for a later retry.
	 */
	public void reportAD(final long adid, final int clicked) {
		mWorkHandler.post(new Runnable() {

			@Override
			public void run() {
				if (mADClient.getClientID() == 0) {
					return;
				}

				ADReportItem report = new ADReportItem();

				report.adid = adid;
				report.clientid = mADClient.getClientID();
				report.playtime = mADClient.getClientTime();
				report.city = mADClient.getClientCity();
				report.clicked = clicked;
				report.model = mADClient.getClientModel();
				report.token = mADClient.getClientToken();
				// 保存播放次数到存储中
				String key = generatePlayCountKey(adid);
				String value = mADStorage.getKeyValue(key);
				int count = 0;
				if (value == null) {
					count = 0;
				} else {
					count = Integer.parseInt(value);
				}

				count++;
				mADStorage.saveKeyValue(key, String.valueOf(count));
				boolean result = reportOneItem2Server(report);
				if (!result) {
					mADStorage.insertADReportItem(report);
				}
			}
		});
	}

	/**
	 * Prunes the list on the calling thread, then returns a new list holding only the ads whose
	 * file is on disk. The result is empty while the client ID is 0.
	 */
	public List<ADItem> getADList() {
		checkADItemValidity();
		// 过滤掉文件不存在的广告资源
		List<ADItem> adItemList = new ArrayList<>();
		if (mADClient.getClientID() != 0) {
			for (ADItem item : mADItemList) {
				if (isADFileExist(item)) {
					adItemList.add(item);
				}
			}
		}

		return adItemList;
	}

	public void refreshADs() {
		doRefreshADs();
	}

	public void registADStatusListener(ADStatusListener l) {
		synchronized (mADStatusListenerList) {
			mADStatusListenerList.add(l);
		}
	}

	public void unregistADStatusListener(ADStatusListener l) {
		synchronized (mADStatusListenerList) {
			mADStatusListenerList.remove(l);
		}
	}

	/**
	 * Only a non-null list is passed to the handler; null means the fetch failed and a retry has
	 * already been scheduled.
	 */
	private void doRefreshADs() {
		// AD资源刷新在子线程中执行
		mWorkHandler.post(new Runnable() {

			@Override
			public void run() {
				List<ADItem> adList = startCheckADServer();
				if (adList != null) {
					Message msg = mUIHandler
							.obtainMessage(MSG_REFRESH_ADLIST, adList);
					mUIHandler.sendMessage(msg);
				}
			}
		});
	}

	/**
	 * An ad is removed, along with its stored row and its file, when expiredtime is before the
	 * client time or when its play count has reached singleplaycount. The play-count check runs
	 * only if that limit is above 0 and the client ID is not 0. Example: a limit of 3 and a stored
	 * count of "3" deletes the ad. A kept ad without a file gets a download queued on the work
	 * thread.
	 */
	private void checkADItemValidity() {
		long now = mADClient.getClientTime();
		for (Iterator<ADItem> iterator = mADItemList.iterator(); iterator
				.hasNext();) {
			boolean needDelete = false;
			ADItem item = iterator.next();
			if (item.expiredtime < now) {
				needDelete = true;
			}

			if (item.singleplaycount > 0 && mADClient.getClientID() != 0) {
				String value = mADStorage
						.getKeyValue(generatePlayCountKey(item.adid));

				int count = 0;
				if (value == null) {
					count = 0;
				} else {
					count = Integer.parseInt(value);
				}

				if (count >= item.singleplaycount) {
					needDelete = true;
				}
			}

			if (needDelete) {
				iterator.remove();
				mADStorage.deleteADItem(item);
				if (isADFileExist(item)) {
					final File file = new File(item.adfile);
					file.delete();
				}
			} else {
				if (!isADFileExist(item)) {
					downloadADFile(item);
				}
			}
		}
	}

	/**
	 * The key includes the client ID, so counts are kept per client: client 7 and ad 42 give "play
	 * count_7_42".
	 */
	private String generatePlayCountKey(long adid) {
		return "play count_" + mADClient.getClientID() + "_" + adid;
	}

	private void reportAllAD2Server() {
		// Items that send successfully are deleted from storage inside reportOneItem2Server;
		// failed ones stay for the next cycle.
		List<ADReportItem> reportItemList = mADStorage.loadADReportItemList();

		for (ADReportItem item : reportItemList) {
			reportOneItem2Server(item);
		}
	}

	// 当广告播放信息发送到服务器失败的情况下，先保存广告播放信息到存储中，等待下次再次发送到服务器
	private boolean reportOneItem2Server(ADReportItem item) {
		StringBuilder args = new StringBuilder();

		args.append("clientid=" + item.clientid + "&");
		args.append("adid=" + item.adid + "&");
		// clicked is left out when it is -1, and city when it is null or empty; text values are
		// URL-encoded.
		if (item.clicked != -1) {
			args.append("clicked=" + item.clicked + "&");
		}
		if (item.city != null && !item.city.isEmpty()) {
			args.append("city=" + encodeArg(item.city) + "&");
		}
		args.append("playtime=" + item.playtime + "&");
		args.append("model=" + encodeArg(item.model) + "&");
		args.append("token=" + encodeArg(item.token));

		String server = "https://api.autohelper.example/ad/report?"
				+ args.toString();
		// 日志中隐藏token
		Log.i(TAG, "reportOneItem2Server:server = "
				+ server.substring(0, server.lastIndexOf("token="))
				+ "token=***");
		String result = requestHttpOrHttps(server);
		if (result != null && !result.isEmpty()) {
			try {
				JSONObject jso = new JSONObject(result);
				int errcode = jso.optInt("ret", -1);
				String errmsg = jso.optString("err", "unknow error");
				Log.i(TAG, "reportOneItem2Server:errcode = " + errcode
						+ ", errmsg = " + errmsg);

				if (errcode == 0) {
					// An id of -1 marks a report created by reportAD rather than loaded from
					// storage, so there is no row to delete.
					if (item.id != -1) {
						// 删除从存储中取出的广告播放记录
						mADStorage.deleteADReportItem(item);
					}

					return true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Reached on an empty or failed response, on JSON that does not parse, or when ret is
		// missing (read as -1) or not 0.
		return false;
	}

	/**
	 * Pending reports are flushed first. When the client is not ready or the user is an overseas
	 * or Google Maps user, an empty list (not null) is returned, and applying it clears every ad.
	 * Any failed request returns null after putting a 10-minute retry in place of the 4-hour
	 * refresh.
	 */
	private List<ADItem> startCheckADServer() {
		reportAllAD2Server();

		long clientid = mADClient.getClientID();
		String model = mADClient.getClientModel();
		String token = mADClient.getClientToken();

		if (clientid == 0 || model == null || token == null
				|| CloudConfig.curUser().isOverseaDev()
				|| CloudConfig.curUser().usingGoogleMap()) {
			return new ArrayList<>();
		}

		String version = getVersion();
		String currentdevice = getDefaultDevice();
		String city = mADClient.getClientCity();
		StringBuilder args = new StringBuilder();
		args.append("model=" + encodeArg(model) + "&");
		args.append("version=" + encodeArg(version) + "&");
		if (currentdevice != null && !currentdevice.isEmpty()) {
			args.append("currentdevice=" + encodeArg(currentdevice) + "&");
		}
		if (city != null && !city.isEmpty()) {
			args.append("city=" + encodeArg(city) + "&");
		}
		args.append("clientid=" + clientid + "&");
		args.append("token=" + encodeArg(token));

		String server = "https://api.autohelper.example/ad/get?" + args.toString();
		// 日志中隐藏token
		Log.i(TAG, "startCheckADServer:server = "
				+ server.substring(0, server.lastIndexOf("token="))
				+ "token=***");
		String result = requestHttpOrHttps(server);
		Log.i(TAG, "startCheckADServer:result = " + result);

		// 检查这次请求是否成功，如果成功则提交内容。失败则返回null
		if (result != null && !result.isEmpty()) {
			try {
				JSONObject jso = new JSONObject(result);
				int errcode = jso.optInt("ret", -1);
				String errmsg = jso.optString("err", "unknow error");
				Log.i(TAG, "startCheckADServer:errcode = " + errcode
						+ ", errmsg = " + errmsg);

				if (errcode == 0) {
					List<ADItem> adList = new ArrayList<>();
					// getJSONArray throws if "list" is missing, so the code falls through to the
					// retry path.
					JSONArray list = jso.getJSONArray("list");
					for (int i = 0; i < list.length(); i++) {
						JSONObject object = list.getJSONObject(i);
						ADItem item = ADItem.fromJson(object, mADClient);
						adList.add(item);
					}

					return adList;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		mUIHandler.removeMessages(MSG_REFRESH_AD);
		mUIHandler.sendEmptyMessageDelayed(MSG_REFRESH_AD,
				RETRY_REFRESH_INTERVAL_TIME);
		return null;
	}

	private static String encodeArg(String value) {
		try {
			// String.valueOf turns a null value into the text "null" before it is encoded.
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	private void downloadADFile(ADItem item) {
		// The task is queued behind whatever the work thread is already doing; when it finishes,
		// onDownloadEnd notifies the listeners.
		ADDownloadTask task = new ADDownloadTask(item.adfile, item.adurl, this);
		mWorkHandler.post(task);
	}

	private boolean isADFileExist(ADItem item) {
		File file = new File(item.adfile);
		return file.exists();
	}

	/**
	 * Passes every check to the platform's default X509TrustManager, taken from a
	 * TrustManagerFactory initialised with a null KeyStore. Building one throws
	 * IllegalStateException if no such manager is found.
	 */
	public static class MyTrustManager implements X509TrustManager {
		private final X509TrustManager mDefault = defaultTrustManager();

		private static X509TrustManager defaultTrustManager() {
			try {
				TrustManagerFactory tmf = TrustManagerFactory
						.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init((KeyStore) null);
				for (TrustManager tm : tmf.getTrustManagers()) {
					if (tm instanceof X509TrustManager) {
						return (X509TrustManager) tm;
					}
				}
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
			throw new IllegalStateException("No X509TrustManager available");
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			mDefault.checkClientTrusted(chain, authType);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			mDefault.checkServerTrusted(chain, authType);
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return mDefault.getAcceptedIssuers();
		}
	}

	public static class MyHostnameVerifier implements HostnameVerifier {

		@Override
		public boolean verify(String hostname, SSLSession session) {
			// Uses the platform's default hostname verifier as it is.
			return HttpsURLConnection.getDefaultHostnameVerifier()
					.verify(hostname, session);
		}
	}

	private String requestHttpOrHttps(String server) {
		// https is tested first because "https" also starts with "http"; any other scheme gives
		// null.
		if (server.startsWith("https")) {
			return requestHttps(server);
		} else if (server.startsWith("http")) {
			return requestHttp(server);
		} else {
			return null;
		}
	}

	/**
	 * Returns the whole response body, "" for an empty body, or null after any exception, which is
	 * logged.
	 */
	private String requestHttp(String server) {
		HttpURLConnection urlConnection = null;
		Scanner s = null;
		try {
			URL url = new URL(server);
			urlConnection = (HttpURLConnection) url.openConnection();

			// Connect and read timeouts are both set here, at 2000 ms.
			urlConnection.setConnectTimeout(2000);
			urlConnection.setReadTimeout(2000);
			InputStream in = new BufferedInputStream(
					urlConnection.getInputStream());
			s = new Scanner(in);
			// \A matches only at the start of input, so the single token the Scanner returns is
			// the entire stream.
			s.useDelimiter("\\A");
			return s.hasNext() ? s.next() : "";
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}

			if (s != null) {
				s.close();
			}
		}

		return null;
	}

	/**
	 * Same contract as requestHttp, but the connection uses a TLS context built from
	 * MyTrustManager and MyHostnameVerifier, with 2000 ms timeouts.
	 */
	private String requestHttps(String server) {
		String result = null;
		HttpsURLConnection https = null;
		Scanner s = null;
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, new TrustManager[] { new MyTrustManager() },
					new SecureRandom());
			URL url = new URL(server);
			https = (HttpsURLConnection) url.openConnection();

			https.setSSLSocketFactory(sc.getSocketFactory());
			https.setHostnameVerifier(new MyHostnameVerifier());
			https.setConnectTimeout(2000);
			https.setReadTimeout(2000);

			InputStream in = new BufferedInputStream(https.getInputStream());
			s = new Scanner(in);
			s.useDelimiter("\\A");
			result = s.hasNext() ? s.next() : "";
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		} finally {
			if (https != null) {
				https.disconnect();
			}

			if (s != null) {
				s.close();
			}
		}

		return result;
	}

	@Override
	public void onDownloadStart(ADDownloadTask task) {
	}

	@Override
	public void onDownloadEnd(ADDownloadTask task, boolean succeed) {
		mUIHandler.sendEmptyMessage(MSG_NOTIFY_AD_CHANGE);
	}

	@Override
	public void onDownloadProgress(ADDownloadTask task, int progress) {
	}

	public interface ADStatusListener {
		public void onADStatusChange();
	}

	/**
	 * Returns this package's versionName, or "" if it cannot be read.
	 */
	private String getVersion() {
		try {
			PackageManager manager = mContext.getPackageManager();
			PackageInfo info = manager.getPackageInfo(mContext.getPackageName(),
					0);
			String version = info.versionName;
			return version;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Returns the serial of the default cloud device, or "" when there is no storage or no device.
	 */
	private String getDefaultDevice() {
		CloudStorage cs = CloudConfig.getCloudStorage();
		if (cs != null) {
			Type.DeviceInfo device = cs.getDefaultDevice();
			if (device != null) {
				return device.serial;
			}
		}
		return "";
	}
}
