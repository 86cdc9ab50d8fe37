/*
 * Starts an EMV transaction in native code and returns its message. The command passes the
 * transaction amount to the online PIN entry handler and reads the current DUKPT KSN when DUKPT is
 * enabled. It then calls the native BeginTransaction with the command details. Afterwards a
 * non-empty PIN block gets the KSN appended and the KSN is increased. The reply is stamped with
 * the command id and terminal serial, and a KSN read failure sets its error code.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.cryptodevice.dukpt.BaseDUKPTOperator;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.ErrorCode;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.messages.aria.details.BeginEmvTrxCommandDetails;
import com.sdk.common.messages.terminal.BeginEmvTransactionMessage;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.processing.transactioncontext.CommandExecutorTransactionContext;
import com.sdk.common.utils.ErrorFormBuilder;

public class BeginEmvTransactionCommand extends AriaCommand<BeginEmvTrxCommandDetails> {
    static {
        // Loads the native library before any native method of the class can run.
        System.loadLibrary("native4");
    }

    public BeginEmvTransactionCommand(BeginEmvTransactionCommand sample) {
        super(sample);
    }

    private native BeginEmvTransactionMessage BeginTransaction(Context context, long timeout, String type, String amount, String cashBack, String currency, String pin, String dmk);

    @Override
    public TerminalMessage execute(StateRouter stateRouter,
                                   CommandExecutorTransactionContext transactionContext) {
        Context context = stateRouter.getGlobalManager().getActivityManager().getContext();

        String emvTrxType = details.getEmvTrxType();
        String amount = details.getAmount();
        String amountOther = details.getAmountOther();
        String currency = details.getCurrency();
        String pin = details.getSpin();
        String dmk = details.getDk();

        BaseDUKPTOperator dukptOperator = AbstractTerminal.getInstance().getCryptoDevice().getDUKPTOperator();
        // The amount is set before the native call so the PIN entry handler has it during the
        // transaction.
        AbstractTerminal.getInstance().getCryptoDevice().getOnlinePinEntryHandler().setTransactionAmount(details.getAmount());

        String ksn = null;

        ErrorCode dukptErrorCode = null;

        if (dukptOperator.isEnableDUKPT()) {
            try {
                // The KSN is read before the native call; a failure shows an error form and is
                // remembered for the reply rather than aborting.
                ksn = dukptOperator.getKSNStr();
            } catch (CryptoDeviceException e) {
                dukptErrorCode = e.getErrorCode();
                new ErrorFormBuilder(e, 5000).show();
            }
        }

        BeginEmvTransactionMessage transactionMessage = BeginTransaction(context,
                getTimeoutMillis(), emvTrxType, amount, amountOther, currency, pin, dmk);

        if (dukptOperator.isEnableDUKPT()) {
            String pinBlock = transactionMessage.getPinBlock();

            // Only a produced PIN block consumes a KSN: for example, block "1234" with KSN "0001"
            // becomes "12340001", and the KSN is then increased.
            if (pinBlock != null && !pinBlock.isEmpty()) {
                transactionMessage.setPinBlock(pinBlock + ksn);
                try {
                    dukptOperator.increaseKSN();
                } catch (CryptoDeviceException e) {
                    transactionMessage.setErrorCode(e.getErrorCode().code());
                }
            }
        }

        transactionMessage.setCommandId(details.getCommandId());
        transactionMessage.setTerminalSN(AbstractTerminal.getInstance().getSN());

        // Applied last, so a KSN read error overrides an increaseKSN error set above.
        if (dukptErrorCode != null) {
            transactionMessage.setErrorCode(dukptErrorCode.code());
        }

        return transactionMessage;
    }

    @Override
    public long getTimeout() {
        return 45000;
    }

    @Override
    public AriaCommand copy() {
        return new BeginEmvTransactionCommand(this);
    }
}
