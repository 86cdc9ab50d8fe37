package com.sdk.common.logics.common.terminalfragmentlogic;

import android.app.Activity;

import com.torrovik.common.ErrorCode;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.BaseActivity;
import com.sdk.common.entities.Option;
import com.sdk.common.logics.common.activitymanager.ActivityManager;
import com.sdk.common.logics.common.staterouter.ActionResult;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.ui.FormResult;
import com.sdk.common.ui.fragment.LayoutFragment;

import java.util.List;

/**
 * Shows the server's forms (LayoutFragment with layout_<id>) in the activity on screen and hands
 * the waiting command the user's FormResult.
 */
public class TerminalFragmentLogic {
    private static final String TAG = "TerminalFragmentLogic";

    public static TerminalFragmentLogic create(ActionResult actionResult, StateRouter stateRouter,
                                               ActivityManager activityManager) {
        return new TerminalFragmentLogic(actionResult, stateRouter, activityManager);
    }

    protected final ActionResult actionResult;
    protected final StateRouter stateRouter;
    protected final ActivityManager activityManager;

    private final Object resultLock = new Object();
    private FormResult formResult;
    private volatile boolean sandwichWasClicked;

    protected TerminalFragmentLogic(ActionResult actionResult, StateRouter stateRouter,
                                    ActivityManager activityManager) {
        this.actionResult = actionResult;
        this.stateRouter = stateRouter;
        this.activityManager = activityManager;
    }

    /**
     * Shows the form and blocks until the user answers or the timeout (ms) runs out. Never
     * returns null: a timeout gives ERROR_USER_TIMEOUT, no activity ERROR_ACTIVITY_IS_NULL.
     */
    public FormResult showFormWithResult(int formId, List<Option> options, long timeout) {
        if (!show(formId, options)) {
            return new FormResult("", "", ErrorCode.Code.ERROR_ACTIVITY_IS_NULL.code());
        }
        long deadline = System.currentTimeMillis() + timeout;
        synchronized (resultLock) {
            try {
                while (formResult == null) {
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) {
                        Logger.instance().d(TAG, "Form " + formId + " timed out");
                        return new FormResult("", "", ErrorCode.Code.ERROR_USER_TIMEOUT.code());
                    }
                    resultLock.wait(left);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return new FormResult("", "", ErrorCode.Code.ERROR_USER_CANCELLED.code());
            }
            FormResult result = formResult;
            formResult = null;
            return result;
        }
    }

    public void showForm(int formId) {
        show(formId, null);
    }

    public void showFormAsync(int formId, List<Option> options) {
        show(formId, options);
    }

    /**
     * The user's answer to the form on show, or null while there is none; for callers that poll.
     */
    public FormResult getFormResult() {
        synchronized (resultLock) {
            return formResult;
        }
    }

    /**
     * Passes the user's answer to the waiting showFormWithResult; null clears a pending answer.
     */
    public void setFormResult(FormResult result) {
        Logger.instance().d(TAG, "setFormResult: " + result);
        synchronized (resultLock) {
            formResult = result;
            resultLock.notifyAll();
        }
    }

    public void setSandwichWasClicked(boolean clicked) {
        sandwichWasClicked = clicked;
    }

    public boolean isSandwichWasClicked() {
        return sandwichWasClicked;
    }

    public void onClickSandwich() {
        Logger.instance().d(TAG, "onClickSandwich");
        sandwichWasClicked = true;
    }

    /**
     * An answer to an earlier form is dropped when a new form is shown.
     */
    private boolean show(int formId, List<Option> options) {
        synchronized (resultLock) {
            formResult = null;
        }
        Activity activity = activityManager.getCurrentActivity();
        if (!(activity instanceof BaseActivity)) {
            Logger.instance().w(TAG, "No activity to show form " + formId);
            return false;
        }
        Logger.instance().d(TAG, "Show form " + formId);
        ((BaseActivity) activity).replaceFragment(LayoutFragment.newInstance(String.valueOf(formId), options), false);
        return true;
    }
}
