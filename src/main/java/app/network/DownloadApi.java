/*
 * Retrofit endpoint that fetches a file from a full URL given on each call; @Streaming leaves the
 * body unbuffered so large files can be read as a stream.
 */
package app.network;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface DownloadApi {
    @GET
    @Streaming
    Call<ResponseBody> fetchFile(@Url String fileUrl);
}
