/*
 * Retrofit interface for file downloads from Aria; @Streaming lets a caller read each body as it
 * arrives instead of buffering it in memory.
 */
package com.sdk.common.services.aria;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

public interface AriaFileApi {
    @Streaming
    @GET("aria-web/getSoftware")
    Call<ResponseBody> getSoftware(@Header("Range")String bytesRange, @Query("file") String fileName);

    @Streaming
    @GET("aria-web/getFile")
    Call<ResponseBody> getFile(@Query("name") String fileName, @Query("terminalSN") String terminalSN);

}
