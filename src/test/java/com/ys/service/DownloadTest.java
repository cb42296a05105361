/*
 * Exercises the download paths against a local MockWebServer under Robolectric: DownloadManager
 * tasks reporting through a DownloadListener, FileDownloader saving under the storage path,
 * HttpClient range requests and the Retrofit DownloadApi. Each test queues canned responses before
 * starting a request. Where the download finishes on another thread, the test polls with
 * Host.await until the recorded events show completion. Teardown shuts the server and drops the
 * singletons, so every test starts from a fresh process state.
 */
package com.ys.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.callback.FileDownloadListener;
import app.download.DownloadListener;
import app.download.DownloadManager;
import app.loader.FileDownloader;
import app.net.HttpClient;
import app.network.DownloadApi;
import controller.AppUtils;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import retrofit2.Retrofit;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * JUnit makes a new instance for each test, so responses queued on this server don't carry
     * over to the next test.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * CopyOnWriteArrayList because the listener is called from download threads while the test
     * thread reads the list inside Host.await.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        // Host.newProcess clears DownloadManager's instance among others, so tasks added in one
        // test are gone in the next.
        Host.newProcess();
    }

    /**
     * Records each callback as a string so both order and values can be asserted; speed reports
     * are ignored.
     */
    private final DownloadListener listener = new DownloadListener() {
        public void onStart(File file) {
            events.add("start");
        }

        public void onProgress(File file, int progress, int max) {
            // A 10-byte body is expected to end with the event "progress 10/10".
            events.add("progress " + progress + "/" + max);
        }

        public void onFinish(File file) {
            events.add("finish " + file.getName());
        }

        public void onSpeed(float speed, File file) {
        }
    };

    @Test
    public void managerWritesTheFileAndReports() throws Exception {
        // The body is ten bytes, so the last progress event is 10/10 and the saved file holds
        // exactly these bytes.
        server.enqueue(new MockResponse().setBody("0123456789"));
        String url = server.url("/files/app.apk").toString();
        // Only the directory is given; the file name app.apk comes from the URL's last segment, as
        // the finish event and the read path below expect.
        File dir = new File(AppUtils.getStoragePath(), "dl");
        // startTasks is given the same URL that was passed to addTask.
        DownloadManager.getInstance().addTask(0, 0, null, null, url, dir.getPath(), null, listener);
        DownloadManager.getInstance().startTasks(url);
        Host.await(() -> events.contains("finish app.apk"));
        // The start event must be recorded before any progress or finish event.
        assertEquals("start", events.get(0));
        assertTrue(events.contains("progress 10/10"));
        assertEquals("0123456789", new String(Files.readAllBytes(new File(dir, "app.apk").toPath())));
    }

    @Test
    public void failedDownloadCanBeStartedAgain() throws Exception {
        // The first response, a 404, fails the first attempt; the second serves the body "ok".
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setBody("ok"));
        String url = server.url("/late.bin").toString();
        // No save directory is given here, yet the finish event still carries the name late.bin.
        DownloadManager.getInstance().addTask(0, 0, null, null, url, null, null, listener);
        DownloadManager.getInstance().startTasks(url);
        // Blocks until the failing first request has reached the server, so the retries below only
        // begin after it.
        server.takeRequest();
        Host.await(() -> {
            DownloadManager.getInstance().startTasks(url);
            return events.contains("finish late.bin");
        });
        // startTasks runs on every poll, yet exactly two requests arrive: the 404 and one
        // successful retry. Calls made while the task runs or after it finishes therefore add
        // none.
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void fileDownloaderReportsTheSavedPath() throws Exception {
        server.enqueue(new MockResponse().setBody("<update/>"));
        List<String> results = new CopyOnWriteArrayList<>();
        // The saved path is the storage path plus /DownloadFile/ plus the URL's last segment, here
        // update.xml.
        new FileDownloader().download(server.url("/Android/update.xml").toString(), new FileDownloadListener() {
            public void onReady() {
            }

            public void onProgress(int progress) {
                results.add("progress " + progress);
            }

            public void onError(String errMsg) {
            }

            public void onResult(String path) {
                results.add(path);
            }
        });
        String path = AppUtils.getStoragePath() + "/DownloadFile/update.xml";
        Host.await(() -> results.contains(path));
        // FileDownloader reports progress as a percentage, ending at 100.
        assertTrue(results.contains("progress 100"));
        assertTrue(new File(path).exists());
    }

    @Test
    public void rangeRequestSendsTheRangeHeader() throws Exception {
        server.enqueue(new MockResponse().setBody("part"));
        // The inclusive range 5 to 9 must become the header "bytes=5-9"; the response is closed to
        // release the connection.
        HttpClient.getInstance().enqueueRange(server.url("/big").toString(), 5, 9, new Callback() {
            public void onFailure(Call call, java.io.IOException e) {
            }

            public void onResponse(Call call, Response response) {
                response.close();
            }
        });
        // takeRequest blocks until the request arrives, so no await is needed.
        assertEquals("bytes=5-9", server.takeRequest().getHeader("RANGE"));
    }

    @Test
    public void downloadApiFetchesTheBytes() throws Exception {
        server.enqueue(new MockResponse().setBody(new Buffer().writeUtf8("apk-bytes")));
        // The base URL is the server root, while fetchFile is passed the full file URL; execute
        // runs the call synchronously on the test thread.
        DownloadApi api = new Retrofit.Builder().baseUrl(server.url("/")).build().create(DownloadApi.class);
        assertEquals("apk-bytes", api.fetchFile(server.url("/f.apk").toString()).execute().body().string());
    }
}
