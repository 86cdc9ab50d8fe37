/*
 * Prepares and drives the payment logic. init runs once: it stores the config, cancels LEDs,
 * initializes services and payment, then marks itself initialized synchronously. start and stop
 * mirror each other. start clears the sandwich flag, resets the cashbox, posts a processing-on
 * event and starts the context switcher. stop stops the switcher, posts processing-off and an ECR
 * result with no payload, and cancels LEDs except for one vendor.
 */
package com.sdk.common.logics.standard;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.logics.common.ConfigProvider;
import com.sdk.common.logics.common.entities.LogicConfig;
import com.sdk.common.logics.common.payment.BasePaymentLogic;
import com.sdk.common.logics.common.terminalfragmentlogic.TerminalFragmentLogic;
import com.sdk.common.processing.events.EcrResultEvent;
import com.sdk.common.processing.events.ProcessingStateEvent;

import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

public class PaymentLogic extends BasePaymentLogic {
    private static final String TAG = "PaymentLogic";

    /**
     * Only the first call builds the instance; later calls return it and ignore their argument.
     */
    public static PaymentLogic getInstance(TerminalFragmentLogic terminalFragmentLogic) {
        if (ourInstance == null) {
            synchronized (instanceLock) {
                if (ourInstance == null) {
                    ourInstance = new PaymentLogic(terminalFragmentLogic);
                }
            }
        }

        return (PaymentLogic) ourInstance;
    }

    public PaymentLogic(TerminalFragmentLogic terminalFragmentLogic) {
        super(terminalFragmentLogic);
    }

    @Override
    public void init(LogicConfig config) {
        if (isInit()) {
            return;
        }

        Logger.instance().d(TAG, "Start initialization");

        // save global config values
        ConfigProvider.setConfig(config);

        final Context context = config.getActivity().getApplicationContext();

        cancelLEDs();

        initServices(context);

        initPayment(false);

        // Unlike InitLogic, success is recorded here directly, so a second init call returns at
        // the isInit check.
        setInit(true);

        Logger.instance().d(TAG, "Initialization is success");
    }

    @Override
    public void start() {
        Logger.instance().d(TAG, "Start logic");

        terminalFragmentLogic.setSandwichWasClicked(false);

        cashboxLogic.reset();

        EventBus.getDefault().post(new ProcessingStateEvent(true));

        // The context switcher may be absent; both start and stop skip it when null.
        if (contextSwitcher != null) {
            contextSwitcher.start();
        }
    }

    @Override
    public void stop() {
        Logger.instance().d(TAG, "Stop logic");

        if (contextSwitcher != null) {
            contextSwitcher.stop();
        }

        EventBus.getDefault().post(new ProcessingStateEvent(false));

        // Posts an ECR result with no payload each time payment logic stops.
        EventBus.getDefault().post(new EcrResultEvent(null));

        // The "dorvafen" vendor keeps its LEDs on stop; every other vendor has them cancelled.
        if (!Objects.equals(AbstractTerminal.getInstance().getVendor(), "dorvafen")) {
            cancelLEDs();
        }
    }
}
