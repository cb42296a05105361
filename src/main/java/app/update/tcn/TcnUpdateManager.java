/*
 * Updates another installed app, named by package, from a descriptor found under that package's
 * path. checkUpdate splits its argument into a descriptor URL and a package name, reads the
 * installed version, then downloads the descriptor with the shared listener on command 1. A newer
 * version triggers downloadPackage on command 2, and the finished apk is installed, with the
 * result posted to the handler given to attach. attach must run first; otherwise the version
 * lookup returns early and install results are dropped. All state lives in the singleton and
 * carries over between calls.
 */
package app.update.tcn;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import app.callback.FileDownloadListener;
import app.loader.FileDownloader;
import controller.AppPrefs;
import controller.AppUtils;

import util.apk.ApkInstaller;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TcnUpdateManager {

	/**
	 * The message sent to the attached handler when an install ends: arg1 0 done, -1 failed.
	 */
	public static final int MSG_INSTALL_RESULT = 11;

	private static TcnUpdateManager instance;

	private Context context;

	private String curVersionName;
	private int curVersionCode;
	private TcnUpdateInfo info;

	private String newVersionName;
	private int newVersionCode;
	private Boolean needUpdate;

	/**
	 * Set from the descriptor's description plus ".apk". It is the last segment of the download
	 * URL and the name of the file that is installed.
	 */
	private String apkFileName = null;

	/**
	 * The argument of the last accepted checkUpdate, sent as obj with the install result; apkUrl
	 * is that string without its last segment.
	 */
	private String fullUrl = null;
	private String apkUrl = null;
	private FileDownloader downloader = null;
	private Handler handler = null;

	private TcnUpdateDownloadListener listener = new TcnUpdateDownloadListener();

	/**
	 * Drops the message when no handler is attached; with bRemoveMsg it first clears pending
	 * messages with the same what.
	 */
	private void postMessage(boolean bRemoveMsg, int what, int arg1, int arg2, Object obj) {
		if (handler == null)
			return;

		if (bRemoveMsg)
			handler.removeMessages(what);

		Message msg = handler.obtainMessage();
		msg.what = what;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		msg.obj = obj;
		handler.sendMessage(msg);
	}

	/**
	 * Deletes an old file of the new name, then downloads from buildDownloadUrl under command 2.
	 */
	private void downloadPackage() {
		File apkFile = new File(downloader.getDownloadPath(), apkFileName);
		if (apkFile.exists()) {
			apkFile.delete();
		}

		if (downloader == null) {
			downloader = new FileDownloader();
		}

		listener.setCommand(2);
		String dUrl = buildDownloadUrl();

		Log.i("UpdateTcnControl", "ys--downloadPackage dUrl: " + dUrl);
		downloader.download(dUrl, listener);
	}

	/**
	 * Replaces the file segment of the descriptor url with apkFileName. Example:
	 * "srv/files/old.apk" with description "app-2.0" gives "srv/files/app-2.0.apk", and
	 * "srv/files" gives the same. An empty url is returned unchanged.
	 */
	private String buildDownloadUrl() {
		String fullUrl = info.getUrl();
		if (TextUtils.isEmpty(fullUrl))
			return fullUrl;

		if (fullUrl.toLowerCase().endsWith(".apk")) {
			int pos = fullUrl.lastIndexOf("/");
			fullUrl = fullUrl.substring(0, pos);
		}

		if (!fullUrl.endsWith("/")) {
			fullUrl = fullUrl + "/" + apkFileName;
		} else {
			fullUrl = fullUrl + apkFileName;
		}

		return fullUrl;
	}

	private class TcnUpdateDownloadListener implements FileDownloadListener {
		private int command = -1;

		public void setCommand(int iCmd) {
			command = iCmd;
		}

		@Override
		public void onProgress(int percent) {
		}

		@Override
		public void onResult(String localPath) {
			Log.i("UpdateTcnControl", "ys-- UpdateDownloadListener onFinish localPath: " + localPath + " m_iCmd: "
					+ command);
			try {
				if (1 == command) {
					info = parseUpdateInfo(localPath);
					newVersionCode = info.getVersion();
					newVersionName = info.getDescription();

					// Built before the version check, so a null description gives "null.apk".
					apkFileName = newVersionName + ".apk";

					Log.i("UpdateTcnControl", "ys-- UpdateDownloadListener onFinish newVersionName: " + newVersionName
							+ " m_iCmd: " + command + " curVersionName: " + curVersionName + " newVersionCode: "
							+ newVersionCode + " curVersionCode: " + curVersionCode);

					// Counts as current when the new name contains the current one or the code is
					// not higher. Example: current "1.2" with code 7 and new "1.2.5" with code 8
					// still counts as current, because containment is checked rather than
					// equality.
					if ((curVersionName != null && newVersionName.contains(curVersionName))
							|| newVersionCode <= curVersionCode) { // 当前版本已是最新版本
					} else {
						// checkUpdate has already returned on an empty current name, so this
						// branch turns on the code being non-negative. The else path waits for the
						// 30-day interval and records the check time.
						if (curVersionCode >= 0 && curVersionName != null) {
							needUpdate = true;
							downloadPackage();
						} else {
							if (isCheckTimeExpired()) {
								needUpdate = true;
								AppPrefs.getInstance().setUpdateCheckTime(System.currentTimeMillis());
								downloadPackage();
							}
						}
					}
				} else if (2 == command) {
					String fullName = AppUtils.getStoragePath() + "/DownloadFile/" + apkFileName;
					// Installs from the fixed DownloadFile directory. The result message has arg1
					// 0 on success and -1 on failure, arg2 always -1, and obj the full string
					// given to checkUpdate.
					boolean bRet = ApkInstaller.install(0, context, fullName, null, null);
					Log.i("UpdateTcnControl", "ys-- UpdateDownloadListener onFinish apk: " + fullName + " bRet: " + bRet);
					if (bRet) {
						postMessage(false, MSG_INSTALL_RESULT, 0, -1, fullUrl);
					} else {
						postMessage(false, MSG_INSTALL_RESULT, -1, -1, fullUrl);
					}
				}
			} catch (Exception e) {
				// Exceptions from parsing, the comparison or the install are only logged, and no
				// message reaches the handler.
				Log.e("UpdateTcnControl", "ys-- UpdateDownloadListener Exception e: " + e);
			}
		}

		@Override
		public void onReady() {
			Log.i("UpdateTcnControl", "UpdateDownloadListener onStart");
		}

		@Override
		public void onError(String msgInfo) {
			Log.e("UpdateTcnControl", "ys-- UpdateDownloadListener erroInfo: " + msgInfo);
		}
	}

	public TcnUpdateManager() {
	}

	public synchronized static TcnUpdateManager getInstance() {
		if (instance == null) {
			instance = new TcnUpdateManager();
		}

		return instance;
	}

	/**
	 * Pull-parses only version, url, description and content. On failure it returns the partly
	 * filled object.
	 */
	private TcnUpdateInfo parseUpdateInfo(String xmlFileName) {
		TcnUpdateInfo infoObj = new TcnUpdateInfo();
		String tag;

		try (FileReader reader = new FileReader(new File(xmlFileName))) {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(reader);
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG) {
					if ("version".equals(parser.getName())) {
						tag = parser.nextText();
						if (isNumeric(tag)) {
							infoObj.setVersion(Integer.valueOf(tag));
						} else {
							infoObj.setVersion(-1);
						}
					} else if ("url".equals(parser.getName())) {
						tag = parser.nextText();
						infoObj.setUrl(tag);
					} else if ("description".equals(parser.getName())) {
						tag = parser.nextText();
						infoObj.setDescription(tag);
					} else if ("content".equals(parser.getName())) {
						tag = parser.nextText();
						infoObj.setContent(tag);
					}
				}
				event = parser.next();
			}
		} catch (FileNotFoundException e) {
			Log.e("UpdateTcnControl", "ys-- getUpdataInfo FileNotFoundException e: " + e);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			Log.e("UpdateTcnControl", "ys-- getUpdataInfo XmlPullParserException e: " + e);
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("UpdateTcnControl", "ys-- getUpdataInfo IOException e: " + e);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("UpdateTcnControl", "ys-- getUpdataInfo Exception e: " + e);
		}

		return infoObj;
	}

	/**
	 * Scans all installed packages for an exact package-name match. If none matches, the version
	 * fields keep what an earlier call left (null and 0 on the first call), and info is rebuilt
	 * from them either way.
	 */
	private void initCurVersion(String apkPackgeName) {
		Log.i("UpdateTcnControl", "ys--initCurVersion apkPackgeName: " + apkPackgeName);
		if (context == null)
			return;

		if (TextUtils.isEmpty(apkPackgeName))
			return;

		final PackageManager pm = context.getPackageManager();
		List<PackageInfo> packages = pm.getInstalledPackages(0);
		for (PackageInfo pInfo : packages) {
			Log.i("UpdateTcnControl", "ys--initCurVersion pInfo.packageName: " + pInfo.packageName + " versionCode: "
					+ pInfo.versionCode + " versionName: " + pInfo.versionName);
			if (apkPackgeName.equals(pInfo.packageName)) {
				curVersionName = pInfo.versionName;
				curVersionCode = pInfo.versionCode;
				break;
			}
		}

		info = new TcnUpdateInfo();
		info.setDescription(curVersionName);
		info.setVersion(curVersionCode);

		Log.i("UpdateTcnControl", "ys--initCurVersion curVersionName: " + curVersionName + " curVersionCode: "
				+ curVersionCode);
	}

	private boolean isCheckTimeExpired() {
		long checkTime = AppPrefs.getInstance().getUpdateCheckTime();
		long diff = System.currentTimeMillis() - checkTime;
		// True when strictly more than 30 days lie between now and the stored time, in either
		// direction.
		return Math.abs(diff) > 30L * 24 * 60 * 60 * 1000; // 超过三十天检测一次
	}

	private boolean isNumeric(String str) {
		if ((str == null) || (str.length() < 1)) {
			return false;
		}

		String regEx = "^[0-9]*$";
		Pattern pattern = Pattern.compile(regEx);
		Matcher matcher = pattern.matcher(str);
		return matcher.matches();
	}

	/**
	 * Example: "srv/apps/com.example.app" gives package "com.example.app" and descriptor URL
	 * "srv/apps". An argument ending in "/" is ignored. Returns without downloading when the
	 * package's version name cannot be found.
	 */
	public void checkUpdate(String strFullPackageName) {
		Log.i("UpdateTcnControl", "ys--checkUpdate urlAndPackgeName: " + strFullPackageName);
		int pos = strFullPackageName.lastIndexOf("/");
		if ((pos + 1) >= strFullPackageName.length())
			return;

		fullUrl = strFullPackageName;

		String apkPackgeName = strFullPackageName.substring(pos + 1);
		apkUrl = strFullPackageName.substring(0, pos);

		Log.i("UpdateTcnControl", "ys--checkUpdate apkPackgeName: " + apkPackgeName + " m_strApkUrl: " + apkUrl);

		initCurVersion(apkPackgeName);

		if (TextUtils.isEmpty(curVersionName)) {
			Log.i("UpdateTcnControl", "ys--checkUpdate curVersionName null");
			return;
		}

		if (downloader == null) {
			downloader = new FileDownloader();
		}

		listener.setCommand(1);
		downloader.download(apkUrl, listener);
	}

	/**
	 * Stores the context used for package lookups and the install, and the handler that receives
	 * MSG_INSTALL_RESULT.
	 */
	public void attach(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}
}
