package com.torrovik.cardterminal;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.InitCallback;
import com.torrovik.cardterminal.hal.tap2phone.Tap2PhoneTerminal;
import com.torrovik.utils.logger.Logger;
import com.sdk.R;
import com.sdk.common.AppConfig;
import com.sdk.common.BaseActivity;
import com.sdk.common.logics.common.globalmanager.GlobalManager;
import com.sdk.common.logics.common.router.FormRouter;
import com.sdk.common.logics.common.router.Router;
import com.sdk.common.logics.standard.StandardStateRouter;

import appconfig.InitConfig;

/**
 * The launcher (standard mode): sets the app up from its config, then runs the init logic through
 * the standard state router, which shows the screen the certificate check leads to.
 */
public class MainActivity extends BaseActivity {
    private static final String TAG = "MainActivity";

    private Router router;
    private StandardStateRouter stateRouter;

    private final InitCallback initCallback = new InitCallback() {
        @Override
        public void onSuccess() {
            Logger.instance().i(TAG, "Init succeeded");
        }

        @Override
        public void onError(Throwable error) {
            Logger.instance().e(TAG, "Init failed: " + error);
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        AppConfig.setApplicationId(getPackageName());
        AppConfig.setLauncher(true);
        // the terminal model the device is, else the soft-POS when the build is one
        AppConfig.setTap2Phone(false);
        AppConfig.setFlavor(null);
        if (AbstractTerminal.getInstance() == null) {
            AppConfig.setTap2Phone(getResources().getBoolean(R.bool.tap2phone));
        }
        // the build flavour, as the SDK's host app gives it: the emulator build is the soft-POS
        AppConfig.setFlavor(AbstractTerminal.getInstance() instanceof Tap2PhoneTerminal ? "Emulator" : "Terminal");
        Logger.instance(getApplicationContext());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdk_activity_main);
        GlobalManager globalManager = GlobalManager.getInstance();
        router = new FormRouter(globalManager.getActivityManager());
        stateRouter = StandardStateRouter.getInstance(globalManager);
    }

    @Override
    protected void onResume() {
        super.onResume();
        stateRouter.onResume(new InitConfig(this, router, getIntent()), initCallback);
    }

    @Override
    protected void onDestroy() {
        stateRouter.onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected Router getRouter() {
        return router;
    }
}
