/*
 * Wraps one OkHttpClient with 60-second connect, write and read timeouts and sends asynchronous
 * GET requests. A request fetches either a whole resource or a byte range. Each enqueue variant
 * builds a Request and passes it to enqueue, which starts the call on OkHttp's dispatcher and
 * reports through the given Callback.
 */
package app.net;

import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class HttpClient {

    private static HttpClient instance;
    private OkHttpClient client;

    public static HttpClient getInstance() {
        if (instance == null) {
            synchronized (HttpClient.class) {
                if (instance == null) {
                    instance = new HttpClient();
                }
            }
        }

        return instance;
    }

    /**
     * The constructor is public, so instances other than the shared one from getInstance can be
     * made.
     */
    public HttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(60, TimeUnit.SECONDS);
        builder.writeTimeout(60, TimeUnit.SECONDS);
        builder.readTimeout(60, TimeUnit.SECONDS);
        client = builder.build();
    }

    public void enqueue(Request request, Callback callback) {
        client.newCall(request).enqueue(callback);
    }

    /**
     * Both bounds are inclusive under HTTP Range syntax, so start 0 and end 99 request the first
     * 100 bytes.
     */
    public void enqueueRange(String url, long start, long end, Callback callback) {
        Request request = new Request.Builder().header("RANGE", "bytes=" + start + "-" + end).url(url).build();
        enqueue(request, callback);
    }

    public void enqueueUrl(String url, Callback callback) {
        Request request = new Request.Builder().url(url).build();
        enqueue(request, callback);
    }
}
