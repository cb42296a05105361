package app.task;

import android.util.Log;

import app.download.DownloadListener;
import app.net.HttpClient;

/**
 * One download of DownloadManager. The index, close count and request types that it is given are
 * not used by this download.
 */
public class DownloadTask {
    public volatile boolean running = false;
    public final FileInfo fileInfo;
    public final DownloadListener listener;
    public final HttpClient httpClient = HttpClient.getInstance();

    public DownloadTask(int index, int closeMaxCount, String getType, String postType,
                        FileInfo fileInfo, DownloadListener listener) {
        this.fileInfo = fileInfo;
        this.listener = listener;
    }

    /**
     * The task stops, so that startTasks can start it again.
     */
    public void handleError() {
        Log.e("DownloadTask", "error: " + fileInfo.url);
        running = false;
    }
}
