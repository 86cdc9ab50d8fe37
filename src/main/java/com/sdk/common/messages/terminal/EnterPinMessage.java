/*
 * Carries one exposed value, PIN_BLOCK, next to the base fields. It is set by the constructor, the
 * setter or the copy constructor, and messageToJson writes it only when it is non-null.
 */
package com.sdk.common.messages.terminal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Result of an online PIN entry: the encrypted PIN block (with the KSN appended under DUKPT).
 */
public class EnterPinMessage extends TerminalMessage {

    @Expose
    @SerializedName("PIN_BLOCK")
    private String pinblock;

    public EnterPinMessage() {
    }

    /**
     * The base fields stay null here; callers set CMD_ID, ERR_CODE and SN separately.
     */
    public EnterPinMessage(String pinblock) {
        this.pinblock = pinblock;
    }

    public EnterPinMessage(EnterPinMessage other) {
        // A null source gives an empty message instead of an exception.
        super(other);
        if (other == null) return;
        this.pinblock = other.pinblock;
    }

    @Override
    public TerminalMessage copy() {
        return new EnterPinMessage(this);
    }

    public String getPinblock() {
        return pinblock;
    }

    public void setPinblock(String pinblock) {
        this.pinblock = pinblock;
    }
}
