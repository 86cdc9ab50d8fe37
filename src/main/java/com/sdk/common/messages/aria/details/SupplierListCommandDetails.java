/*
 * Holds a SUPPLIER name and a LISTS collection of AriaListEntry items, both Gson-mapped and
 * settable. copy() produces a new object that shares the list.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.messages.aria.entities.AriaListEntry;

import java.util.List;

public class SupplierListCommandDetails extends CommandDetails {
    public SupplierListCommandDetails() {
    }

    public SupplierListCommandDetails(final SupplierListCommandDetails commandDetails) {
        super(commandDetails);
        this.supplier = commandDetails.supplier;
        // The list is shared by reference, so adding to or removing from the copy's list also
        // changes the source's.
        this.lists = commandDetails.lists;
    }
    
    @Override
    public CommandDetails copy() {
        return new SupplierListCommandDetails(this);
    }

    @Expose
    @SerializedName("SUPPLIER")
    private String supplier;

    public String getSupplier() {
        return this.supplier;
    }

    @Expose
    @SerializedName("LISTS")
    private List<AriaListEntry> lists;

    public List<AriaListEntry> getLists() {
        return this.lists;
    }

    public void setSupplier(String supplier) {
        this.supplier = supplier;
    }

    /**
     * Stores the caller's list as is, so changes the caller makes later show up here.
     */
    public void setLists(List<AriaListEntry> lists) {
        this.lists = lists;
    }
}
