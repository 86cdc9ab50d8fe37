/*
 * A standard-mode subclass that adds no behaviour: it forwards its three arguments to
 * TerminalFragmentLogic and uses its form display and result waiting unchanged.
 */
package com.sdk.common.logics.common.terminalfragmentlogic;

import com.sdk.common.logics.common.activitymanager.ActivityManager;
import com.sdk.common.logics.common.staterouter.ActionResult;
import com.sdk.common.logics.common.staterouter.StateRouter;

/**
 * The form logic of the standard (launcher) mode.
 */
public class DefaultTerminalFragmentLogic extends TerminalFragmentLogic {

    /**
     * A static factory like TerminalFragmentLogic.create, but returning this subtype; the
     * constructor stays protected so subclasses can extend it.
     */
    public static DefaultTerminalFragmentLogic create(ActionResult actionResult, StateRouter stateRouter,
                                                      ActivityManager activityManager) {
        return new DefaultTerminalFragmentLogic(actionResult, stateRouter, activityManager);
    }

    protected DefaultTerminalFragmentLogic(ActionResult actionResult, StateRouter stateRouter,
                                           ActivityManager activityManager) {
        super(actionResult, stateRouter, activityManager);
    }
}
