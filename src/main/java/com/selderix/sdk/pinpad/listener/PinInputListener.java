package com.selderix.sdk.pinpad.listener;

/**
 * The outcome of a PIN entry started by PinPadProviderImpl: each key press, then one of confirm,
 * cancel, time-out or error.
 */
public interface PinInputListener {

    /** A key changed the PIN: its length now (0 after a clear). */
    void onInput(int length, int value);

    /** The PIN block as ASCII hex, or null with isNullPin for an empty (bypassed) PIN. */
    void onConfirm(byte[] pinBlock, boolean isNullPin);

    /** The DUKPT PIN block as ASCII hex and the KSN. */
    void onConfirm_dukpt(byte[] pinBlock, byte[] ksn);

    void onCancel();

    void onTimeOut();

    void onError(int errorCode);
}
