package com.sdk.common.logics.common.router;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.torrovik.utils.logger.Logger;
import com.sdk.common.BaseActivity;
import com.sdk.common.logics.common.activitymanager.ActivityManager;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.ui.fragment.LayoutFragment;

/**
 * The standard mode's screens, each a form (layout_<name>) shown in the activity on screen:
 * start-up leads to the standby form 188 and on to the payment logic, missing or foreign
 * certificates to their notice, the menu to the settings form.
 */
public class FormRouter implements Router {
    private static final String TAG = "FormRouter";

    public static final String FORM_STANDBY = "188";
    public static final String FORM_NO_CERTS = "no_certs";
    public static final String FORM_LOAD_CERTS = "load_certs";
    public static final String FORM_MENU = "menu";

    private final ActivityManager activityManager;

    public FormRouter(ActivityManager activityManager) {
        this.activityManager = activityManager;
    }

    public static String formOf(Screen screen) {
        return FORM_MENU;
    }

    public static String formOf(Event event) {
        switch (event) {
            case LOAD_CERTS:
                return FORM_LOAD_CERTS;
            case NO_CERTS:
                return FORM_NO_CERTS;
            case START_UP:
            default:
                return FORM_STANDBY;
        }
    }

    @Override
    public void navigate(Screen screen, boolean push, Bundle args) {
        show(formOf(screen), push);
    }

    /**
     * Start-up is where the init logic hands over: after the standby form the state router moves
     * to the payment logic, which starts the host message loop.
     */
    @Override
    public void navigate(Event event, boolean push, Bundle args) {
        show(formOf(event), push);
        if (event == Event.START_UP) {
            new Handler(Looper.getMainLooper()).post(() -> StateRouter.getInstance().onSuccess());
        }
    }

    private void show(String form, boolean push) {
        Activity activity = activityManager.getCurrentActivity();
        if (!(activity instanceof BaseActivity)) {
            Logger.instance().w(TAG, "No activity to show form " + form);
            return;
        }
        Logger.instance().d(TAG, "Navigate to form " + form);
        ((BaseActivity) activity).replaceFragment(LayoutFragment.newInstance(form, null), push);
    }
}
