/*
 * Ends the current activity when a force stop is requested, by logging the request and calling
 * finish on the activity manager reached through the state router.
 */
package com.sdk.common.logics.standard;

import com.torrovik.utils.logger.Logger;
import com.sdk.common.logics.common.cashboxlogic.CashboxLogic;

public class ForceStopLogic<SR extends StandardStateRouter> extends CashboxLogic<SR> {
    private static final String TAG = "ForceStopLogic";

    public ForceStopLogic(SR stateRouter) {
        super(stateRouter);
    }

    @Override
    public void forceStop() {
        Logger.instance().d(TAG, "onClickForceStop");

        stateRouter.getGlobalManager().getActivityManager().finish();
    }
}
