/*
 * Describes a software package through FILE, HASH, SIZE and VERSION strings, readable through
 * getters only and copied by copy().
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UpdateSWCommandDetails extends CommandDetails {

    public UpdateSWCommandDetails(final UpdateSWCommandDetails updateSWCommandDetails) {
        super(updateSWCommandDetails);
        // A null source leaves all four fields null.
        if (updateSWCommandDetails == null) {
            return;
        }
        this.file = updateSWCommandDetails.file;
        this.hash = updateSWCommandDetails.hash;
        this.size = updateSWCommandDetails.size;
        this.version = updateSWCommandDetails.version;
    }

    @Expose
    @SerializedName("FILE")
    private String file;
    @Expose
    @SerializedName("HASH")
    private String hash;
    /**
     * size is text, not a number, so no range or overflow check happens here; any numeric use
     * needs parsing elsewhere.
     */
    @Expose
    @SerializedName("SIZE")
    private String size;
    @Expose
    @SerializedName("VERSION")
    private String version;

    public String getFile() {
        return file;
    }

    public String getHash() {
        return hash;
    }

    public String getSize() {
        return size;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public CommandDetails copy() {
        return new UpdateSWCommandDetails(this);
    }
}
