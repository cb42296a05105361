/*
 * Callback contract for one file download's start, progress out of a maximum, speed and
 * completion.
 */
package app.download;

import java.io.File;

public interface DownloadListener {
    void onStart(File file);
    void onProgress(File file, int progress, int max);
    void onFinish(File file);
    void onSpeed(float speed, File file);
}
