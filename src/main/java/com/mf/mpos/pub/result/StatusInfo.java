package com.mf.mpos.pub.result;

/**
 * Outcome of connectPos. Does not extend BaseResult, so it carries no error field.
 */
public class StatusInfo {
    public boolean connected;
    public String message;
    public boolean audioReady;
}
