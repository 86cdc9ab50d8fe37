package com.sdk.common.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One file of a downloaded stop-list update: the values to add to the list and the values to
 * remove from it.
 */
public class StopListData {

    @Expose
    @SerializedName("ADDED")
    private List<String> added;

    @Expose
    @SerializedName("DELETED")
    private List<String> deleted;

    public List<String> getAdded() {
        return added;
    }

    public List<String> getDeleted() {
        return deleted;
    }
}
