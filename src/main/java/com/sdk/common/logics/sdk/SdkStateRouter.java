/*
 * Specialises StateRouter for the SDK as a lazily created singleton wired with ForceStopLogic,
 * SdkOnboardingMediator, IntentResponseMediator, SdkInitLogic and SdkPaymentLogic. On resume it
 * chooses which config to use. On destroy it performs a force stop that ForceStopLogic deferred.
 * Initializer success or failure switches the active logic between init and payment.
 */
package com.sdk.common.logics.sdk;

import androidx.appcompat.app.AppCompatActivity;

import com.torrovik.cardterminal.hal.InitCallback;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.logics.common.ConfigProvider;
import com.sdk.common.logics.common.entities.LogicConfig;
import com.sdk.common.logics.common.globalmanager.GlobalManager;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.logics.common.terminalfragmentlogic.TerminalFragmentLogic;

import java.util.concurrent.atomic.AtomicBoolean;

public class SdkStateRouter extends StateRouter {
    private static final String TAG = SdkStateRouter.class.getSimpleName();

    /**
     * Set by ForceStopLogic during payment, then read and cleared in onDestroy.
     */
    protected final AtomicBoolean stopCashboxOnDestroy = new AtomicBoolean(false);

    /**
     * The globalManager argument matters only on the first call, and later calls return the
     * existing instance and ignore it. ourInstance is assigned before init, because the logic
     * objects passed to init are constructed with the router.
     */
    public static SdkStateRouter getInstance(GlobalManager globalManager) {
        if (ourInstance == null) {

            synchronized (instanceLock) {
                if (ourInstance == null) {

                    SdkStateRouter router = new SdkStateRouter();
                    ourInstance = router;

                    TerminalFragmentLogic terminalFragmentLogic = TerminalFragmentLogic.create(
                                    router,
                                    router,
                                    globalManager.getActivityManager()
                            );

                    ourInstance.init(
                            globalManager,
                            new ForceStopLogic<>((SdkStateRouter) ourInstance),
                            new SdkOnboardingMediator(),
                            new IntentResponseMediator(ourInstance),
                            SdkInitLogic.getInstance(ourInstance),
                            SdkPaymentLogic.getInstance(terminalFragmentLogic)
                    );
                }

            }

        }
        return (SdkStateRouter) ourInstance;
    }

    public void setStopCashboxOnDestroy(boolean value) {
        this.stopCashboxOnDestroy.set(value);
    }

    @Override
    public void onResume(LogicConfig logicConfig, InitCallback initCallback)  {
        Logger.instance().d(TAG, "onResume");

        // An SDKConfig is used as given. Any other config contributes only its activity to the
        // config from ConfigProvider.
        LogicConfig config = ConfigProvider.getConfig();
        if (logicConfig instanceof SDKConfig) {
            config = logicConfig;
        } else {
            config.setActivity(logicConfig.getActivity());
        }

        defaultResume(config, initCallback);
    }

    @Override
    public void onDestroy(AppCompatActivity a)  {
        Logger.instance().d(TAG, "onDestroy");

        defaultDestroy();

        // The flag is cleared before stopping, so a later destroy does not stop the cashbox a
        // second time.
        if (stopCashboxOnDestroy.get()) {
            stopCashboxOnDestroy.set(false);

            cashboxLogic.onClickForceStop();
            globalManager.getActivityManager().release();

        }
    }

    @Override
    public void onSuccess() {
        Logger.instance().d(TAG, "onSuccess");

        // The initializer is reset before the switch. Success moves init to payment and payment
        // back to init.
        initializer.reset();

        if (isInitLogic()) {
            changeLogic(ActiveLogic.PAYMENT);
        } else if (isPaymentLogic()) {
            changeLogic(ActiveLogic.INIT);
        }
    }

    @Override
    public void onFail() {
        Logger.instance().d(TAG, "onFail");

        initializer.reset();

        // Failure switches logic only when isSuccessTerminalInit() is true; otherwise the active
        // logic stays the same.
        if (isInitLogic() && isSuccessTerminalInit()) {
            changeLogic(ActiveLogic.PAYMENT);
        } else if (isPaymentLogic() && isSuccessTerminalInit()) {
            changeLogic(ActiveLogic.INIT);
        }
    }
}
