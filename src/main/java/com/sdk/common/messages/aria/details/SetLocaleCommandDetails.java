/*
 * Carries one LOCALE string that can be set, and copy() returns a new SetLocaleCommandDetails
 * holding it along with the parent's state.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SetLocaleCommandDetails extends CommandDetails {

    public SetLocaleCommandDetails(final SetLocaleCommandDetails localeCommandDetails) {
        super(localeCommandDetails);
        this.locale = localeCommandDetails.locale;
    }

    public SetLocaleCommandDetails() {
    }

    @Override
    public SetLocaleCommandDetails copy() {
        return new SetLocaleCommandDetails(this);
    }

    /**
     * Kept as raw text. No format check is done here, so any string, including empty or null, is
     * stored.
     */
    @Expose
    @SerializedName("LOCALE")
    private String locale;

    public String getLocale() {
        return this.locale;
    }

    public void setLocale(final String locale) {
        this.locale = locale;
    }

    @Override
    public String toString() {
        // Prints "null" when no locale has been set.
        return "SetLocaleCommandDetails(locale=" + this.getLocale() + ")";
    }
}
