/*
 * Extends the card-read message with a panHash value and turns the read into a list of SetVar
 * name/value pairs. buildSetVars() starts from the RC_-prefixed list that ReadCardMessage builds
 * from its non-null fields. It then appends the hash, the masked PAN and a SUCCESS value, and
 * always ends with the error code.
 */
package com.sdk.common.messages.terminal;

import com.sdk.common.messages.aria.entities.AriaEntities.SetVar;

import java.util.List;

public class LocalReadCardMessage extends ReadCardMessage {

    //region constructors

    public LocalReadCardMessage(final ReadCardMessage other) {
        // Built from a plain ReadCardMessage, only the inherited fields come across, and panHash
        // stays null.
        super(other);
    }

    /**
     * Java picks this overload whenever the argument's static type is LocalReadCardMessage, which
     * lets copy() keep panHash. The same object passed as a ReadCardMessage would go to the
     * constructor above and lose panHash.
     */
    public LocalReadCardMessage(final LocalReadCardMessage other) {
        super(other);
        if (other == null) {
            return;
        }
        panHash = other.panHash;
    }

    public LocalReadCardMessage() {}

    //endregion

    //region methods

    public List<SetVar> buildSetVars() {
        List<SetVar> setVars = getReadCardMessageSetVars();
        // SUCCESS is "true" only when panHash is set. PAN_MASKED is added in that branch even when
        // panMasked is null. For example, a set panHash with no other card fields gives PAN_HASH,
        // PAN_MASKED, SUCCESS=true and then ARIA_ERR_CODE.
        if (getPanHash() != null) {
            setVars.add(new SetVar("PAN_HASH", getPanHash()));
            setVars.add(new SetVar("PAN_MASKED", getPanMasked()));
            setVars.add(new SetVar("SUCCESS", "true"));
        } else {
            setVars.add(new SetVar("SUCCESS", "false"));
        }
        // Added in both branches, so the error code always ends the list.
        setVars.add(new SetVar("ARIA_ERR_CODE", getErrorCode()));
        return setVars;
    }

    @Override
    public TerminalMessage copy() {
        return new LocalReadCardMessage(this);
    }

    //endregion

    //region getters setters

    private String panHash;

    public String getPanHash() {
        return panHash;
    }

    public void setPanHash(final String panHash) {
        this.panHash = panHash;
    }

    @Override
    public String toString() {
        return "RZDLocalReadCardMessage(panHash=" + this.getPanHash() + ")";
    }

    //endregion
}
