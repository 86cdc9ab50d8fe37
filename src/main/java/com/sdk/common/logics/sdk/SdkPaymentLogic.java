/*
 * Payment logic for SDK mode. init connects the Aria command and connection services to the
 * configured address, prepares payment, and marks itself initialized so repeated init calls do
 * nothing. start and stop bracket a processing session by posting reset and processing-state
 * events on the default EventBus and starting or stopping the context switcher. A single instance
 * is shared through getInstance.
 */
package com.sdk.common.logics.sdk;

import android.content.Context;
import android.util.Log;

import com.torrovik.utils.logger.Logger;
import com.sdk.common.logics.common.ConfigProvider;
import com.sdk.common.logics.common.entities.LogicConfig;
import com.sdk.common.logics.common.payment.BasePaymentLogic;
import com.sdk.common.logics.common.terminalfragmentlogic.TerminalFragmentLogic;
import com.sdk.common.processing.events.EcrResultEvent;
import com.sdk.common.processing.events.ProcessingStateEvent;
import com.sdk.common.processing.events.ResetEvent;
import com.sdk.common.services.ConnectionService;
import com.sdk.common.services.aria.CommandServiceFactory;
import com.sdk.common.services.entities.ConnectType;

import org.greenrobot.eventbus.EventBus;

public class SdkPaymentLogic extends BasePaymentLogic {
    private static final String TAG         = "SdkPaymentLogic";

    public SdkPaymentLogic(TerminalFragmentLogic terminalFragmentLogic) {
        super(terminalFragmentLogic);
    }

    /**
     * The TerminalFragmentLogic argument matters only on the call that creates the instance; later
     * calls return the existing one.
     */
    public static SdkPaymentLogic getInstance(TerminalFragmentLogic terminalFragmentLogic) {
        if (ourInstance == null) {
            synchronized (instanceLock) {
                if (ourInstance == null) {
                    ourInstance = new SdkPaymentLogic(terminalFragmentLogic);
                }
            }
        }
        return (SdkPaymentLogic) ourInstance;
    }

    /**
     * Connects the command service first, then the connection service, both to the same Aria
     * address. An exception from either is logged and swallowed, so if the command service throws,
     * the connection service is not attempted.
     */
    private void initServicesFromConfig(Context context, SDKConfig sdkConfig) {
        try {
            CommandServiceFactory.connect(
                    context,
                    sdkConfig.getAriaAddress().getHost(),
                    sdkConfig.getAriaAddress().getType(),
                    sdkConfig.getAriaAddress().getPort(),
                    sdkConfig.getAriaAddress().getProtocol(),
                    ConnectType.ANY);
            ConnectionService.INSTANCE.connect(
                    context,
                    sdkConfig.getAriaAddress().getHost(),
                    sdkConfig.getAriaAddress().getType(),
                    sdkConfig.getAriaAddress().getPort(),
                    sdkConfig.getAriaAddress().getProtocol());
        } catch (Exception e) {
            Logger.instance().e(TAG, "initServices: " + Log.getStackTraceString(e));
        }
    }

    @Override
    public void init(LogicConfig config) {
        // setInit(true) runs even when the service connection failed, so a later init call returns
        // here and does not retry the connection.
        if (isInit()) return;
        Logger.instance().d(TAG, "Start initialization");
        SDKConfig logicConfig = (SDKConfig) config;
        ConfigProvider.setConfig(config);
        Context context = config.getActivity().getApplicationContext();
        cancelLEDs();
        initServicesFromConfig(context, logicConfig);
        initPayment(true);
        setInit(true);
        Logger.instance().d(TAG, "Initialization is success");
    }

    @Override
    public void start() {
        Logger.instance().d(TAG, "Start logic");
        // The flag is cleared and a ResetEvent posted before processing is announced as active.
        terminalFragmentLogic.setSandwichWasClicked(false);
        EventBus.getDefault().post(new ResetEvent());
        EventBus.getDefault().post(new ProcessingStateEvent(true));

        // contextSwitcher may be null, in which case only the events are posted.
        if (contextSwitcher != null) {
            contextSwitcher.start();
        }
    }

    @Override
    public void stop() {
        Logger.instance().d(TAG, "Stop logic");
        if (contextSwitcher != null) {
            contextSwitcher.stop();
        }
        // Processing is marked inactive and a null EcrResultEvent is posted after the switcher
        // stops. LEDs are turned off last, as init also does before connecting.
        EventBus.getDefault().post(new ProcessingStateEvent(false));
        EventBus.getDefault().post(new EcrResultEvent(null));
        cancelLEDs();

    }
}
