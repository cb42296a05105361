/*
 * Updates three installed packages by comparing their installed versions with those in an XML
 * manifest fetched from a fixed URL. init stores the Context and URL and reads the installed
 * versions. checkUpdate reads them again and downloads the manifest under command 1. One shared
 * listener handles every finished download and branches on the command last set. After the
 * manifest it starts the first package that needs updating. After each APK install it chains to
 * the next package, always in the order master, service, Smile. The version fields, APK names and
 * updateInfo are state shared between these steps.
 */
package app.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import app.callback.FileDownloadListener;
import app.loader.FileDownloader;
import controller.AppUtils;
import util.apk.ApkInstaller;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UpdateController {
	private static UpdateController instance = null;

	/**
	 * The cur* fields come from installed packages in initCurVersion, and the new* fields from the
	 * parsed manifest. For a package that was not found, the name stays null and the code stays 0.
	 */
	private String curVersionNameIoTMaster;
	private String curVersionNameIoTService;
	private String curVersionNameSmile;
	private String newVersionNameIoTMaster;
	private String newVersionNameIoTService;
	private String newVersionNameSmile;
	private int curVersionCodeIoTMaster;
	private int curVersionCodeIoTService;
	private int curVersionCodeSmile;
	private int newVersionCodeIoTMaster;
	private int newVersionCodeIoTService;
	private int newVersionCodeSmile;

	private String iotMasterApkName = null;	//用于下载Master文件保存名称
	private String iotServiceApkName = null;	//用于下载Service文件保存名称
	private String smileApkName = null;	//用于下载Smile文件保存名称

	private String updateUrl = null;
	/**
	 * Holds a snapshot of the installed versions until the manifest is parsed, after which it
	 * holds the manifest. downloadPackage reads its url as the base for APK downloads.
	 */
	private UpdateInfo updateInfo;
	private FileDownloader downloader = null;

	/**
	 * This one listener is reused for every download. Its cmdType is set just before each download
	 * starts, so each result is read according to the most recently started download.
	 */
	private UpdateDownloadListener listener = new UpdateDownloadListener();
	private Context context;

	private class UpdateDownloadListener implements FileDownloadListener {
		/**
		 * Holds 1 for the manifest, 2 for master, 3 for service and 4 for Smile. At -1 or any
		 * other value, onResult does nothing.
		 */
		private int cmdType = -1;

		public UpdateDownloadListener() {

		}

		public void setCmdType(int iCmd)
		{
			cmdType = iCmd;
		}

		@Override
		public void onReady() {
			Log.i("UpdateAliControl", "UpdateDownloadListener onStart");
		}

		@Override
		public void onProgress(int progress) {}

		@Override
		public void onResult(String localPath) {
			Log.i("UpdateAliControl", "ys-- UpdateDownloadListener onFinish localPath: " + localPath + " m_iCmd: " + cmdType);
			try {
				if(1 == cmdType) { // 下载服务器升级文件完成
					updateInfo = parseUpdateInfo(localPath);
					//软件版本
					newVersionCodeSmile = updateInfo.getVersionSmile();
					newVersionNameSmile = updateInfo.getSmileName();
					//IoT版本
					newVersionCodeIoTMaster = updateInfo.getVersionMaster();
					newVersionNameIoTMaster = updateInfo.getMasterName();
					newVersionCodeIoTService = updateInfo.getVersionService();
					newVersionNameIoTService = updateInfo.getServiceName();

					// A missing manifest name turns into "null.apk" here. The emptiness check
					// below keeps such a package from being downloaded.
					iotMasterApkName = newVersionNameIoTMaster + ".apk";
					iotServiceApkName = newVersionNameIoTService + ".apk";
					smileApkName = newVersionNameSmile + ".apk";
					Log.i("UpdateAliControl", "ys-- UpdateDownloadListener onFinish newVersionNameSmile: " + newVersionNameSmile + " m_iCmd: "+ cmdType + " curVersionNameSmile: " + curVersionNameSmile +
							" newVersionCodeSmile: " + newVersionCodeSmile + " curVersionCodeSmile: " + curVersionCodeSmile);
					Log.i("UpdateAliControl", "ys-- UpdateDownloadListener onFinish newVersionCodeIoTMaster: " + newVersionCodeIoTMaster + " newVersionNameIoTMaster: "+
							newVersionNameIoTMaster + " curVersionNameIoTMaster: " + curVersionNameIoTMaster + " curVersionCodeIoTMaster: " + curVersionCodeIoTMaster);
					Log.i("UpdateAliControl", "ys-- UpdateDownloadListener onFinish newVersionCodeIoTService: " + newVersionCodeIoTService + " newVersionNameIoTService: "+
							newVersionNameIoTService + " curVersionNameIoTService: " + curVersionNameIoTService + " curVersionCodeIoTService: " + curVersionCodeIoTService);

					// A package qualifies when its new name is non-empty, the installed name is
					// absent or not contained in the new name, and the new code is larger.
					// Example: installed "1.2" with code 12 and manifest "smile-1.3" with code 13
					// qualifies. A manifest name "smile-1.2.1" contains "1.2", so it is skipped
					// even with a higher code.
					if(!TextUtils.isEmpty(newVersionNameIoTMaster) && (null == curVersionNameIoTMaster || !newVersionNameIoTMaster.contains(curVersionNameIoTMaster)) &&
							newVersionCodeIoTMaster > curVersionCodeIoTMaster) {//下载Master apk升级包
						downloadPackage(2, iotMasterApkName);
					} else if(!TextUtils.isEmpty(newVersionNameIoTService) && (null == curVersionNameIoTService || !newVersionNameIoTService.contains(curVersionNameIoTService)) &&
								newVersionCodeIoTService > curVersionCodeIoTService) { //下载Service apk升级包
						downloadPackage(3, iotServiceApkName);
					} else if(!TextUtils.isEmpty(newVersionNameSmile) && (null == curVersionNameSmile || !newVersionNameSmile.contains(curVersionNameSmile)) &&
								newVersionCodeSmile > curVersionCodeSmile) { //下载Smile apk升级包
						downloadPackage(4, smileApkName);
					}
				} else if(2 == cmdType) {// 下载Master升级文件完成并安装
					Log.i("UpdateAliControl", "ys-- UpdateDownloadListener onFinish installSlientSu m_strApkNameIoTMaster: " + iotMasterApkName);
					// Installation is started before the next package is chosen, which keeps the
					// master, service, Smile order. The cur* fields still hold the versions read
					// before this install.
					String mfilePath = AppUtils.getStoragePath()+"/DownloadFile/" + iotMasterApkName;
					ApkInstaller.install(0, context, mfilePath, null, null);

					if(!TextUtils.isEmpty(newVersionNameIoTService) && (null == curVersionNameIoTService || !newVersionNameIoTService.contains(curVersionNameIoTService)) &&
							newVersionCodeIoTService > curVersionCodeIoTService) { //下载Service apk升级包
						downloadPackage(3, iotServiceApkName);
					} else if(!TextUtils.isEmpty(newVersionNameSmile) && (null == curVersionNameSmile || !newVersionNameSmile.contains(curVersionNameSmile)) &&
							newVersionCodeSmile > curVersionCodeSmile) { //下载Smile apk升级包
						downloadPackage(4, smileApkName);
					}
				} else if(3 == cmdType) {// 下载Service升级文件完成并安装
					Log.i("UpdateAliControl", "ys-- UpdateDownloadListener onFinish installSlientSu m_strApkNameIoTService: " + iotServiceApkName);
					String sfilePath = AppUtils.getStoragePath()+"/DownloadFile/" + iotServiceApkName;
					ApkInstaller.install(0, context, sfilePath, null, null);

					if(!TextUtils.isEmpty(newVersionNameSmile) && (null == curVersionNameSmile || !newVersionNameSmile.contains(curVersionNameSmile)) &&
							newVersionCodeSmile > curVersionCodeSmile) { //下载Smile apk升级包
						downloadPackage(4, smileApkName);
					}
				} else if(4 == cmdType) {// 下载Smile升级文件完成并安装
					Log.i("UpdateAliControl", "ys-- UpdateDownloadListener onFinish installSlientSu m_strApkNameSmile: " + smileApkName);
					String filePath = AppUtils.getStoragePath()+"/DownloadFile/" + smileApkName;
					ApkInstaller.install(0, context, filePath, null, null);
				}
			} catch (Exception e) {
				Log.e("UpdateAliControl", "ys-- UpdateDownloadListener Exception e: " + e);
			}
		}

		@Override
		public void onError(String erroInfo) {
			Log.e("UpdateAliControl", "ys-- UpdateDownloadListener erroInfo: " + erroInfo);
		}
	}

	public static synchronized UpdateController getInstance()
	{
		if(null == instance) {
			instance = new UpdateController();
		}
		return instance;
	}

	/**
	 * Reads the downloaded file as XML and matches tags by name anywhere in the document; a tag
	 * that repeats overwrites the earlier value. Version text that is not all digits is stored as
	 * -1, so the greater-than test against the installed code fails. On any error, the partly
	 * filled object is returned with unset fields at null or 0.
	 */
	private UpdateInfo parseUpdateInfo(String info) {
		UpdateInfo updateInfo = new UpdateInfo();

		try (FileReader fr = new FileReader(new File(info))) {
			XmlPullParser xmlParser = Xml.newPullParser();
			xmlParser.setInput(fr);

			int event = xmlParser.getEventType();
			while(event != XmlPullParser.END_DOCUMENT) {
				switch(event) {
					case XmlPullParser.START_TAG:
						String text = null;
						if("url".equals(xmlParser.getName())) {
							updateInfo.setUrl(xmlParser.nextText());
						} else if("versionSmile".equals(xmlParser.getName())) {
							text = xmlParser.nextText();
							if(isNumeric(text)) {
								// A digit string too long for an int throws NumberFormatException.
								// The final catch handles it, and parsing stops at that tag.
								updateInfo.setVersionSmile(Integer.valueOf(text));
							} else {
								updateInfo.setVersionSmile(-1);
							}
						} else if("Smile".equals(xmlParser.getName())) {
							updateInfo.setSmileName(xmlParser.nextText());
						} else if("versionIoTMaster".equals(xmlParser.getName())) {
							text = xmlParser.nextText();
							if(isNumeric(text)) {
								updateInfo.setVersionMaster(Integer.valueOf(text));
							} else {
								updateInfo.setVersionMaster(-1);
							}
						} else if("IoTMaster".equals(xmlParser.getName())) {
							updateInfo.setMasterName(xmlParser.nextText());
						} else if("versionIoTService".equals(xmlParser.getName())) {
							text = xmlParser.nextText();
							if(isNumeric(text)) {
								updateInfo.setVersionService(Integer.valueOf(text));
							} else {
								updateInfo.setVersionService(-1);
							}
						} else if("IoTService".equals(xmlParser.getName())) {
							updateInfo.setServiceName(xmlParser.nextText());
						}
						break;
				}
				event = xmlParser.next();
			}

		} catch(FileNotFoundException e) {
			Log.e("UpdateAliControl", "ys-- getUpdataInfo FileNotFoundException e: " + e);
		} catch(XmlPullParserException e) {
			e.printStackTrace();
			Log.e("UpdateAliControl", "ys-- getUpdataInfo XmlPullParserException e: " + e);
		} catch(IOException e) {
			e.printStackTrace();
			Log.e("UpdateAliControl", "ys-- getUpdataInfo IOException e: " + e);
		} catch(Exception e) {
			e.printStackTrace();
			Log.e("UpdateAliControl", "ys-- getUpdataInfo Exception e: " + e);
		}

		return updateInfo;
	}

	/**
	 * Scans every installed package and records the name and code of the three fixed package
	 * names. It then resets updateInfo to a snapshot of those installed versions. Without a
	 * Context it returns and leaves all fields as they were.
	 */
	private void initCurVersion(){
		if(null == context) {
			return;
		}

		PackageManager manager = context.getPackageManager();
		List<PackageInfo> pkgInfos = manager.getInstalledPackages(0);
		for(PackageInfo pInfo : pkgInfos) {
			if("com.alipay.zoloz.smile".equals(pInfo.packageName)) {
				curVersionNameSmile = pInfo.versionName;
				curVersionCodeSmile = pInfo.versionCode;
			}
			if("com.alipay.iot.master".equals(pInfo.packageName)) {
				curVersionNameIoTMaster = pInfo.versionName;
				curVersionCodeIoTMaster = pInfo.versionCode;
			}
			if("com.alipay.iot.service".equals(pInfo.packageName)) {
				curVersionNameIoTService = pInfo.versionName;
				curVersionCodeIoTService = pInfo.versionCode;
			}
			Log.i("UpdateAliControl", "ys--initCurVersion pInfo.packageName: " + pInfo.packageName + " versionCode: " + pInfo.versionCode + " versionName: " + pInfo.versionName);
		}

		updateInfo = new UpdateInfo();
		updateInfo.setSmileName(curVersionNameSmile);
		updateInfo.setVersionSmile(curVersionCodeSmile);
		updateInfo.setMasterName(curVersionNameIoTMaster);
		updateInfo.setVersionMaster(curVersionCodeIoTMaster);
		updateInfo.setServiceName(curVersionNameIoTService);
		updateInfo.setVersionService(curVersionCodeIoTService);

		Log.i("UpdateAliControl", "ys--initCurVersion curVersionNameSmile: " + curVersionNameSmile + " curVersionCodeSmile: " + curVersionCodeSmile +
				" curVersionNameIoTMaster: " + curVersionNameIoTMaster + " curVersionCodeIoTMaster: " + curVersionCodeIoTMaster +
				" curVersionNameIoTService: " + curVersionNameIoTService + " curVersionCodeIoTService: " + curVersionCodeIoTService);
	}

	/**
	 * Null or empty gives false, and only ASCII digits match. So "12" is true, while "1.2" and
	 * "-1" are false.
	 */
	private boolean isNumeric(String str) {
		if(null == str || str.length() < 1) {
			return false;
		}
		Pattern pattern = Pattern.compile("^[0-9]*$");
		return pattern.matcher(str).matches();
	}

	/**
	 * Stops when the Smile package was not found, so with it missing no check runs at all. Without
	 * an earlier init the Context is null, initCurVersion returns at once, and only versions
	 * cached from a previous run can pass this test.
	 */
	public void checkUpdate() {
		Log.i("UpdateAliControl", "ys--checkUpdate");

		initCurVersion(); //init current version
		if(TextUtils.isEmpty(curVersionNameSmile)) {
			return;
		}

		if(null == downloader) {
			downloader = new FileDownloader();
		}

		listener.setCmdType(1);
		downloader.download(updateUrl, listener);
	}

	private void downloadPackage(int iCmd, String strApkName) {
		Log.i("UpdateAliControl", "ys-- downloadPackage getDownloadPath: " + downloader.getDownloadPath() + " cmdType: " + iCmd + " apkName: "+ strApkName);
		File file = new File(downloader.getDownloadPath(), strApkName);
		if(file.exists()) {
			file.delete();
		}
		if(null == downloader) {
			downloader = new FileDownloader();
		}

		listener.setCmdType(iCmd);
		String downloadUrl = updateInfo.getUrl() + strApkName;
		downloader.download(downloadUrl, listener);
	}

	/**
	 * Must run before checkUpdate, which needs the Context to read installed versions and the
	 * manifest URL to download.
	 */
	public void init(Context c, Handler handler) {
		context = c;
		updateUrl = "http://updates.example:4103/Android/AliFaceSmlie/updateAli.xml";
		initCurVersion(); //init current version
	}
}
