/*
 * Initializes the SDK from an SDKConfig. It validates the Aria and CA addresses, publishes the
 * config, configures the ASAP client, copies application parameters into AppConfig and seeds
 * default cashbox settings, then starts the card terminal asynchronously. The Aria connection is
 * saved and the certification authority service started only when the terminal reports success,
 * and successInit follows them. Terminal errors and validation failures both end in failureInit.
 * One instance is shared through getInstance.
 */
package com.sdk.common.logics.sdk;

import android.content.Context;
import android.util.Log;

import com.torrovik.asap.Settings;
import com.torrovik.asap.Transport;
import com.torrovik.asap.client.ASAPClient;
import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.InitCallback;
import com.torrovik.common.EncryptPreferences;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.AppConfig;
import com.sdk.common.CashboxSettings;
import com.sdk.common.CashboxSettingsStorage;
import com.sdk.common.logics.common.ConfigProvider;
import com.sdk.common.logics.common.entities.LogicConfig;
import com.sdk.common.logics.common.init.BaseInitLogic;
import com.sdk.common.logics.common.init.PreferencesStore;
import com.sdk.common.logics.common.staterouter.ActionResult;
import com.sdk.common.services.aria.CertificationAuthorityService;
import com.sdk.common.utils.database.room.bankparameters.entities.ConnectionParameters;

public class SdkInitLogic extends BaseInitLogic {
    private static final String TAG         = "SdkInitLogic";

    public SdkInitLogic(ActionResult actionResult) {
        super(actionResult);
    }

    /**
     * Uses double-checked locking on the shared instance. The ActionResult argument is used only
     * by the call that creates the instance; later calls return the existing object with its
     * original callback.
     */
    public static SdkInitLogic getInstance(ActionResult actionResult) {
        if (ourInstance == null) {
            synchronized (instanceLock) {
                if (ourInstance == null) {
                    ourInstance = new SdkInitLogic(actionResult);
                }
            }
        }
        return (SdkInitLogic) ourInstance;
    }

    /**
     * Settings count as present if any of the four sections exists; only a settings object with
     * all four null returns false.
     */
    private boolean hasCashboxSettings(Context context) {
        CashboxSettings settings = CashboxSettingsStorage.loadSettings(context);

        if (settings.getEcrSettings() == null
                && settings.getMerchantSettings() == null
                && settings.getTerminalSettings() == null
                && settings.getAriaSettings() == null) {
            return false;
        }
        return true;
    }

    /**
     * Host and port must be non-empty strings and protocol and type non-null, so an address with
     * host "" is rejected just like a null address.
     */
    private boolean isAddressValid(SDKConfig.Address address) {
        return address != null &&
                (address.getHost() != null && !address.getHost().isEmpty()) &&
                (address.getPort() != null && !address.getPort().isEmpty()) &&
                (address.getProtocol() != null) &&
                (address.getType() != null);
    }

    /**
     * The synchronous steps run in order, and validation throws before any global state is
     * touched. An invalid config therefore leaves ConfigProvider, ASAP and AppConfig as they were.
     * Only SDKException is caught and turned into failureInit; other exceptions propagate to the
     * caller.
     */
    @Override
    public void init(final LogicConfig logicConfig) {
        try {
            final Context context = logicConfig.getActivity().getApplicationContext();
            // The logger is created from the application context first, because later calls use
            // Logger.instance() without a context.
            Logger.instance(context);
            Logger.instance().d(TAG, "Start initialization");

            final SDKConfig sdkConfig = (SDKConfig) logicConfig;

            validateConfig(sdkConfig);

            ConfigProvider.setConfig(logicConfig);
            startAsap(context, sdkConfig);
            applySdkParams(sdkConfig);
            initCashboxSettings(context);

            // Runs when the terminal finishes its asynchronous init. The Aria connection and CA
            // service are set up only on success, and successInit is reported after those steps.
            final InitCallback initCallback = new InitCallback() {
                @Override
                public void onSuccess() {
                    postTerminalInit(context, true);
                    saveAriaConnection(new ConnectionParameters(sdkConfig));
                    // A CA init failure is only logged inside initCertificationAuthority, so it
                    // does not prevent successInit.
                    initCertificationAuthority(context, sdkConfig);
                    successInit(TAG);
                }

                @Override
                public void onError(Throwable e) {
                    failureInit(TAG, e);
                }
            };

            AbstractTerminal.getInstance().init(context, new PreferencesStore(), new EncryptPreferences(), initCallback);
        } catch (SDKException sdkException) {
            failureInit(TAG, sdkException);
        }
    }

