/*
 * Carries a single kcv String, which Gson reads and writes under the JSON key LK_KCV. The copy
 * constructor passes the source to super and then copies kcv. toString() prints that value alone,
 * in full.
 */
package com.sdk.common.messages.terminal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ResetOfflineLogMessage extends TerminalMessage {

    //region constructors

    public ResetOfflineLogMessage(final ResetOfflineLogMessage other) {
        super(other);
        // With a null source, kcv stays null.
        if (other == null) {
            return;
        }
        kcv = other.kcv;
    }

    public ResetOfflineLogMessage() {}

    //endregion

    //region methods

    @Override
    public TerminalMessage copy() {
        return new ResetOfflineLogMessage(this);
    }

    //endregion

    //region getters setters

    @SerializedName("LK_KCV")
    @Expose
    private String kcv;

    public String getKcv() {
        return kcv;
    }

    public void setKcv(final String kcv) {
        this.kcv = kcv;
    }

    @Override
    public String toString() {
        return "ResetOfflineLogMessage(kcv=" + this.getKcv() + ")";
    }

    //endregion
}
