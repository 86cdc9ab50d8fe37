package com.sdk.common.logics.common.cashboxlogic;

import com.torrovik.utils.logger.Logger;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.processing.transactioncontext.EcrTransactionContext;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The cash-register side of the payment logic: started with the payment logic, stopped on a
 * finish or a forced stop. Its ECR request of the running operation lives in
 * EcrTransactionContext.
 */
public class CashboxLogic<SR extends StateRouter> {
    private static final String TAG = "CashboxLogic";

    protected final SR stateRouter;
    private final AtomicBoolean running = new AtomicBoolean(false);

    public CashboxLogic(SR stateRouter) {
        this.stateRouter = stateRouter;
    }

    public void start() {
        if (running.compareAndSet(false, true)) {
            Logger.instance().d(TAG, "start");
        }
    }

    public void stop() {
        if (running.compareAndSet(true, false)) {
            Logger.instance().d(TAG, "stop");
        }
        reset();
    }

    public boolean isRunning() {
        return running.get();
    }

    /**
     * Drops the ECR request and result of the last operation.
     */
    public void reset() {
        EcrTransactionContext.getInstance().setEcrCommand(null);
        EcrTransactionContext.getInstance().setEcrResult(null);
    }

    public void forceStop() {
        onClickForceStop();
    }

    public void onClickForceStop() {
        Logger.instance().d(TAG, "onClickForceStop");
        stop();
    }
}
