package app.download;

import java.io.File;

public interface DownloadListener {
    void onStart(File downloader);
    void onProgress(File downloader, int progress, int max);
    void onFinish(File downloader);
    void onSpeed(float speed, File downloader);
}
