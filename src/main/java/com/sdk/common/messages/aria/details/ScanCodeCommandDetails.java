/*
 * Holds a MESSAGE, a SECURE flag kept as text and a DK value, all Gson-mapped and settable. The
 * no-argument constructor yields an empty instance to fill, and copy() returns a
 * ScanCodeCommandDetails directly.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ScanCodeCommandDetails extends CommandDetails {

    public ScanCodeCommandDetails(final ScanCodeCommandDetails commandDetails) {
        super(commandDetails);
        this.message = commandDetails.message;
        this.secure = commandDetails.secure;
        this.dk = commandDetails.dk;
    }

    public ScanCodeCommandDetails() {
    }

    @Override
    public ScanCodeCommandDetails copy() {
        return new ScanCodeCommandDetails(this);
    }

    @Expose
    @SerializedName("MESSAGE")
    private String message;

    /**
     * secure is a string rather than a boolean, so it holds whatever text is sent and callers must
     * compare it as a string.
     */
    @Expose
    @SerializedName("SECURE")
    private String secure;

    @Expose
    @SerializedName("DK")
    private String dk;

    public String getMessage() {
        return this.message;
    }

    public String getSecure() {
        return this.secure;
    }

    public String getDk() {
        return this.dk;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    public void setSecure(final String secure) {
        this.secure = secure;
    }

    public void setDk(final String dk) {
        this.dk = dk;
    }

    @Override
    public String toString() {
        // Prints all three values exactly as stored, dk included, and prints "null" for unset
        // ones.
        return "ScanCodeCommandDetails(message=" + this.getMessage() + ", secure=" + this.getSecure() + ", dk=" + this.getDk() + ")";
    }
}
