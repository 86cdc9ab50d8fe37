/*
 * Wraps a CompleteEmvTransactionMessage built from the second-generation cryptogram results and
 * script result, with an error code that can be added afterwards; getMessage returns the same
 * instance each time.
 */
package com.sdk.common.messages.terminal.tap2phone;

import com.sdk.common.messages.terminal.CompleteEmvTransactionMessage;

public class CompleteEmvTransactionHolder {
    private CompleteEmvTransactionMessage message;

    public CompleteEmvTransactionHolder(String CID2, String AC2, String TVR,
                                        String TSI, String scriptRes) {
        // The three trailing constructor arguments are always null, and this holder offers no
        // setter for them.
        this.message = new CompleteEmvTransactionMessage(
                CID2, AC2, TVR, TSI, scriptRes, null, null, null);
    }

    public void setErrorCode(String code) {
        message.setErrorCode(code);
    }

    public CompleteEmvTransactionMessage getMessage() {
        return message;
    }
}
