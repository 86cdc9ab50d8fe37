/*
 * Terminal message carrying one SupplierListCommandDetails object, serialized by Gson under the
 * STOPLISTS key.
 */
package com.sdk.common.messages.terminal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.messages.aria.details.SupplierListCommandDetails;

public class UpdateStopListsMessage extends TerminalMessage {

    public UpdateStopListsMessage(UpdateStopListsMessage message) {
        super(message);

        // A null source leaves stopLists null. Otherwise the copy shares the same details object,
        // so changes to that object show in both messages.
        if (message == null) return;
        this.stopLists = message.stopLists;
    }

    public UpdateStopListsMessage() {
    }

    @Expose
    @SerializedName("STOPLISTS")
    private SupplierListCommandDetails stopLists;

    @Override
    public TerminalMessage copy() {
        return new UpdateStopListsMessage(this);
    }

    public SupplierListCommandDetails getStopLists() {
        return stopLists;
    }

    public void setStopLists(final SupplierListCommandDetails stopListsCommandDetails) {
        this.stopLists = stopListsCommandDetails;
    }

    @Override
    public String toString() {
        // Labels the field stopListsCommandDetails, after the setter's parameter name, rather than
        // stopLists.
        return "UpdateStopListsMessage(stopListsCommandDetails=" + this.getStopLists() + ")";
    }
}
