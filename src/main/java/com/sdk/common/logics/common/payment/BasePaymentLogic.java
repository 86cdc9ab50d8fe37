/*
 * Base of the payment logics: it starts the host message loop and the cashbox, tracks an init
 * flag, and owns one card reader mediator and one wake-lock mediator per instance. initPayment
 * passes a single CommandExecutorTransactionContext to MessageProcessor, Processor and
 * EcrProcessor, posts an IdleMode event, and only then starts the cashbox, so setCashboxLogic must
 * be called before it. The static ourInstance and instanceLock are left to subclasses for their
 * singleton, and clearInstance only drops the reference.
 */
package com.sdk.common.logics.common.payment;

import android.content.Context;
import android.util.Log;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.BaseLED;
import com.sdk.common.logics.common.InitLogic;
import com.sdk.common.logics.common.cashboxlogic.CashboxLogic;
import com.sdk.common.logics.common.terminalfragmentlogic.TerminalFragmentLogic;
import com.sdk.common.processing.EcrProcessor;
import com.sdk.common.processing.MessageProcessor;
import com.sdk.common.processing.Processor;
import com.sdk.common.processing.events.IdleMode;
import com.sdk.common.processing.transactioncontext.CommandExecutorTransactionContext;
import com.sdk.common.processing.transactioncontext.EcrTransactionContext;
import com.sdk.common.services.aria.CommandServiceFactory;
import com.torrovik.utils.logger.Logger;
import com.torrovik.cardterminal.hal.InitCallback;

import org.greenrobot.eventbus.EventBus;

/**
 * Shared part of the payment logics: builds the host message loop (MessageProcessor, Processor,
 * EcrProcessor) and starts the cashbox, and holds the form, card and wake-lock mediators.
 */
public abstract class BasePaymentLogic implements InitLogic {
    private static final String TAG = "BasePaymentLogic";

    /**
     * volatile so a reference set on one thread is seen on others; null until a subclass sets it
     * or after clearInstance.
     */
    protected static volatile BasePaymentLogic ourInstance = null;
    protected static final Object instanceLock = new Object();
    public static void clearInstance() {
        ourInstance = null;
    }

    protected final TerminalFragmentLogic terminalFragmentLogic;
    /**
     * Not final because it is set after construction through setCashboxLogic (StateRouter.init
     * does this); initPayment dereferences it, so it must be set first.
     */
    protected CashboxLogic<?> cashboxLogic;
    /**
     * The MessageProcessor obtained in initPayment, kept for subclasses; null before initPayment
     * runs.
     */
    protected MessageProcessor contextSwitcher;
    private final CardReaderMediator cardReaderMediator = new CardReaderMediator();
    private final WakeLockerMediator wakeLockerMediator = new WakeLockerMediator();
    /**
     * volatile so a value written by setInit on one thread is seen by isInit on another.
     */
    private volatile boolean isInit = false;

    public BasePaymentLogic(TerminalFragmentLogic terminalFragmentLogic) {
        this.terminalFragmentLogic = terminalFragmentLogic;
    }

    public boolean isInit() {
        return isInit;
    }

    public void setInit(boolean value) {
        isInit = value;
    }

    @Override
    public void setInitCallback(InitCallback callback) {
        // The payment logic reports through the state router, not through an init callback.
    }

    public void setCashboxLogic(CashboxLogic<?> cashboxLogic) {
        this.cashboxLogic = cashboxLogic;
    }

    /**
     * Sets the host services up from the stored settings.
     */
    protected void initServices(Context context) {
        try {
            CommandServiceFactory.init(context);
        } catch (Exception e) {
            // A failure is only logged at debug level and not rethrown, so initialisation carries
            // on without the services.
            Logger.instance().d(TAG, "initServices: " + Log.getStackTraceString(e));
        }
    }

    /**
     * SDK mode idles until an operation comes by intent; the standard mode keeps processing.
     */
    protected void initPayment(boolean sdk) {
        CommandExecutorTransactionContext transactionContext = new CommandExecutorTransactionContext();
        // All three processors get the same transaction context object, so they work on one shared
        // command state.
        contextSwitcher = MessageProcessor.getInstance(transactionContext);
        Processor.getInstance(transactionContext, contextSwitcher);
        EcrProcessor.getInstance(transactionContext, EcrTransactionContext.getInstance(), contextSwitcher);
        // sdk true posts INTENT and false posts NO_INTENT; the event goes out before the cashbox
        // is started.
        EventBus.getDefault().post(new IdleMode(sdk ? IdleMode.Mode.INTENT : IdleMode.Mode.NO_INTENT));
        cashboxLogic.start();
    }

    protected void cancelLEDs() {
        BaseLED led = AbstractTerminal.getInstance().getLED();
        // Terminals with no LED object or no LEDs are skipped; otherwise every LED type is
        // switched off.
        if (led != null && led.hasLED()) {
            for (BaseLED.LED_TYPE type : BaseLED.LED_TYPE.values()) {
                led.controlLED(type, BaseLED.LED_COLOR.LED_OFF);
            }
        }
    }

    public TerminalFragmentLogic getTerminalFragmentLogic() {
        return terminalFragmentLogic;
    }

    public CardReaderMediator getCardReaderMediator() {
        return cardReaderMediator;
    }

    public WakeLockerMediator getWakeLockerMediator() {
        return wakeLockerMediator;
    }
}
