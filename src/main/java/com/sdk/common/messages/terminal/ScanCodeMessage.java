/*
 * Carries two Strings, secure and data, which Gson maps to the JSON keys SECURE and DATA. copy()
 * goes through the copy constructor, which passes the source to super and then copies both
 * Strings. toString() prints both values as they are.
 */
package com.sdk.common.messages.terminal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ScanCodeMessage extends TerminalMessage {

    //region constructors

    public ScanCodeMessage(final ScanCodeMessage other) {
        super(other);
        // A null source leaves secure and data null.
        if (other == null) {
            return;
        }
        secure = other.secure;
        data = other.data;
    }

    public ScanCodeMessage() {}

    //endregion

    //region methods

    @Override
    public TerminalMessage copy() {
        return new ScanCodeMessage(this);
    }

    //endregion

    //region getters setters

    @SerializedName("SECURE")
    @Expose
    private String secure;

    @SerializedName("DATA")
    @Expose
    private String data;

    public String getSecure() {
        return secure;
    }

    public String getData() {
        return data;
    }

    public void setSecure(final String secure) {
        this.secure = secure;
    }

    public void setData(final String data) {
        this.data = data;
    }

    /**
     * Neither value is masked here, unlike the fields that ReadCardMessage hides.
     */
    @Override
    public String toString() {
        return "ScanCodeMessage(secure=" + this.getSecure() + ", data=" + this.getData() + ")";
    }

    //endregion
}
