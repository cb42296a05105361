/*
 * Keeps a single registry of download tasks keyed by URL and starts their HTTP transfers. A task
 * must first be registered through addTask, which fills in a default directory and file name.
 * startTasks then looks up each URL and enqueues a request only for a task that is not already
 * running. It passes a DownloadCallback bound to that task, so the task's own httpClient and
 * fileInfo drive the transfer.
 */
package app.download;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import app.task.DownloadCallback;
import app.task.DownloadTask;
import app.task.FileInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DownloadManager {

    private static DownloadManager instance;
    private Map<String, DownloadTask> tasks = new HashMap<>();
    private String downloadDir;

    /**
     * URLs that were never passed to addTask are skipped without notice. The check and the set of
     * running happen under the task's lock, so two startTasks calls for the same URL cannot both
     * enqueue it.
     */
    public void startTasks(String... urls) {
        for (String url : urls) {
            if (tasks.containsKey(url)) {
                DownloadTask downloadTask = tasks.get(url);
                synchronized (downloadTask) {
                    Log.e("DownloadTask", "start: " + downloadTask.running + "\t" + downloadTask.fileInfo.url);

                    if (!downloadTask.running) {
                        downloadTask.running = true;
                        downloadTask.httpClient.enqueueUrl(downloadTask.fileInfo.url, new DownloadCallback(downloadTask));
                    }
                }
            }
        }
    }


    /**
     * Built once and then cached. The result ends with a separator, so a file name can be appended
     * directly.
     */
    private String getDownloadDir() {
        if (TextUtils.isEmpty(downloadDir)) {
            String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            downloadDir = sdcardPath + File.separator + "YsDownloadFile" + File.separator;
        }

        return downloadDir;
    }

    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }

        return instance;
    }


    /**
     * Adding the same URL again replaces the earlier task in the map. An empty dir falls back to
     * the shared download directory, and an empty fileName falls back to the last segment of the
     * URL.
     */
    public void addTask(int index, int closeMaxCount, String getType, String postType,
                        String url, String dir,
                        String fileName, DownloadListener downloadListener) {
        dir = TextUtils.isEmpty(dir) ? getDownloadDir() : dir;

        fileName = TextUtils.isEmpty(fileName) ? getFileName(url) : fileName;
        tasks.put(url, new DownloadTask(index, closeMaxCount, getType, postType,
                new FileInfo(url, dir, fileName), downloadListener));
    }

    public String getFileName(String url) {
        int idx = url.lastIndexOf("/");
        return url.substring(idx + 1);
    }
}
