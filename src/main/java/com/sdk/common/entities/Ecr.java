package com.sdk.common.entities;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The ECR payload of a host command (JSON key ECR): the fields the host hands on to the cash
 * register, kept as the host sent them. The local flows fill the card fields through the setters.
 */
public class Ecr extends LinkedHashMap<String, String> {

    private static final Gson gson = new Gson();

    public Ecr() {
    }

    /**
     * A null source gives an empty payload.
     */
    public Ecr(Map<String, String> other) {
        if (other != null) {
            putAll(other);
        }
    }

    /**
     * The payload as the JSON text that goes to the cash register.
     */
    public String getValue() {
        return gson.toJson(this);
    }

    public String getSuccess() {
        return get("SUCCESS");
    }

    public String getErrCode() {
        return get("ERR_CODE");
    }

    public String getErrMessage() {
        return get("ERR_MESSAGE");
    }

    public void setPanHash(String panHash) {
        put("PAN_HASH", panHash);
    }

    public void setPanMasked(String panMasked) {
        put("PAN_MASKED", panMasked);
    }

    public void setErrMessage(String errMessage) {
        put("ERR_MESSAGE", errMessage);
    }

    public void setErrCode(String errCode) {
        put("ERR_CODE", errCode);
    }

    public void setSuccess(String success) {
        put("SUCCESS", success);
    }

    public void setTrack1(String track1) {
        put("TRACK1", track1);
    }

    public void setTrack2(String track2) {
        put("TRACK2", track2);
    }

    public void setTrack3(String track3) {
        put("TRACK3", track3);
    }
}
