/*
 * Handles a force-stop click according to which logic is active. During payment it sets the
 * router's flag so the cashbox is stopped later, in SdkStateRouter.onDestroy, and posts a
 * user-cancelled form result to the terminal fragment. During init it finishes the activity, runs
 * the inherited stop, and then releases the activity manager.
 */
package com.sdk.common.logics.sdk;

import com.torrovik.common.ErrorCode;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.logics.common.cashboxlogic.CashboxLogic;
import com.sdk.common.ui.FormResult;

public class ForceStopLogic<SR extends SdkStateRouter> extends CashboxLogic<SR> {

    private static final String TAG = "ForceStopLogic";

    public ForceStopLogic(SR states) {
        super(states);
    }

    @Override
    public void onClickForceStop() {
        Logger.instance().d(TAG, "onClickForceStop");

        if (stateRouter.isPaymentLogic()) {
            ((SdkStateRouter) stateRouter).setStopCashboxOnDestroy(true);
            stateRouter.getPaymentLogic().getTerminalFragmentLogic().setFormResult(new FormResult("", "",
                    ErrorCode.Code.ERROR_USER_CANCELLED.code()));
        } else if (stateRouter.isInitLogic()) {
            stateRouter.getGlobalManager().getActivityManager().finish();
            super.onClickForceStop();
            stateRouter.getGlobalManager().getActivityManager().release();
        }

    }
}
