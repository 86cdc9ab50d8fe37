/*
 * Completes an EMV transaction in native code using the host response from the command details.
 * The native CompleteTransaction result gets a CID2 set-var copied from its own CID2, then the
 * command id and terminal serial.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.messages.aria.details.CompleteEmvTrxCommandDetails;
import com.sdk.common.messages.aria.entities.AriaEntities;
import com.sdk.common.messages.terminal.CompleteEmvTransactionMessage;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.processing.transactioncontext.CommandExecutorTransactionContext;

public class CompleteEmvTransactionCommand extends AriaCommand<CompleteEmvTrxCommandDetails> {
    static {
        // Loads the native library before any native method runs.
        System.loadLibrary("native4");
    }

    public CompleteEmvTransactionCommand(CompleteEmvTransactionCommand other) {
        super(other);
    }

    private native CompleteEmvTransactionMessage CompleteTransaction(Context context, String cid2, String rc, String iad, String dispositionCode, String dataIssuerAuthenticate, String dmk);

    @Override
    public TerminalMessage execute(StateRouter stateRouter,
                                   CommandExecutorTransactionContext transactionContext) {
        Context context = stateRouter.getGlobalManager().getActivityManager().getContext();

        // Arguments are positional: the auth code fills the disposition-code parameter and the SCR
        // fills the issuer-authenticate data. Reordering the details getters changes what native
        // code receives.
        CompleteEmvTransactionMessage completeMessage = CompleteTransaction(context, details.getCid2(), details.getRc(), details.getIad(), details.getAuthCode(), details.getScr(), details.getDk());
        // The CID2 set-var is read from the native result, not from the request's cid2.
        completeMessage.addSetVar(new AriaEntities.SetVar("CID2", completeMessage.getCID2()));

        completeMessage.setCommandId(details.getCommandId());
        completeMessage.setTerminalSN(AbstractTerminal.getInstance().getSN());

        return completeMessage;
    }

    @Override
    public long getTimeout() {
        return 0;
    }

    @Override
    public AriaCommand copy() {
        return new CompleteEmvTransactionCommand(this);
    }
}
