/*
 * Holds one PARAM name and its VALUE as strings, filled from JSON by Gson. copy() builds a new
 * instance through the copy constructor after the parent class copies its own part.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ParamValueDetails extends CommandDetails {
    @SerializedName("PARAM")
    @Expose
    private String param;
    @SerializedName("VALUE")
    @Expose
    private String value;

    /**
     * Both strings are immutable, so replacing one later through a setter leaves the other object
     * unchanged.
     */
    public ParamValueDetails(ParamValueDetails details) {
        super(details);

        this.param = details.param;
        this.value = details.value;
    }

    @Override
    public CommandDetails copy() {
        return new ParamValueDetails(this);
    }

    public String getParam() {
        return param;
    }

    public void setParam(String value) {
        this.param = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }


}
