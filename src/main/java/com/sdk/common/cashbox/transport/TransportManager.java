package com.sdk.common.cashbox.transport;

import android.content.Context;
import android.util.Log;

import com.torrovik.utils.logger.Logger;
import com.sdk.common.CashboxSettings;
import com.sdk.common.cashbox.CashboxHandler;

import exceptions.TransportException;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Control class for managing transports.
 */

public class TransportManager {

    /**
     * The TAG name.<br>
     */
    private final String logTag = EthernetTransport.class.getName();

    /**
     * The field indicator that transmitter is running.<br>
     */
    private AtomicBoolean started = new AtomicBoolean(false);

    /**
     * The current message transport.<br>
     */
    private MessageTransport transport;

    /**
     * Settings for message transport.<br>
     */
    private CashboxSettings settings;

    /**
     * Configure concrete message transport depending on passed settings.<br>
     *
     * @throws TransportException if transport settings are incorrect.<br>
     */
    private void configureTransport(final Context context) throws TransportException {
        final CashboxSettings.ECRSettings config = settings.getEcrSettings();

        if (config.getProtocol() != null) {
            switch (config.getProtocol()) {
                case ASAP:
                    transport = new AsapTransport(context, settings);
                    break;

                case PRIVAT:
                    switch (config.getConnectionType()) {
                        case COM:
                            transport = new ComTransport(settings.getComUsbSettings());
                            break;

                        case USB:
                            transport = new UsbTransport(settings.getComUsbSettings());
                            break;

                        case ETHERNET:
                            transport = new EthernetTransport(settings.getEthernetSettings());
                            break;

                        default:
                            throw new TransportException(TransportException.ErrorType.PRIVAT_TRANSPORT_ERROR);
                    }

                    break;
                
                case ARIAPILOT:
                	switch(config.getConnectionType()) {
                	case COM:
                	case USB:
                		transport = new UsbPilotTransport(settings.getComUsbSettings());
                		break;
                		default:
                            		throw new TransportException(TransportException.ErrorType.TRANSPORT_IS_NULL);
                	}

                    
                    break;
                    
                default:
                    throw new TransportException(TransportException.ErrorType.PROTOCOL_ERROR);
            }
        } else {
            throw new TransportException(TransportException.ErrorType.ECR_SETTINGS_IS_NULL);
        }
    }

    /**
     * Start the configured transport.<br>
     * 
     * @throws TransportException if transport was not configured.<br>
     */
    private void startTransport() throws TransportException {
        if (transport != null) {
            if (started.compareAndSet(false, true)) {
                new Thread(transport).start();
            }
        } else {
            throw new TransportException(TransportException.ErrorType.TRANSPORT_IS_NULL);
        }
    }

    /**
     * Update current transport settings if it is necessary.
     * If there are any changes in passed settings, current transport will be stopped and reconfigured with new params.<br>
     *
     * @param settings the object that contains new transport settings.<br>
     * @return true if transport has been reconfigured, false either.
     */
    public boolean updateSettings(final CashboxSettings settings, final Context context) {

        if (settings == null || settings.getEcrSettings() == null) {
            Logger.instance().w(logTag, "Transport was not set due empty settings");

            return false;
        }

        if (settings.equals(this.settings)) {
            return false;
        }

        this.settings = settings;

        Logger.instance().d(logTag, "Transport be updated. Settings has changed.");

        try {
            stopTransport();
            configureTransport(context);
            startTransport();
        } catch (TransportException e) {
            Logger.instance().w(
                    logTag,
                    "Failed too start transport: " + Log.getStackTraceString(e));

            return false;
        }

        return true;
    }

    /**
     * Set specified handler instance.<br>
     *
     * @param handler the handler which will be used for all transports.<br>
     */
    public void setHandler(final CashboxHandler handler) {
        if (transport != null) {
            transport.setHandler(handler);
        }
    }

    /**
     * Get the currently configured transport.<br>
     *
     * @return the configured message transport.<br>
     */
    public MessageTransport getTransport() {
        return transport;
    }

    /**
     * Stop the currently configured transport.<br>
     */
    public void stopTransport() {
        if (transport != null) {
            transport.stop();
        }

        started.set(false);
    }
}
