/*
 * Provides the steps shared by initialisation logic. postTerminalInit sets up the key loader,
 * databases, config files, optional certificates, the native layer, the error reporter and
 * translations in a fixed order. successInit and failureInit set the init flag and notify the
 * InitCallback, and failure also calls actionResult.onFail. When the stored API version differs,
 * the version is updated, the hash file is removed and a default remote-config connection is
 * saved. saveAriaConnection writes a connection row on a worker thread while the caller waits, and
 * adds it only when no stored row matches.
 */
package com.sdk.common.logics.common.init;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.InitCallback;
import com.torrovik.common.utils.FilesUtils;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.SentryReporter;
import com.sdk.common.Translator;
import com.sdk.common.logics.common.ConfigProvider;
import com.sdk.common.logics.common.InitLogic;
import com.sdk.common.logics.common.router.DefaultRouter;
import com.sdk.common.logics.common.router.Router;
import com.sdk.common.logics.common.staterouter.ActionResult;
import com.sdk.common.rkl.RemoteKeyLoader;
import com.sdk.common.services.DatabaseService;
import com.sdk.common.services.aria.AriaDatabaseService;
import com.sdk.common.services.aria.remoteconfig.AriaRemoteConfig;
import com.sdk.common.utils.ApiVersionUtils;
import com.sdk.common.utils.CertAssetInstaller;
import com.sdk.common.utils.database.room.bankparameters.ConnectionParametersDao;
import com.sdk.common.utils.database.room.bankparameters.entities.ConnectionParameters;

import java.util.List;
import java.util.concurrent.CountDownLatch;

abstract public class BaseInitLogic extends ConfigProvider implements InitLogic {
    private static final String TAG = "BaseInitLogic";

    /**
     * Available to subclasses; clearInstance only drops the reference and stops nothing.
     */
    protected static volatile BaseInitLogic ourInstance = null;
    protected static final Object instanceLock = new Object();
    public static void clearInstance() {
        ourInstance = null;
    }

    protected final ActionResult actionResult;
    protected Router router = new DefaultRouter();
    private boolean isInit = false;
    /**
     * setInitCallback replaces null with a default, so the success and failure paths call the
     * callback without a null check.
     */
    protected InitCallback initCallback = new DefaultInitCallback();

    protected static native void InitNative(Context context);
    static {
        // The library is loaded when the class is initialised, before any InitNative call can run.
        System.loadLibrary("native4");
    }

    public BaseInitLogic(ActionResult actionResult) {
        this.actionResult = actionResult;
    }

    private void checkAppVersion(Context context) {
        // The install counts as fresh when the key loader holds no private key, which needs setRKL
        // to have run first, as postTerminalInit does.
        ApiVersionUtils.setFreshInstall(context, !hasOnboarding(context));
        if (ApiVersionUtils.isApiVersionChanged(context)) {
            Logger.instance().d(TAG, "API version has changed! Start update API version");
            ApiVersionUtils.updateApiVersion(context);
            FilesUtils.removeHashFile(context);
            saveAriaConnection(new ConnectionParameters(new AriaRemoteConfig(), context));
        }
    }

    private boolean hasOnboarding(Context context) {
        return AbstractTerminal.getInstance().getCryptoDevice().getRKL().hasPrivateKey(context);
    }

    public void setInit(boolean value) {
        isInit = value;
    }
    public boolean isInit() {
        return isInit;
    }

    @Override
    public void setInitCallback(InitCallback callback) {
        if (callback == null) {
            callback = new DefaultInitCallback();
        }
        initCallback = callback;
    }

    public void nailAddDefaultAriaConnection(Context context) {
        saveAriaConnection(new ConnectionParameters(new AriaRemoteConfig(), context));
    }

    protected void postTerminalInit(Context context, boolean certInstallNeccessarly) {
        // The key loader has to be set first, because checkAppVersion reads it through
        // hasOnboarding. Certificates are installed only when certInstallNeccessarly is true.
        AbstractTerminal.getInstance().getCryptoDevice().setRKL(new RemoteKeyLoader());
        AriaDatabaseService.getInstance().init(context);
        checkAppVersion(context);
        CertAssetInstaller.installConfFiles(context);
        if (certInstallNeccessarly) {
            CertAssetInstaller.installCerts(context);
        }
        InitNative(context);
        new SentryReporter().init(context);
        Translator.getInstance().load(context);
    }

    protected void successInit(String TAG) {
        setInit(true);
        initCallback.onSuccess();
        Logger.instance().d(TAG, "Initialization successful");
    }
    protected void failureInit(String TAG, Throwable throwable) {
        // Order of steps: clear the flag, notify the callback, report the failure to actionResult,
        // then log the throwable's message.
        setInit(false);
        initCallback.onError(throwable);
        actionResult.onFail();
        Logger.instance().d(TAG, "Initialization failed: " + throwable.getMessage());
    }

    protected void saveAriaConnection(ConnectionParameters newParams) {
        // A latch of 1 blocks this method until the worker thread finishes its database work.
        final CountDownLatch latch = new CountDownLatch(1);

        new Thread(() -> {
            ConnectionParametersDao dao = DatabaseService.getInstance().getService().connectionParametersDao();
            List<ConnectionParameters> connections = dao.getAll();

            // For example, with two stored rows where one isSame as newParams, nothing is added;
            // with an empty table, newParams is added directly.
            if (!connections.isEmpty()) {
                boolean same = false;
                for (ConnectionParameters current : connections) {
                    if (current.isSame(newParams)) {
                        same = true;
                        break;
                    }
                }

                if (!same) {
                    dao.add(newParams);
                }
            } else {
                dao.add(newParams);
            }

            latch.countDown();
        }).start();

        try {
            // If the waiting thread is interrupted, it returns early and the write may still
            // finish on the worker.
            latch.await();
        } catch (InterruptedException ignored) {
            // Waiting for the database write is best-effort.
        }
    }

    /**
     * Returns a DefaultRouter unless a subclass assigns another router.
     */
    public Router getRouter() {
        return router;
    }
}
