/*
 * Extends the card-read message with four offline-transaction values. They reach the output in two
 * ways: as exposed JSON fields through messageToJson, and as SetVar name/value pairs from
 * getBeginOfflineTrxMessageSetVars. The copy constructor goes through ReadCardMessage's, so the
 * inherited card fields are copied before the four fields declared here.
 */
package com.sdk.common.messages.terminal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.messages.aria.entities.AriaEntities.SetVar;

import java.util.List;

/**
 * Result of an offline transaction: the card read by the native BeginOfflineTransaction, the
 * card's cryptogram, the new transaction id and the receipt number.
 */
public class BeginOfflineTrxMessage extends ReadCardMessage {

    @Expose
    @SerializedName("TR_ID")
    private String transactionId;

    @Expose
    @SerializedName("RCPT_NO")
    private String rcptNo;

    @Expose
    @SerializedName("CID")
    private String cid;

    @Expose
    @SerializedName("AC")
    private String ac;

    public BeginOfflineTrxMessage() {
    }

    public BeginOfflineTrxMessage(BeginOfflineTrxMessage other) {
        // The parent copies the inherited card and base fields. A null source stops after that and
        // leaves the four fields here null.
        super(other);
        if (other == null) return;
        this.transactionId = other.transactionId;
        this.rcptNo = other.rcptNo;
        this.cid = other.cid;
        this.ac = other.ac;
    }

    @Override
    public TerminalMessage copy() {
        return new BeginOfflineTrxMessage(this);
    }

    /**
     * The card's RC_* variables followed by TR_ID, RCPT_NO, CID and AC, each only when set.
     */
    public List<SetVar> getBeginOfflineTrxMessageSetVars() {
        // Appends directly to the list that getReadCardMessageSetVars returns, so that list must
        // accept add().
        List<SetVar> setVars = getReadCardMessageSetVars();
        if (transactionId != null) {
            setVars.add(new SetVar("TR_ID", transactionId));
        }
        if (rcptNo != null) {
            setVars.add(new SetVar("RCPT_NO", rcptNo));
        }
        if (cid != null) {
            setVars.add(new SetVar("CID", cid));
        }
        if (ac != null) {
            setVars.add(new SetVar("AC", ac));
        }
        // When this list is handed to TerminalMessage.addSetVars, a name that appears twice keeps
        // its later value in mapSetVars. A TR_ID already among the card vars would therefore be
        // replaced by the one added here.
        return setVars;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setRcptNo(String rcptNo) {
        this.rcptNo = rcptNo;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public void setAc(String ac) {
        this.ac = ac;
    }
}
