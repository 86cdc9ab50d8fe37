/*
 * Performs a local card read through a native routine and returns the result as a
 * LocalReadCardMessage. execute keeps the device awake through the payment logic's wake locker and
 * calls ReadCard with every entry mode enabled, the offline flow and no amount. It then adds a
 * SHA-256 hash of any PAN and fills in command id, serial and set-vars. Finally it reports errors
 * to the card reader mediator and clears the form result.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.sdk.common.entities.Option;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.messages.aria.common.ActivityCommand;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.messages.aria.details.BareCommandDetails;
import com.sdk.common.messages.terminal.LocalReadCardMessage;
import com.sdk.common.messages.terminal.ReadCardMessage;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.processing.transactioncontext.CommandExecutorTransactionContext;
import com.sdk.common.utils.MacCalculator;
import codec.HexConverter;

public class RZDLocalReadCardCommand extends AriaCommand<BareCommandDetails> implements ActivityCommand {
    static {
        System.loadLibrary("native4");
    }

    /**
     * Always -1, passed to the native call as the slot.
     */
    private int getReaderSlot() {
        return -1;
    }

    public RZDLocalReadCardCommand(RZDLocalReadCardCommand other) {
        super(other);
    }

    public RZDLocalReadCardCommand() {
    }

    protected native ReadCardMessage ReadCard(Context context, long slot, long timeout, String formId,
                                              String amount, String amountOther, String currency, boolean magstripe,
                                              boolean icc, boolean ctls, boolean manualEntry,
                                              String emvTrxType, long flow, boolean ignoreMagstripeError,
                                              Option[] options
    );

    @Override
    public TerminalMessage execute(StateRouter router, CommandExecutorTransactionContext transactionContext) {
        Context context = router.getGlobalManager().getContextProvider().getContext();
        router.getPaymentLogic().getWakeLockerMediator().acquire();
        long timeout = getTimeoutMillis();
        String termSN = AbstractTerminal.getInstance().getSN();
        int readerSlot = getReaderSlot();
        String reqId = String.valueOf(103);
        // Empty amount, amount-other and currency strings, a null EMV transaction type and null
        // options are passed, and magstripe errors are ignored.
        LocalReadCardMessage commandRes = new LocalReadCardMessage(ReadCard(context, readerSlot, timeout, reqId, "", "", "", true,
                true, true, true, null, ReadCardCommand.Flow.FLOW_OFFLINE.getValue(), true, null));

        if (commandRes.getPan() != null) {
            // The hash is the hex of SHA-256 over the PAN, set only when the native read returned
            // a PAN.
            commandRes.setPanHash(HexConverter.toHex(MacCalculator.sha256(commandRes.getPan())));
        }

        commandRes.setCommandId(details.getCommandId());
        commandRes.setTerminalSN(termSN);
        commandRes.addSetVars(commandRes.buildSetVars());
        // An error still returns the message; the mediator is notified with its error code as
        // well.
        if (commandRes.hasError()) {
            router.getPaymentLogic().getCardReaderMediator().onError(commandRes.getErrorCode());
        }
        // The form result is cleared on both the success and the error path.
        router.getPaymentLogic().getTerminalFragmentLogic().setFormResult(null);

        return commandRes;
    }

    @Override
    public AriaCommand<BareCommandDetails> copy() {
        return new RZDLocalReadCardCommand(this);
    }

    @Override
    public long getTimeout() {
        // 45000 ms in total: 20 s plus 25 s.
        return 20 * 1000 + 25 * 1000;
    }
}
