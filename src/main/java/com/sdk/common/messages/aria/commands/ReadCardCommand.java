package com.sdk.common.messages.aria.commands;

import android.content.Context;
import android.util.Log;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.BaseCardReader;
import com.torrovik.cardterminal.hal.exception.cardreader.CardReaderException;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.AppConfig;
import com.sdk.common.entities.Option;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.messages.aria.common.ActivityCommand;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.messages.aria.common.TimeoutConstants;
import com.sdk.common.messages.aria.details.ReadCardCommandDetails;
import com.sdk.common.messages.terminal.ReadCardMessage;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.processing.transactioncontext.CommandExecutorTransactionContext;

import java.util.List;

/**
 * READ_CARD: shows the card form and reads the card natively (magstripe, chip or contactless, as
 * the details allow). The card stays with the reader until the next command that is not a read
 * calls stopReading.
 */
public class ReadCardCommand extends AriaCommand<ReadCardCommandDetails> implements ActivityCommand {
    static {
        System.loadLibrary("native4");
    }

    /**
     * Where the read card data goes: online to the host, offline into the local flow (the clear
     * PAN is then kept on the message).
     */
    public enum Flow {
        FLOW_ONLINE(0L),
        FLOW_OFFLINE(1L);

        private final long value;

        Flow(long value) {
            this.value = value;
        }

        public long getValue() {
            return value;
        }
    }

    public ReadCardCommand() {
    }

    public ReadCardCommand(ReadCardCommand other) {
        super(other);
    }

    protected native ReadCardMessage ReadCard(Context context, long slot, long timeout, String formId,
                                              String amount, String amountOther, String currency,
                                              boolean magstripe, boolean icc, boolean ctls, boolean manualEntry,
                                              String emvTrxType, long flow, boolean ignoreMagstripeError,
                                              Option[] options);

    /**
     * Turns the card reader off; a failure to do so is only logged.
     */
    public static void stopReading(StateRouter stateRouter) {
        try {
            AbstractTerminal.getInstance().getCardReader().disable();
        } catch (CardReaderException e) {
            Logger.instance().e("ReadCardCommand", Log.getStackTraceString(e));
        }
    }

    protected Flow getFlow() {
        return Flow.FLOW_ONLINE;
    }

    @Override
    public TerminalMessage execute(StateRouter stateRouter, CommandExecutorTransactionContext transactionContext) {
        return process(stateRouter, transactionContext);
    }

    /**
     * On Tap2Phone with contactless asked for and NFC switched off, the NFC notice is shown in the
     * form instead of the host's options.
     */
    public TerminalMessage process(StateRouter stateRouter, CommandExecutorTransactionContext transactionContext) {
        Context context = stateRouter.getGlobalManager().getContextProvider().getContext();
        stateRouter.getPaymentLogic().getWakeLockerMediator().acquire();

        boolean ctls = "1".equals(details.getCtls());
        List<Option> options = details.getOptions();
        BaseCardReader cardReader = AbstractTerminal.getInstance().getCardReader();
        if (AppConfig.isTap2Phone() && ctls && !cardReader.isEnableContactlessReader(context)) {
            options = new CertExpireOptionList(this);
        }

        ReadCardMessage message = ReadCard(context, -1, getTimeoutMillis(), details.getFormId(),
                details.getAmount(), details.getAmountOther(), details.getCurrency(),
                "1".equals(details.getMagstripe()), "1".equals(details.getIcc()), ctls,
                "1".equals(details.getManualEntry()), details.getEmvTrxType(), getFlow().getValue(),
                details.isIgnorMagstripeError(), options == null ? null : options.toArray(new Option[0]));

        message.setCommandId(details.getCommandId());
        message.setTerminalSN(AbstractTerminal.getInstance().getSN());
        message.addSetVars(message.getReadCardMessageSetVars());

        if (message.hasError()) {
            stateRouter.getPaymentLogic().getCardReaderMediator().onError(message.getErrorCode());
        } else {
            stateRouter.getPaymentLogic().getCardReaderMediator().setCardData(message.getPanMasked());
        }
        stateRouter.getPaymentLogic().getTerminalFragmentLogic().setFormResult(null);
        return message;
    }

    @Override
    public AriaCommand copy() {
        return new ReadCardCommand(this);
    }

    @Override
    public long getTimeout() {
        return TimeoutConstants.READ_CARD_TIMEOUT_MS;
    }
}
