/*
 * Base of the mode's state router, a singleton whose ourInstance subclasses set, holding the
 * shared parts and choosing which InitLogic runs: the init logic or the payment logic. init stores
 * the parts, gives the same cashbox logic to the global manager and to the payment logic, and
 * makes INIT active. Subclasses implement onResume, onDestroy and the ActionResult callbacks;
 * defaultResume and defaultDestroy act on whichever logic changeLogic selected last.
 */
package com.sdk.common.logics.common.staterouter;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.torrovik.cardterminal.hal.InitCallback;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.logics.common.ConfigProvider;
import com.sdk.common.logics.common.InitLogic;
import com.sdk.common.logics.common.cashboxlogic.CashboxLogic;
import com.sdk.common.logics.common.entities.LogicConfig;
import com.sdk.common.logics.common.globalmanager.GlobalManager;
import com.sdk.common.logics.common.init.BaseInitLogic;
import com.sdk.common.logics.common.onboardingmediator.OnboardingMediator;
import com.sdk.common.logics.common.payment.BasePaymentLogic;
import com.sdk.common.logics.common.transactionmediator.TransactionMediator;

/**
 * Switches between the init and the payment logic of the running mode and hands the hosts the
 * shared parts (global manager, cashbox logic, mediators).
 */
public abstract class StateRouter implements ActionResult {
    private static final String TAG = "StateRouter";

    protected static volatile StateRouter ourInstance = null;
    protected static final Object instanceLock = new Object();

    /**
     * Returns null until a subclass sets ourInstance or after clearInstance, so callers such as
     * WakeLockerMediator need it set before they run.
     */
    public static StateRouter getInstance() {
        return ourInstance;
    }

    public static void clearInstance() {
        ourInstance = null;
    }

    public enum ActiveLogic {
        INIT,
        PAYMENT
    }

    public interface ActivityListener {
        void onActivityBackPressed();
    }

    protected GlobalManager globalManager;
    protected CashboxLogic<?> cashboxLogic;
    protected OnboardingMediator onboardingMediator;
    protected TransactionMediator transactionMediator;
    protected BaseInitLogic initLogic;
    protected BasePaymentLogic paymentLogic;
    protected InitLogic initializer;
    /**
     * volatile so isInitLogic and isPaymentLogic on other threads see the latest changeLogic.
     */
    private volatile ActiveLogic activeLogic;

    /**
     * A back press force-stops the cashbox; the lambda reads cashboxLogic when it runs, so it
     * needs init to have been called first.
     */
    private final ActivityListener activityListener = () -> cashboxLogic.onClickForceStop();

    public void init(GlobalManager globalManager,
                     CashboxLogic<?> cashboxLogic,
                     OnboardingMediator onboardingMediator,
                     TransactionMediator transactionMediator,
                     BaseInitLogic initLogic,
                     BasePaymentLogic paymentLogic) {
        this.globalManager = globalManager;
        this.cashboxLogic = cashboxLogic;
        this.onboardingMediator = onboardingMediator;
        this.transactionMediator = transactionMediator;
        this.initLogic = initLogic;
        this.paymentLogic = paymentLogic;

        // Both get the same instance, so the cashbox that the payment logic's initPayment starts
        // is the one the global manager holds.
        globalManager.setCashboxLogic(cashboxLogic);
        paymentLogic.setCashboxLogic(cashboxLogic);

        // Every init starts in INIT, so initializer is the init logic until changeLogic(PAYMENT)
        // is called.
        changeLogic(ActiveLogic.INIT);
    }

    public abstract void onResume(LogicConfig config, InitCallback callback);

    public abstract void onDestroy(AppCompatActivity activity);

    /**
     * Stores the config, registers the global receivers and runs the active logic.
     */
    protected void defaultResume(LogicConfig config, InitCallback callback) {
        // The config is stored first because defaultDestroy reads it back from ConfigProvider to
        // unregister.
        ConfigProvider.setConfig(config);
        Context context = config.getActivity().getApplicationContext();
        globalManager.getActivityManager().setContext(context);
        // Receivers are registered on the application context, the same context defaultDestroy
        // unregisters from.
        globalManager.register(context);
        // Callback, then init with the config, then start, so the callback is in place before the
        // logic runs; BasePaymentLogic ignores it.
        initializer.setInitCallback(callback);
        initializer.init(config);
        initializer.start();
    }

    /**
     * Stops the active logic and releases the global receivers.
     */
    protected void defaultDestroy() {
        initializer.stop();
        LogicConfig config = ConfigProvider.getConfig();
        // Unregistering is skipped when no config or activity was stored.
        if (config != null && config.getActivity() != null) {
            globalManager.unregister(config.getActivity().getApplicationContext());
        }
    }

    public void changeLogic(ActiveLogic logic) {
        Logger.instance().d(TAG, "changeLogic: " + logic);
        activeLogic = logic;
        // Any value other than INIT selects the payment logic.
        initializer = (logic == ActiveLogic.INIT) ? initLogic : paymentLogic;
    }

    public boolean isInitLogic() {
        return activeLogic == ActiveLogic.INIT;
    }

    public boolean isPaymentLogic() {
        return activeLogic == ActiveLogic.PAYMENT;
    }

    public boolean isSuccessTerminalInit() {
        // Reports the init logic's own flag, whichever logic is active.
        return initLogic.isInit();
    }

    public GlobalManager getGlobalManager() {
        return globalManager;
    }

    public BasePaymentLogic getPaymentLogic() {
        return paymentLogic;
    }

    public BaseInitLogic getInitLogic() {
        return initLogic;
    }

    public CashboxLogic<?> getCashboxLogic() {
        return cashboxLogic;
    }

    public OnboardingMediator getOnboardingMediator() {
        return onboardingMediator;
    }

    public TransactionMediator getTransactionMediator() {
        return transactionMediator;
    }

    public ActivityListener getActivityListener() {
        return activityListener;
    }
}
