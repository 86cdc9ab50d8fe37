/*
 * Wires the standard app flow and switches between the init and payment logics. getInstance builds
 * the router once, creates the terminal fragment logic and registers a force-stop logic, an
 * InitLogic and a PaymentLogic with it. onSuccess stops the current logic and flips to the other
 * one, re-running init and start. onFail either reports an initialization failure or falls back
 * from payment to init. onDestroy tears down, force-stops the cashbox and notifies the activity
 * manager.
 */
package com.sdk.common.logics.standard;

import androidx.appcompat.app.AppCompatActivity;

import com.torrovik.cardterminal.hal.InitCallback;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.AppConfig;
import com.sdk.common.logics.common.ConfigProvider;
import com.sdk.common.logics.common.entities.LogicConfig;
import com.sdk.common.logics.common.globalmanager.GlobalManager;
import com.sdk.common.logics.common.router.Router;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.logics.common.staterouter.StateRouterErrors;
import com.sdk.common.logics.common.staterouter.StateRouterException;
import com.sdk.common.logics.common.terminalfragmentlogic.DefaultTerminalFragmentLogic;
import com.sdk.common.processing.events.InitFailedEvent;

import org.greenrobot.eventbus.EventBus;

public class StandardStateRouter extends StateRouter {
    private static final String TAG = "StandardStateRouter";

    public static StandardStateRouter getInstance(GlobalManager globalManager) {
        if (ourInstance == null) {
            synchronized (instanceLock) {
                if (ourInstance == null) {
                    StandardStateRouter router = new StandardStateRouter();
                    // The instance is published before init so that the logics created below
                    // receive this router.
                    ourInstance = router;

                    DefaultTerminalFragmentLogic terminalFragmentLogic = DefaultTerminalFragmentLogic.create(router,
                            router,
                            globalManager.getActivityManager());

                    // The two null slots are left empty; the router itself serves as InitLogic's
                    // ActionResult.
                    ourInstance.init(
                            globalManager,
                            new ForceStopLogic<>((StandardStateRouter) ourInstance),
                            null,
                            null,
                            InitLogic.getInstance(ourInstance),
                            PaymentLogic.getInstance(terminalFragmentLogic)
                    );
                }
            }
        }

        return (StandardStateRouter) ourInstance;
    }

    @Override
    public void onResume(LogicConfig config, InitCallback callback) {
        Logger.instance().d(TAG, "onResume");

        // Only in launcher mode is the activity manager told about resume; the shared default
        // resume runs in every case.
        if (AppConfig.isLauncher()) {
            globalManager.getActivityManager().onResume();
        }

        defaultResume(config, callback);
    }

    @Override
    public void onDestroy(AppCompatActivity activity) {
        Logger.instance().d(TAG, "onDestroy");

        defaultDestroy();
        cashboxLogic.forceStop();
        globalManager.getActivityManager().onDestroy();
    }

    @Override
    public void onSuccess() {
        Logger.instance().d(TAG, "onSuccess");

        final LogicConfig config = ConfigProvider.getConfig();

        // The running logic is always stopped first, whichever branch follows.
        initializer.stop();

        if (isInitLogic()) {
            changeLogic(ActiveLogic.PAYMENT);
            initializer.init(config);
            initializer.start();
        } else if (isPaymentLogic()) {
            changeLogic(ActiveLogic.INIT);
            initializer.init(config);
            initializer.start();
            initLogic.getRouter().navigate(Router.Event.START_UP, false, null);
        }
    }

    @Override
    public void onFail() {
        Logger.instance().d(TAG, "onFail");

        final LogicConfig config = ConfigProvider.getConfig();

        initializer.stop();

        // Failures before the terminal itself initialized fall through both branches and do
        // nothing beyond stopping the logic.
        if (isInitLogic() && isSuccessTerminalInit()) {
            // During init, the failure is broadcast as an InitFailedEvent instead of switching
            // logic.
            EventBus.getDefault().post(new InitFailedEvent(new StateRouterException(StateRouterErrors.INITIALIZATION_FAIL)));
        } else if (isPaymentLogic() && isSuccessTerminalInit()) {
            changeLogic(ActiveLogic.INIT);
            initializer.init(config);
            initializer.start();
            initLogic.getRouter().navigate(Router.Event.START_UP, false, null);
        }
    }
}
