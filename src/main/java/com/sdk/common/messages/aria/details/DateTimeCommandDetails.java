package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DateTimeCommandDetails extends CommandDetails {
    /**
     * time and date are final. Outside this copy constructor, only reflection such as Gson
     * deserialization can set them.
     */
    public DateTimeCommandDetails(final DateTimeCommandDetails commandDetails) {
        super(commandDetails);
        this.time = commandDetails.time;
        this.date = commandDetails.date;
    }

    @Expose
    @SerializedName("TIME")
    private final String time;

    @Expose
    @SerializedName("DATE")
    private final String date;

    public String getTime() {
        return this.time;
    }

    public String getDate() {
        return this.date;
    }

    @Override
    public CommandDetails copy() {
        return new DateTimeCommandDetails(this);
    }
}
