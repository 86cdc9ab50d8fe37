/*
 * Gson-mapped envelope holding a success flag and a body list of AriaCommand, both written under
 * the lowercase keys.
 */
package com.sdk.common.messages.aria.common;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ResponseMessage {

    @Expose
    @SerializedName("success")
    private boolean success;

    @Expose
    @SerializedName("body")
    private List<AriaCommand> body;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<AriaCommand> getBody() {
        return body;
    }

    public void setBody(List<AriaCommand> commandsList) {
        this.body = commandsList;
    }

    @Override
    public String toString() {
        // The body is printed with List.toString, which calls each command's toString and so
        // yields the sorted JSON without actions.
        return "ResponseMessage(success=" + this.isSuccess() + ", commandsList=" + this.getBody() + ")";
    }
}
