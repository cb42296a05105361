package com.ys.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.update.UpdateController;
import app.update.control.UpdateControl;
import app.update.control.UpdateExecutor;
import app.update.info.UpdateManager;
import app.update.tcn.TcnUpdateManager;
import controller.AppPrefs;
import controller.AppUtils;
import controller.ServiceController;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The update server is served on this machine; the hosts-file setting points updates.example here.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final String HOST = "http://updates.example:4103";
    /**
     * The update descriptor for this app; UpdateManager is given this URL together with the apk
     * file name.
     */
    private static final String SELF_XML = HOST + "/Android/YsService/update.xml";

    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    /**
     * Concurrent collections, because the dispatcher runs on the server's threads while tests read
     * them.
     */
    private final Map<String, String> files = new ConcurrentHashMap<>();
    private final List<String> requested = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requested.add(request.getPath());
                String body = files.get(request.getPath());
                // Any path not placed in files gets a 404, so a download of an unlisted file
                // fails.
                return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(body);
            }
        });
        // A fixed port matching HOST; the next test can bind it only because tearDown shuts this
        // server down.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 4103);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        Host.newProcess();
    }

    /**
     * Builds the self-update descriptor from a version, a description, the apk URL and optional
     * extra elements; for example, version 55 gives the description YsServiceUlk_v1.0.55.
     */
    private void selfUpdate(int version, String extra) {
        files.put("/Android/YsService/update.xml", "<update><version>" + version + "</version><description>YsServiceUlk_v1.0."
                + version + "</description><url>" + HOST + "/Android/YsService/YsService.apk</url>" + extra + "</update>");
        files.put("/Android/YsService/YsService.apk", "apk");
    }

    private void install(String packageName, String versionName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        info.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void newerSelfUpdateIsInstalledAndTheServiceRestarted() throws Exception {
        // Version 55 counts as newer while 54 counts as the same, so the apk is downloaded into
        // DownloadFile, installed, and YsService is started again.
        selfUpdate(55, "");
        new UpdateManager(app, "YsService.apk", SELF_XML).checkUpdate();
        Host.await(() -> Host.startedService(app, YsService.class) != null);
        assertTrue(Host.logged("ApkInstaller", "DownloadFile/YsService.apk result: Success"));
        assertTrue(new File(AppUtils.getStoragePath() + "/DownloadFile/YsService.apk").exists());
    }

    @Test
    public void sameVersionIsNeitherDownloadedNorInstalled() throws Exception {
        selfUpdate(54, "");
        new UpdateManager(app, "YsService.apk", SELF_XML).checkUpdate();
        Host.await(() -> Host.logged("UpdateManager", "onFinish localPath"));
        Thread.sleep(300);
        // Only the descriptor is requested, so at the same version the apk is never fetched; the
        // pause lets a late download show up before counting.
        assertEquals(1, requested.size());
        assertNull(Host.startedService(app, YsService.class));
    }

    @Test
    public void updateServerUnlocksBySerialAndSavesTheLockId() throws Exception {
        AppPrefs.getInstance().setCheckTime(System.currentTimeMillis());
        ServiceController.getInstance().init(app);
        // The serial is set to one of the "|"-separated entries in ulsn; the matching device must
        // save ulid as its lock flag and end up running the service.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "YS0001SN");
        selfUpdate(54, "<ulid>ULID00000001</ulid><ulsn>OTHER0001|YS0001SN</ulsn>");
        new UpdateManager(app, "YsService.apk", SELF_XML).checkUpdate();
        Host.await(() -> ServiceController.getInstance().isServiceRunning());
        assertEquals("ULID00000001", AppPrefs.getInstance().getLockFlag());
    }

    @Test
    public void unlockServerIsAskedOnlyOnItsDays() {
        AppPrefs.getInstance().setUseUnlockServer(true);
        String month = new SimpleDateFormat("yyyyMM").format(new Date());
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // Recomputes the expected rule: a request is allowed only when yyyyMM is divisible by 4
        // and yyyyMMdd by 30; for example, on 20240130, 202401 % 4 is 1, so "canRequest false" is
        // logged.
        boolean requestDay = Integer.parseInt(month) % 4 == 0 && Integer.parseInt(day) % 30 == 0;
        new UpdateManager(app, "YsService.apk", SELF_XML).checkUpdate();
        assertEquals(!requestDay, Host.logged("UpdateManager", "ys--checkUpdate canRequest false"));
    }

    /**
     * Installs version code 1 and serves a version 2 descriptor whose url is a directory; the apk
     * sits there under the description's name plus .apk.
     */
    private Integer tcnUpdate(String apkBody) throws Exception {
        install("com.tcn.vending", "1.0.1", 1);
        files.put("/Android/Tcn/update.xml", "<update><version>2</version><description>vending_v2.0</description><url>"
                + HOST + "/Android/Tcn/</url></update>");
        files.put("/Android/Tcn/vending_v2.0.apk", apkBody);
        List<Integer> results = new CopyOnWriteArrayList<>();
        // The manager reports through the Handler with the result in msg.arg1: 0 after a
        // successful install and -1 after a failed one, as the two tests below expect.
        TcnUpdateManager.getInstance().attach(app, new Handler(Looper.getMainLooper(), msg -> results.add(msg.arg1)));
        // As in the service test, the package to update is appended after update.xml.
        TcnUpdateManager.getInstance().checkUpdate(HOST + "/Android/Tcn/update.xml/com.tcn.vending");
        Host.await(() -> !results.isEmpty());
        return results.get(0);
    }

    @Test
    public void tcnUpdateInstallsTheNewerApk() throws Exception {
        assertEquals(0, (int) tcnUpdate("apk"));
    }

    @Test
    public void tcnUpdateReportsAFailedInstall() throws Exception {
        // An empty apk body makes the install fail, which is reported as -1.
        assertEquals(-1, (int) tcnUpdate(""));
    }

    @Test
    public void aliAppsAreUpdatedMasterServiceThenSmile() throws Exception {
        install("com.alipay.zoloz.smile", "smile_1", 1);
        install("com.alipay.iot.master", "master_1", 1);
        install("com.alipay.iot.service", "service_1", 1);
        String dir = "/Android/AliFaceSmlie/";
        files.put(dir + "updateAli.xml", "<update><url>" + HOST + dir + "</url><versionIoTMaster>2</versionIoTMaster>"
                + "<IoTMaster>master_2</IoTMaster><versionIoTService>2</versionIoTService><IoTService>service_2</IoTService>"
                + "<versionSmile>2</versionSmile><Smile>smile_2</Smile></update>");
        for (String name : new String[]{"master_2", "service_2", "smile_2"}) {
            files.put(dir + name + ".apk", "apk");
        }
        UpdateController.getInstance().init(app, null);
        UpdateController.getInstance().checkUpdate();
        Host.await(() -> Host.logged("ApkInstaller", "smile_2.apk result: Success"));
        // The exact request order: the descriptor, then the IoT master, IoT service and smile
        // apks, each at version 2 against installed version 1.
        assertEquals(List.of(dir + "updateAli.xml", dir + "master_2.apk", dir + "service_2.apk", dir + "smile_2.apk"), requested);
    }

    @Test
    public void updateControlNeedsAnExecutorAndNetworkButForcesTheThirdTry() {
        // Before init there is no executor, so checkUpdate returns false.
        assertFalse(UpdateControl.getInstance().checkUpdate(1));
        int[] runs = {0};
        UpdateControl.getInstance().init(app, new UpdateExecutor(app, null) {
            @Override
            public void execute() {
                runs[0]++;
            }
        });
        assertTrue(UpdateControl.getInstance().checkUpdate(1));
        // With the active network removed, the second try is refused, but the third runs anyway;
        // the executor therefore ran twice, on tries 1 and 3.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(UpdateControl.getInstance().checkUpdate(2));
        assertTrue(UpdateControl.getInstance().checkUpdate(3));
        assertEquals(2, runs[0]);
    }
}
