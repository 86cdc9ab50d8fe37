package com.sdk.common.onboarding.tap2phone;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** Opens an onboarding session at the certification authority for the terminal named. */
public class Tap2PhoneInitRequest {

    @Expose
    @SerializedName("SN")
    private final String serialNumber;

    @Expose
    @SerializedName("MODEL")
    private final String model;

    public Tap2PhoneInitRequest(String serialNumber, String model) {
        this.serialNumber = serialNumber;
        this.model = model;
    }
}
