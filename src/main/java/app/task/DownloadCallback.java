/*
 * Streams a successful HTTP response into the file named by the task's FileInfo. It reports
 * onStart, onProgress for each chunk, onSpeed and onFinish in that order. A failed call, an error
 * status or an IOException marks the task stopped through handleError instead.
 */
package app.task;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.download.DownloadListener;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Writes the response body to the task's dir/fileName and reports it to the task's listener. A
 * failed call or an unsuccessful response goes to the task's handleError.
 */
public class DownloadCallback implements Callback {
    private final DownloadTask task;

    public DownloadCallback(DownloadTask task) {
        this.task = task;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        task.handleError();
    }

    @Override
    public void onResponse(Call call, Response response) {
        File file = new File(task.fileInfo.dir, task.fileInfo.fileName);
        DownloadListener listener = task.listener;
        try (ResponseBody body = response.body()) {
            // An error status stops here, before the folder or file is made and before onStart.
            if (!response.isSuccessful()) {
                task.handleError();
                return;
            }
            // Creates missing parent folders so that FileOutputStream can open the file.
            file.getParentFile().mkdirs();
            // contentLength() is -1 when the server sends no length, so total can be -1.
            int total = (int) body.contentLength();
            long startTime = System.currentTimeMillis();
            int done = 0;
            listener.onStart(file);
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    listener.onProgress(file, done, total);
                }
            }
            // Elapsed time is at least 1 ms, so the rate never divides by zero: 4096 bytes in 2 ms
            // gives 2,048,000 bytes per second.
            long millis = Math.max(1, System.currentTimeMillis() - startTime);
            listener.onSpeed(done * 1000f / millis, file);
            // running is cleared before onFinish, so the listener already sees the task stopped.
            task.running = false;
            listener.onFinish(file);
        } catch (IOException e) {
            task.handleError();
        }
    }
}
