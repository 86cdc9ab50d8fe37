/*
 * Carries five final strings under the Gson keys MMAC, MPIN, SMAC, SPIN and DK, with getters only.
 * copy() duplicates all five, and toString replaces their text with a marker.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LoadKeysCommandDetails extends CommandDetails {

    public LoadKeysCommandDetails(final LoadKeysCommandDetails commandDetails) {
        super(commandDetails);
        this.mmac = commandDetails.mmac;
        this.mpin = commandDetails.mpin;
        this.smac = commandDetails.smac;
        this.spin = commandDetails.spin;
        this.dk = commandDetails.dk;
    }

    @Override
    public CommandDetails copy() {
        return new LoadKeysCommandDetails(this);
    }

    @Expose
    @SerializedName("MMAC")
    private final String mmac;
    @Expose
    @SerializedName("MPIN")
    private final String mpin;
    @Expose
    @SerializedName("SMAC")
    private final String smac;
    @Expose
    @SerializedName("SPIN")
    private final String spin;
    @Expose
    @SerializedName("DK")
    private final String dk;

    /**
     * Every field, dk included, appears masked in the returned string.
     */
    @Override
    public String toString() {
        return "LoadKeysCommandDetails(MMAC=" + mask(this.getMmac()) + ", MPIN=" + mask(this.getMpin()) + ", SMAC=" + mask(this.getSmac()) + ", SPIN=" + mask(this.getSpin()) + ", DK=" + mask(this.getDk()) + ")";
    }

    /**
     * Returns null for a null value and "***" for anything else, so the output shows whether a
     * field is set but never its text or length. For example, with mmac "ABC" and mpin null, the
     * string begins LoadKeysCommandDetails(MMAC=***, MPIN=null.
     */
    private static String mask(final String value) {
        return value == null ? null : "***";
    }

    /**
     * The getters return the raw values; only toString applies the mask.
     */
    public String getMmac() {
        return this.mmac;
    }

    public String getMpin() {
        return this.mpin;
    }

    public String getSmac() {
        return this.smac;
    }

    public String getSpin() {
        return this.spin;
    }

    public String getDk() {
        return this.dk;
    }
}
