/*
 * Terminal message carrying one string, serialized by Gson under KCV_KLK, which the copy
 * constructor carries over unchanged.
 */
package com.sdk.common.messages.terminal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LoadKLKMessage extends TerminalMessage {

    public LoadKLKMessage(LoadKLKMessage message) {
        super(message);
        // A null source yields a message whose klkKcv stays null.
        if (message == null) return;
        this.klkKcv = message.klkKcv;
    }

    public LoadKLKMessage() {

    }

    @Expose
    @SerializedName("KCV_KLK")
    private String klkKcv;

    @Override
    public TerminalMessage copy() {
        return new LoadKLKMessage(this);
    }

    public String getKlkKcv() {
        return klkKcv;
    }

    public void setKlkKcv(final String klkKCV) {
        this.klkKcv = klkKCV;
    }

    @Override
    public String toString() {
        // The label reads klkKCV, while the JSON key is KCV_KLK.
        return "LoadKLKMessage(klkKCV=" + this.getKlkKcv() + ")";
    }
}
