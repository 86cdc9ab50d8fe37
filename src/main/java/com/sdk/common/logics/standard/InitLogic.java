/*
 * Initializes the terminal hardware layer once, then routes the app by certificate state. init
 * stores the config globally, takes the router from it and hands an InitCallback to the terminal.
 * On success the callback runs post-init, checks certificates (which navigates to LOAD_CERTS,
 * START_UP or NO_CERTS) and only then reports success. Errors are reported as failure. start later
 * reads the stored config to decide whether to open the settings menu.
 */
package com.sdk.common.logics.standard;

import android.content.Context;
import android.content.Intent;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.InitCallback;
import com.torrovik.common.EncryptPreferences;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.logics.common.ConfigProvider;
import com.sdk.common.logics.common.entities.LogicConfig;
import com.sdk.common.logics.common.init.BaseInitLogic;
import com.sdk.common.logics.common.init.PreferencesStore;
import com.sdk.common.logics.common.router.Router;
import com.sdk.common.logics.common.staterouter.ActionResult;
import com.sdk.common.rkl.CertStore;

import appconfig.InitConfig;

public class InitLogic extends BaseInitLogic {
    private static final String TAG = "InitLogic";

    /**
     * Double-checked lock over the shared instance; once an instance exists, the result argument
     * is ignored and the existing one is returned.
     */
    public static InitLogic getInstance(ActionResult result) {
        if (ourInstance == null) {
            synchronized (instanceLock) {
                if (ourInstance == null) {
                    ourInstance = new InitLogic(result);
                }
            }
        }

        return (InitLogic) ourInstance;
    }

    public InitLogic(ActionResult result) {
        super(result);
    }

    private void openSettingsIfRequested(Intent intent) {
        // A missing intent, or one without the SETTINGS extra, leaves navigation unchanged; only
        // an explicit true opens the menu.
        if (intent != null && intent.getBooleanExtra("SETTINGS", false)) {
            router.navigate(Router.Screen.MENU, true, null);
        }
    }

    @Override
    public void init(LogicConfig config) {
        if (isInit()) {
            return;
        }

        Logger.instance().d(TAG, "Start initialization");

        final Context context = config.getActivity().getApplicationContext();

        // Precondition: config must be an InitConfig, otherwise this cast throws
        // ClassCastException.
        InitConfig appInitConfig = (InitConfig) config;

        // save global config values
        ConfigProvider.setConfig(config);

        router = appInitConfig.getRouter();

        // Certificate routing happens before successInit, so the navigation event is issued before
        // success is reported to the ActionResult.
        final InitCallback initCallback = new InitCallback() {
            @Override
            public void onSuccess() {
                postTerminalInit(context, false);
                checkCertificates(context);
                successInit(TAG);
            }

            @Override
            public void onError(Throwable error) {
                failureInit(TAG, error);
            }
        };

        AbstractTerminal.getInstance().init(context, new PreferencesStore(), new EncryptPreferences(), initCallback);
    }

    @Override
    public void start() {
        Logger.instance().d(TAG, "Start logic");

        // Reads ConfigProvider.config as set in init, so start must follow init.
        final Intent intent = ((InitConfig) ConfigProvider.config).getIntent();

        openSettingsIfRequested(intent);

    }

    @Override
    public void stop() {
        Logger.instance().d(TAG, "Stop logic");

    }

    protected void checkCertificates(final Context context) {
        if (CertStore.isValid(context)) {
            if (!CertStore.isSerialMatching(context)) {
                Logger.instance().i(TAG, "Certificate`s CN is not equal terminal`s SN. Need to reload certificates");

                router.navigate(Router.Event.LOAD_CERTS, false, null);
            } else {
                Logger.instance().i(TAG, "Certificates are valid. Ready to start");

                router.navigate(Router.Event.START_UP, false, null);
            }
        } else {
            Logger.instance().w(TAG, "Certificates are not valid");

            router.navigate(Router.Event.NO_CERTS, false, null);
        }
    }
}
