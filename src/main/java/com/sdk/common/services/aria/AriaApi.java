/*
 * Retrofit interface for the Aria web endpoints. It posts a batch of terminal messages as the JSON
 * body and fetches a stop list by supplier, list name and last-update timestamp.
 */
package com.sdk.common.services.aria;

import com.sdk.common.messages.aria.common.ResponseMessage;
import com.sdk.common.messages.terminal.TerminalMessage;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface AriaApi {

    @POST("aria-web/message")
    Call<ResponseMessage> postMessages(@Body List<TerminalMessage> messageList);

    /**
     * The stop list comes back as a raw ResponseBody, so a caller can save it to a file without
     * parsing it.
     */
    @GET("aria-web/getStopList")
    Call<ResponseBody> getStopList(@Query("supplier") String supplier,
                                   @Query("list") String list, @Query("lastUpdate") Long lastUpdate);

}
