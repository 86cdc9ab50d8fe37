/*
 * Holds a Privat reply for Gson, which reads only the @Expose fields under their serialized names.
 * A reply starts from a method and step, or copies another reply's fields, and setters then add
 * params and error state.
 */
package com.sdk.common.cashbox.privat.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.cashbox.privat.ParamsBase;

/**
 * A Privat reply: the request's method and step, the params of its type, and the error flag with
 * its description.
 */
public class PrivateResponse<T extends ParamsBase> {
    @Expose @SerializedName("method")
    protected String method;
    @Expose @SerializedName("step")
    protected int step;
    @Expose @SerializedName("params")
    protected T params;
    @Expose @SerializedName("error")
    protected boolean error;
    /**
     * Empty rather than null by default.
     */
    @Expose @SerializedName("errorDescription")
    protected String errorDescription = "";

    public PrivateResponse() {
    }

    /**
     * The cast is unchecked, so params of another type are copied here without complaint.
     */
    @SuppressWarnings("unchecked")
    public PrivateResponse(PrivateResponse privateResponse) {
        method = privateResponse.method;
        step = privateResponse.step;
        params = (T) privateResponse.params;
        error = privateResponse.error;
        errorDescription = privateResponse.errorDescription;
    }

    public PrivateResponse(String method, int step) {
        this.method = method;
        this.step = step;
    }

    public void setParams(T params) {
        this.params = params;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }
}
