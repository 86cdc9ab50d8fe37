/*
 * Holds a LAST_UPDATE value and a TYPE string for JSON through Gson. lastUpdate is stored as text
 * in the JSON but handed to callers as a Long.
 */
package com.sdk.common.messages.aria.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * <p><i>com.sdk.common.messages.aria.entities</i></p>
 **/
public class AriaListEntry {
    @SerializedName("LAST_UPDATE")
    @Expose
    private String lastUpdate;
    @SerializedName("TYPE")
    @Expose
    private String type;

    public AriaListEntry(Long lastUpdate, String version) {
        this.lastUpdate = String.valueOf(lastUpdate);
        this.type = version;
    }

    /**
     * Parses the stored text with Long.parseLong, so "42" gives 42L. It returns null only when the
     * field holds null, as when Gson read no LAST_UPDATE key.
     */
    public Long getLastUpdate() {
        if (lastUpdate != null)
            return Long.parseLong(lastUpdate);
        else
            return null;
    }

    public String getType() {
        return type;
    }

    public void setLastUpdate(Long lastUpdate) {
        this.lastUpdate = String.valueOf(lastUpdate);
    }

    public void setType(String type) {
        this.type = type;
    }
}
