package com.torrovik.asap;

import android.content.Context;

import androidx.annotation.Nullable;

import exceptions.TimeoutException;

/**
 * Message transport: sending and receiving
 */
public interface Transport {
    TransportType getType();

    /**
     * Send the message and wait for a response
     */
    @Nullable
    byte[] exchange(Context context, byte[] message, long timeout) throws TimeoutException;

    /**
     * Transmitting message
     */
    void send(Context context, byte[] message);

    /**
     * Start receiving messages, delivering them to the callback
     */
    byte[] receive(Context context, OnReceived callback);

    void stop();

    enum TransportType {
        TWO_POINT,
        INTENT,
        TCP,
        USB,
    }

    interface OnReceived {
        void onReceived(byte[] data);
    }
}
