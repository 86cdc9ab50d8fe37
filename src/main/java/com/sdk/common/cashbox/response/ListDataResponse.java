/*
 * Wraps a list of ListDataEntry that Gson maps under the JSON key LIST_DATA, rather than through
 * ASAP field codes like the sibling responses.
 */
package com.sdk.common.cashbox.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.entities.ListDataEntry;

import java.util.List;

public class ListDataResponse extends Response {
    @Expose
    @SerializedName("LIST_DATA")
    private List<ListDataEntry> data;

    public List<ListDataEntry> getData() {
        return this.data;
    }

    public void setData(final List<ListDataEntry> data) {
        this.data = data;
    }
}
