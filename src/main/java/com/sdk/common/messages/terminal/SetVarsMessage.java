/*
 * Carries a list of SetVar name/value pairs, which Gson reads and writes under the JSON key
 * SET_VARS. The copy constructor passes the source to super and then takes the same list
 * reference.
 */
package com.sdk.common.messages.terminal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.messages.aria.entities.AriaEntities.SetVar;

import java.util.List;

public class SetVarsMessage extends TerminalMessage {

    //region constructors

    public SetVarsMessage(final SetVarsMessage other) {
        super(other);
        if (other == null) {
            return;
        }
        // Only the reference is copied, so the copy and the source share one list. Adding or
        // removing a SetVar through either one shows in both.
        setVars = other.setVars;
    }

    public SetVarsMessage() {}

    //endregion

    //region methods

    @Override
    public TerminalMessage copy() {
        return new SetVarsMessage(this);
    }

    //endregion

    //region getters setters

    @SerializedName("SET_VARS")
    @Expose
    private List<SetVar> setVars;

    public List<SetVar> getSetVars() {
        return setVars;
    }

    public void setSetVars(final List<SetVar> setVars) {
        this.setVars = setVars;
    }

    @Override
    public String toString() {
        return "NoOpMessage(setVars=" + this.getSetVars() + ")";
    }

    //endregion
}
