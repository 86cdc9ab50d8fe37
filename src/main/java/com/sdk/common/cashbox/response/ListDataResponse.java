package com.sdk.common.cashbox.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.entities.KeyType2;

import java.util.List;

public class ListDataResponse extends Response {
    /**
     * Gson binds the JSON key LIST_DATA to this field. data stays null when that key is absent.
     */
    @Expose
    @SerializedName("LIST_DATA")
    private List<KeyType2> data;

    public List<KeyType2> getData() {
        return this.data;
    }

    public void setData(final List<KeyType2> data) {
        this.data = data;
    }
}