    @Override
    public void start() {
        Logger.instance().d(TAG, "Start logic");
    }

    @Override
    public void stop() {
        Logger.instance().d(TAG, "Stop logic");
    }

    /**
     * Writes defaults only when nothing is stored. If any section exists, nothing changes;
     * otherwise an ECR section in INTENT mode with the ASAP protocol is saved, and the other
     * sections stay unset.
     */
    protected void initCashboxSettings(Context context) {
        if (hasCashboxSettings(context)) {
            return;
        }

        CashboxSettings cashboxSettings = new CashboxSettings();

        CashboxSettings.ECRSettings ecrSettings = new CashboxSettings.ECRSettings();
        ecrSettings.setMode(CashboxSettings.ECRSettings.EcrMode.INTENT);
        ecrSettings.setProtocol(CashboxSettings.ECRSettings.EcrProtocol.ASAP);
        cashboxSettings.setEcrSettings(ecrSettings);

        CashboxSettingsStorage.saveSettings(cashboxSettings, context);
    }

    /**
     * Any exception is logged with its stack trace and swallowed, so initialization still succeeds
     * without the CA service.
     */
    protected void initCertificationAuthority(Context context, SDKConfig sdkConfig) {
        try {
            CertificationAuthorityService.INSTANCE.init(
                    context,
                    sdkConfig.getCaAddress().getHost(),
                    sdkConfig.getCaAddress().getType(),
                    sdkConfig.getCaAddress().getPort(),
                    sdkConfig.getCaAddress().getProtocol());
        } catch (Exception e) {
            Logger.instance().d(TAG, "Fail to init CertificationAuthorityService: " + Log.getStackTraceString(e));
        }
    }

    /**
     * Uses two-point transport and the configured timeout. Logging is disabled only when the build
     * type is exactly "release"; any other value enables it.
     */
    protected void startAsap(Context context, SDKConfig sdkConfig) {
        Log.i(TAG, "Starting SDK ver." + sdkConfig.getApplication().getVersion());

        Settings.setTransportType(Transport.TransportType.TWO_POINT);
        Settings.setTimeout(sdkConfig.getRequestTimeout());
        ASAPClient.getInstance().setClientAppPackage(sdkConfig.getPackageName());

        if (sdkConfig.getApplication().getBuildType().equals("release")) {
            ASAPClient.getInstance().disableLogging(context);
        } else {
            ASAPClient.getInstance().enableLogging(context);
        }
    }

    protected void applySdkParams(SDKConfig sdkConfig) {
        AppConfig.setApplicationId(sdkConfig.getApplication().getId());
        AppConfig.setFlavor(sdkConfig.getApplication().getFlavor());
        AppConfig.setMainActivityClass((sdkConfig.getApplication().getActivityClass()));
        AppConfig.setStartFlagService(sdkConfig.getApplication().getFlagStartService());
        AppConfig.setFinishActivityAction(sdkConfig.getApplication().getFinishActivityAction());
        AppConfig.setVersionName(sdkConfig.getApplication().getVersion());
        AppConfig.setDebug(sdkConfig.isDebug());
        AppConfig.setTap2Phone(sdkConfig.isTap2Phone());
        // Launcher is always set to false here and is not read from the config.
        AppConfig.setLauncher(false);
    }

    /**
     * Checks run in order and the first failure decides the error code. A config missing both
     * package name and Aria address reports NOT_CONFIGURABLE_PACKAGE_NAME.
     */
    protected void validateConfig(SDKConfig config) throws SDKException {
        if (config == null) {
            throw new SDKException(SdkErrorCode.NOT_CONFIGURABLE);
        }
        if (config.getPackageName() == null) {
            throw new SDKException(SdkErrorCode.NOT_CONFIGURABLE_PACKAGE_NAME);
        }
        if (!isAddressValid(config.getAriaAddress())) {
            throw new SDKException(SdkErrorCode.NOT_CONFIGURABLE_ARIA_ADDRESS);
        }
        if (!isAddressValid(config.getCaAddress())) {
            throw new SDKException(SdkErrorCode.NOT_CONFIGURABLE_CA_ADDRESS);
        }
    }
}
