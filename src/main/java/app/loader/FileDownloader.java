/*
 * Hands a URL to the shared DownloadManager and turns its DownloadListener calls into
 * FileDownloadListener calls. onStart becomes onReady, each onProgress becomes a whole percent,
 * and onFinish passes on the saved file's absolute path. Speed reports are dropped. The task is
 * added first and then started by its url.
 */
package app.loader;

import java.io.File;

import app.callback.FileDownloadListener;
import app.download.DownloadListener;
import app.download.DownloadManager;
import controller.AppUtils;

/**
 * Downloads a URL into getDownloadPath() under the URL's file name, reporting onReady,
 * onProgress (percent) and onResult (the saved path) to the listener.
 */
public class FileDownloader {

    public String getDownloadPath() {
        return AppUtils.getStoragePath() + "/DownloadFile";
    }

    public void download(String url, final FileDownloadListener listener) {
        DownloadManager manager = DownloadManager.getInstance();
        manager.addTask(0, 0, null, null, url, getDownloadPath(), null, new DownloadListener() {
            @Override
            public void onStart(File file) {
                listener.onReady();
            }

            @Override
            public void onProgress(File file, int progress, int max) {
                // Long arithmetic keeps progress*100 from overflowing int: 512 of 2048 gives 25.
                // An unknown or zero length (max ≤ 0) reports 0.
                listener.onProgress(max > 0 ? (int) (progress * 100L / max) : 0);
            }

            @Override
            public void onFinish(File file) {
                listener.onResult(file.getAbsolutePath());
            }

            @Override
            public void onSpeed(float speed, File file) {
            }
        });
        manager.startTasks(url);
    }
}
