package com.sdk.common.onboarding.tap2phone;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The certification authority's calls: init opens an onboarding session for the terminal, cert
 * has the session's CSR signed.
 */
public interface Tap2PhoneService {

    @POST("t2p-ca/init")
    Call<CAT2PResponseMessage> init(@Body Tap2PhoneInitRequest request);

    @POST("t2p-ca/cert")
    Call<CAT2PResponseMessage> cert(@Body Tap2PhoneCertRequest request);
}
