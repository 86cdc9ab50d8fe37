/*
 * Starts an offline transaction in native code and fills in the reply. After the native
 * BeginOfflineTransaction call, the message gets the command id, terminal serial, a fresh random
 * transaction id and the current receipt number. Its own set-vars are then added to it. The
 * timeout comes from the shared offline constant.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.messages.aria.common.TimeoutConstants;
import com.sdk.common.messages.aria.details.BeginOfflineTrxCommandDetails;
import com.sdk.common.messages.terminal.BeginOfflineTrxMessage;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.processing.transactioncontext.CommandExecutorTransactionContext;
import com.sdk.common.utils.database.preferences.recept.ReceiptPreferences;

import java.util.UUID;

public class BeginOfflineTrxCommand extends AriaCommand<BeginOfflineTrxCommandDetails> {
    static {
        // Loads the native library before any native call.
        System.loadLibrary("native4");
    }

    /**
     * Accepts any AriaCommand as the sample, where the sibling commands take their own type.
     */
    public BeginOfflineTrxCommand(AriaCommand sample) {
        super(sample);
    }

    private native BeginOfflineTrxMessage BeginOfflineTransaction(Context context, long timeout, String type, String amount, String currency, String dmk);

    @Override
    public TerminalMessage execute(StateRouter stateRouter,
                                   CommandExecutorTransactionContext transactionContext) {
        Context context = stateRouter.getGlobalManager().getActivityManager().getContext();

        String emvTrxType = details.getEmvTrxType();
        String amount = details.getAmount();
        String currency = details.getCurrency();
        String dmk = details.getDk();

        BeginOfflineTrxMessage beginOfflineTrxMessage = BeginOfflineTransaction(context,
                getTimeoutMillis(), emvTrxType, amount, currency, dmk);

        beginOfflineTrxMessage.setCommandId(details.getCommandId());
        beginOfflineTrxMessage.setTerminalSN(AbstractTerminal.getInstance().getSN());
        // A new random UUID on each execution, so each run, including one from a copied command,
        // gets a distinct transaction id.
        beginOfflineTrxMessage.setTransactionId(UUID.randomUUID().toString());

        beginOfflineTrxMessage.setRcptNo(ReceiptPreferences.getInstance().getReceiptNo(context));

        // Set-vars are taken from the message itself and added back to it, after all the fields
        // above are filled.
        beginOfflineTrxMessage.addSetVars(beginOfflineTrxMessage.getBeginOfflineTrxMessageSetVars());

        return beginOfflineTrxMessage;
    }

    @Override
    public long getTimeout() {
        return TimeoutConstants.OFFLINE_TIMEOUT_MS;
    }

    @Override
    public BeginOfflineTrxCommand copy() {
        return new BeginOfflineTrxCommand(this);
    }
}
