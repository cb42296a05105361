/*
 * Callback contract through which a download reports readiness, progress, a failure message and
 * the resulting file path.
 */
package app.callback;

public interface FileDownloadListener {
    void onReady();

    void onProgress(int progress);

    void onError(String errMsg);

    void onResult(String path);

}
