package app.network;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.a.f_2;
import retrofit2.a.w;
import retrofit2.a.x;

/**
 * Retrofit service returning the raw ResponseBody for the given fileUrl.
 */
public interface DownloadApi {
    @f_2
    @w
    Call<ResponseBody> fetchFile(@x String fileUrl);
}
