/*
 * Mutable pair of a JSON text and its MAC string; toString prints both values in full.
 */
package com.sdk.common.services;

public class CommandMac {
    private String json;
    private String mac;

    public CommandMac(final String json, final String mac) {
        this.json = json;
        this.mac = mac;
    }

    @Override
    public String toString() {
        return "CommandMac(json=" + this.getJson() + ", mac=" + this.getMac() + ")";
    }

    public String getJson() {
        return this.json;
    }

    public String getMac() {
        return this.mac;
    }

    public void setJson(final String json) {
        this.json = json;
    }

    public void setMac(final String mac) {
        this.mac = mac;
    }
}
