/*
 * Checks a remote XML descriptor for a newer build of the running app and installs it, using two
 * downloads. checkUpdate fetches the descriptor with the shared listener set to command 1.
 * onResult parses it, acts on its ul entries through ServiceController and compares versions; when
 * the version is newer it downloads the apk with command 2, and that result triggers the install
 * and a service restart. The current version is read once in the constructor, so each instance
 * compares against the version present when it was created. Exceptions in the callback are logged
 * and end the cycle.
 */
package app.update.info;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Xml;

import com.ys.service.YsService;

import app.callback.FileDownloadListener;
import app.loader.FileDownloader;
import controller.AppPrefs;
import controller.AppUtils;
import controller.ServiceController;

import util.apk.ApkInstaller;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UpdateManager
{

    private Context context;

    /**
     * Version name and code of this app's own package; if the lookup fails they stay null and 0.
     */
    private String curVersionName;
    private int curVersionCode;
    private UpdateInfo info;

    /**
     * Filled from the parsed descriptor; its description element serves as the new version name.
     */
    private String newVersionName;
    private int newVersionCode;
    private Boolean needUpdate;

    private String apkFileName = null;
    private String downloadUrl = null;
    private FileDownloader downloader = null;

    /**
     * Set from the descriptor's forbidBusyUpdate and isNeedJson elements; here they are only read
     * by the getters and the log.
     */
    private boolean forbidBusyUpdate = false;
    /**
     * Becomes true on the first result of either download and is never reset.
     */
    private boolean downloadFinished = false;
    private boolean needJson = false;

    /**
     * One listener serves both downloads. Its command, set just before each download call, tells
     * onResult which stage has finished.
     */
    private UpdateDownloadListener listener = new UpdateDownloadListener();

    /**
     * Called only after a newer version is found. Deletes any earlier copy named apkFileName, then
     * fetches the URL from the parsed descriptor.
     */
    private void downloadApk()
    {
        File apkFile = new File(downloader.getDownloadPath(), apkFileName);
        if (apkFile.exists())
        {
            apkFile.delete();
        }

        if (downloader == null)
        {
            downloader = new FileDownloader();
        }

        // Command 2 marks the coming result as the apk, so onResult installs it instead of parsing
        // it.
        listener.setCommand(2);
        downloader.download(info.getUrl(), listener);
    }

    private class UpdateDownloadListener implements FileDownloadListener
    {
        /**
         * Stays -1 until set; a result under any value other than 1 or 2 is only logged.
         */
        private int command = -1;

        public void setCommand(int iCmd)
        {
            command = iCmd;
        }

        @Override
        public void onProgress(int percent)
        {
        }

        @Override
        public void onResult(String localPath)
        {
            Log.i("UpdateManager", "ys-- UpdateDownloadListener onFinish localPath: " + localPath + " m_iCmd: "+command);
            try{
                downloadFinished = true;

                if( 1 == command ){
                    // Replaces the info built in loadCurVersion, so downloadApk later reads the
                    // descriptor's url.
                    info = parseUpdateInfo(localPath);
                    newVersionCode = info.getVersion();
                    newVersionName = info.getDescription();

                    String strUlId = info.getUlId();
                    Log.i("UpdateManager", "ys-- ulId: "+strUlId);
                    // An ulId of 12 or more characters is saved as the lock flag, and a running
                    // service is then resumed; shorter values are ignored.
                    if(!TextUtils.isEmpty(strUlId)){
                        if(strUlId.length() >= 12)
                        {
                            ServiceController.getInstance().saveLockFlag(strUlId);

                            boolean isFlagUlk = ServiceController.getInstance().isServiceRunning();
                            Log.i("UpdateManager","ys-- isFlagUlk: "+isFlagUlk);
                            if(isFlagUlk == true)
                            {
                                ServiceController.getInstance().resumeService();
                                
                            }
                            
                        } 
                    }

                    String UnlCustomer_type = info.getUlCustomerType();
                    Log.i("UpdateManager","ys-- UnlCustomer_type: "+UnlCustomer_type+" m_bForbidNetWorkBusyUpdate: "+forbidBusyUpdate);
                    
                    // The customer type must have at least 3 characters and equal the stored one.
                    // The service is then resumed only if it is not running.
                    if(!TextUtils.isEmpty(UnlCustomer_type)){
                        if(UnlCustomer_type.length() >= 3){
                           if( UnlCustomer_type.equals(AppPrefs.getInstance().getCustomerType()))
                           {
                                if(ServiceController.getInstance().isServiceRunning() == false)
                                {
                                    ServiceController.getInstance().resumeService();
                                }
                           }
                        } 
                    }

                    String ulSns = info.getUlSn();
                    
                    if(!TextUtils.isEmpty(ulSns)){

                        // The ulsn text must be longer than 5 characters. Entries are split on
                        // "|", so "AB123|CD456" gives two serials; the first one equal to
                        // Build.SERIAL resumes the service and ends the loop.
                        if(ulSns.length() > 5)
                        {
                            String[] strSn = null;
                            
                            if (ulSns.contains("|")) {
                                strSn = ulSns.split("\\|");
                            } else {
                                strSn = new String[1];
                                strSn[0] = ulSns;
                            }
        
                            for(String sn : strSn){
                                    
                                Log.i("UpdateManager", "ys-- ulSn: "+sn);
        
                                if(!TextUtils.isEmpty(sn)){
                                    if(sn.equals(Build.SERIAL))
                                    {
                                        ServiceController.getInstance().resumeService();
                                        break;
                                    }
                                } 
                            }         
                        }
                    }

                    // There is no update when the new name equals the current one or the new code
                    // is not higher. Example: with current code 5, a descriptor with code 6 and
                    // another description downloads; a code of 5, or a missing version (0), does
                    // not.
                    if (TextUtils.equals(newVersionName, curVersionName) || newVersionCode<=curVersionCode) {  //当前版本已是最新版本
                    } else {
                        if( !TextUtils.isEmpty(curVersionName) && curVersionCode>=0 ){
                            needUpdate = true;
                            // This stored time is what isCheckTimeExpired measures against when
                            // the current version is unknown.
                            AppPrefs.getInstance().setServiceUpdateCheckTime(System.currentTimeMillis());
                            downloadApk();
                        } else {
                            //curVersionName 为空时表示未获取到当前版本，按检查间隔更新
                            if(isCheckTimeExpired())
                            {    
                                needUpdate = true;                                    
                                AppPrefs.getInstance().setServiceUpdateCheckTime(System.currentTimeMillis());
                                downloadApk();
                            }
                        }
                    }
                }else if( 2 == command ){
                    Log.i("UpdateManager", "ys-- UpdateDownloadListener onFinish installSlientSu newVersionName: " + newVersionName);

                    // The two arrays pair by index, each name with its value, before
                    // ServiceController receives them with code 2.
                    String[] strNames = new String[]{"PackageName","ServiceName","ActivityName","ActionStart"};
                    String[] strValue = new String[]{"com.ys.service","com.ys.service.YsService","","1"};
                    ServiceController.getInstance().onPermissionsResult(2,strNames,strValue);

                    // Uses a fixed file name under the DownloadFile directory, not localPath or
                    // apkFileName.
                    String strFullName = AppUtils.getStoragePath() + "/DownloadFile/" + "YsService.apk";
                    ApkInstaller.install(0, context, strFullName,null,null);

                    //重新启动YS服务
                    if(context != null){
                        
                        Intent intent = new Intent(context, YsService.class);
                        // Android 8.0 (API 26) and later limits starting services from the
                        // background, so startForegroundService is used there.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            context.startForegroundService(intent);
                        } else {
                            context.startService(intent);
                        }                                
                    }
                }
            } catch (Exception e)
            {
                // Any exception from parsing, ServiceController or the installer ends up here and
                // is only logged; no retry follows.
                Log.e("UpdateManager", "ys-- UpdateDownloadListener Exception e: " + e);
            }
        }

        @Override
        public void onReady(){
            Log.i("UpdateManager", "UpdateDownloadListener onStart");
        }


        @Override
        public void onError(String msgInfo){
            // Download failures are only logged; the pending stage is dropped.
            Log.e("UpdateManager", "ys-- UpdateDownloadListener erroInfo: "+msgInfo);
        }
        
    }

    /**
     * apkName names the file deleted before the apk download, and url is the descriptor address.
     * The current version is read at once, so the context must be non-null.
     */
    public UpdateManager(Context context, String apkName, String url)
    {
        this.context = context;
        apkFileName = apkName;
        downloadUrl = url;

        loadCurVersion();
    }

    /**
     * If the lookup fails, curVersionName stays null, curVersionCode stays 0 and info stays null
     * until the descriptor parse replaces it.
     */
    private void loadCurVersion()
    {
        try
        {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            curVersionName = packageInfo.versionName;
            curVersionCode = packageInfo.versionCode;

            info = new UpdateInfo();
            info.setDescription(curVersionName);
            info.setVersion(curVersionCode);

            Log.i("UpdateManager", "ys--getCurVersion curVersionName "+curVersionName+" curVersionCode "+curVersionCode);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * When the unlock server is in use, a request goes out only if the yyyyMM number is divisible
     * by 4 and the yyyyMMdd number by 30, and both strings must be all digits. Otherwise it
     * returns without downloading. When allowed, it downloads the descriptor under command 1.
     */
    public void checkUpdate()
    {
        if(AppPrefs.getInstance().isUseUnlockServer()){//是否使用解锁功能的更新服务器
            boolean canRequest = false;
            String strCurDate = AppUtils.formatCurrentTime("yyyyMM");
            if(AppUtils.isNumeric(strCurDate) && (Integer.parseInt(strCurDate))%4 == 0)
            {
                String strCurDayMonth = AppUtils.formatCurrentTime("yyyyMMdd");// yyyyMMdd
                if(AppUtils.isNumeric(strCurDayMonth) && Integer.parseInt(strCurDayMonth)%30 == 0)
                {
                    canRequest = true;
                }
            }
            if(!canRequest)
            {
                Log.i("UpdateManager", "ys--checkUpdate canRequest "+canRequest);
                return;
            }
        }
        
        Log.i("UpdateManager", "ys--checkUpdate");
        if (downloader == null)
        {
            downloader = new FileDownloader();
        }
        // Set to -1 until the descriptor result supplies the new code.
        newVersionCode = -1;

        listener.setCommand(1);
        downloader.download(downloadUrl, listener);
    }

    /**
     * True when at least one day lies between now and the stored check time. Because of Math.abs,
     * a stored time in the future, such as after the clock moved back, also counts.
     */
    private boolean isCheckTimeExpired(){
        long checkTime = AppPrefs.getInstance().getServiceUpdateCheckTime();
        long diff = System.currentTimeMillis() - checkTime;
        return Math.abs(diff) >= DateUtils.DAY_IN_MILLIS;
    }

    /**
     * Reads the descriptor with a pull parser and takes the text of each known element, passing
     * over unknown ones. A missing file returns an empty object. On any other exception it returns
     * whatever was read before the failure.
     */
    private UpdateInfo parseUpdateInfo(String xmlFileName)
    {
        String tag;
        UpdateInfo infoObj = new UpdateInfo();

        try (FileReader reader = new FileReader(new File(xmlFileName)))
        {
            XmlPullParser parser = Xml.newPullParser();

            parser.setInput(reader);
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT)
            {
                if (event == XmlPullParser.START_TAG)
                {
                    Log.i("UpdateManager", "ys-- XmlPullParser getName: " + parser.getName());
                    if ("version".equals(parser.getName()))
                    {
                        // nextText moves the parser to the element's end tag, so the next() at the
                        // bottom of the loop continues after it.
                        tag = parser.nextText();
                        // Text that is not all digits gives -1. A digit string too large for int
                        // makes Integer.valueOf throw, which the final catch logs.
                        if (isNumeric(tag))
                        {
                            infoObj.setVersion(Integer.valueOf(tag));
                        }
                        else
                        {
                            infoObj.setVersion(-1);
                        }
                    }
                    else if ("url".equals(parser.getName()))
                    {
                        tag = parser.nextText();
                        infoObj.setUrl(tag);
                    }
                    else if ("description".equals(parser.getName()))
                    {
                        tag = parser.nextText();
                        infoObj.setDescription(tag);
                    }
                    else if ("content".equals(parser.getName()))
                    {
                        tag = parser.nextText();
                        infoObj.setContent(tag);
                    }else if ("ulid".equals(parser.getName())) {
                        tag = parser.nextText();
                        infoObj.setUlId(tag);
                    }else if ("ulsn".equals(parser.getName())) {
                       tag = parser.nextText();
                       infoObj.setUlSn(tag);                        
                    }else if("ulcustomertype".equals(parser.getName()))
                    {
                        tag = parser.nextText();
                        infoObj.setUlCustomerType(tag);
                    } 
                    else if ("forbidBusyUpdate".equals(parser.getName()))
                    {
                        tag = parser.nextText();
                        // Writes this instance's field directly rather than infoObj. Only the
                        // exact text "true" sets it; anything else, including "TRUE", clears it.
                        if("true".equals(tag))
                        {
                            forbidBusyUpdate = true;
                        } else {
                            forbidBusyUpdate = false;
                        }
                    }else if ("isNeedJson".equals(parser.getName()))
                    {
                        tag = parser.nextText();
                        if("true".equals(tag))
                        {
                            needJson = true;
                        } else {
                            needJson = false;
                        }
                    }
                }
                event = parser.next();
            }
        }
        catch (FileNotFoundException e)
        {
            Log.e("UpdateManager", "ys-- getUpdataInfo FileNotFoundException e: " + e);
        }
        catch (XmlPullParserException e)
        {
            e.printStackTrace();
            Log.e("UpdateManager", "ys-- getUpdataInfo XmlPullParserException e: " + e);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            Log.e("UpdateManager", "ys-- getUpdataInfo IOException e: " + e);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e("UpdateManager", "ys-- getUpdataInfo Exception e: " + e);
        }
        return infoObj;
    }

    /**
     * True only for a non-empty string of the digits 0-9; signs, spaces and decimal points fail.
     */
    private boolean isNumeric(String str)
    {
        if ((str == null) || (str.length() < 1))
        {
            return false;
        }

        String regEx = "^[0-9]*$";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(str);
        return matcher.matches();
    }

    public boolean isForbidBusyUpdate()
    {
        return forbidBusyUpdate;
    }

    public boolean isNeedJson()
    {
        return needJson;
    }

    public boolean isDownloadFinished()
    {
        return downloadFinished;
    }

    /**
     * Changes the descriptor address used by the next checkUpdate call.
     */
    public void setDownloadUrl(String url)
    {
        downloadUrl = url;
    }
}
