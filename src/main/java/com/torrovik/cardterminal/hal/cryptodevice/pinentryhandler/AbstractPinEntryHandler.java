/*
 * Holds the shared state of one online PIN entry: four volatile outcome flags and the PIN block.
 * setFlags and defaultOnlinePinEntryTimeout write them, and defaultOnlinePinEntered reads them,
 * all under one ReentrantLock, so a reader never pairs the PIN block of one outcome with the flags
 * of another. preparation resets this state before each entry. The button map collects the PIN
 * screen's views. Subclasses build start, stop, interrupt and polling on these helpers.
 */
package com.torrovik.cardterminal.hal.cryptodevice.pinentryhandler;

import android.view.View;

import com.torrovik.cardterminal.hal.cryptodevice.keymanager.BaseKeyManager;
import com.torrovik.cardterminal.hal.cryptodevice.pinentryhandler.pinpadviewconfigurator.BasePinPadViewConfigurator;
import com.torrovik.cardterminal.hal.cryptodevice.pinentryhandler.pinpadviewconfigurator.DefaultPinPadViewConfigurator;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Online PIN entry over the app's PIN screen: the screen registers its buttons by name ("0".."9",
 * "back", "enter", "cancel"), the device reports the outcome through setFlags, and the caller
 * polls onlinePinEntered.
 */
public abstract class AbstractPinEntryHandler {

    /** onlinePinEntered results. */
    public static final int PIN_ENTRY_IN_PROGRESS = 0;
    public static final int PIN_ENTERED = 1;
    public static final int PIN_CANCELLED = 2;
    public static final int PIN_TIMEOUT = 3;
    public static final int PIN_ERROR = 4;

    /**
     * checkPinPadButtons needs all thirteen names, so a screen that registers its buttons under
     * other names never passes.
     */
    private static final String[] REQUIRED_BUTTONS = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9",
            "back", "enter", "cancel"};

    /**
     * Guards the flags and currentPinBlock together. The flags are also volatile, but only the
     * lock keeps the group consistent across fields.
     */
    protected final ReentrantLock LOCK = new ReentrantLock();
    protected volatile boolean isPinTimeout;
    protected volatile boolean isPinCancelled;
    protected volatile boolean isPinEntered;
    protected volatile boolean isPinError;
    protected byte[] currentPinBlock;
    protected byte[] pinLimits;
    protected String transactionAmount;
    /**
     * ConcurrentHashMap lets buttons be added and read from different threads. It rejects null
     * keys and values, so addPinPadButton with a null view throws.
     */
    protected final Map<String, View> buttons = new ConcurrentHashMap<>();
    protected final BasePinPadViewConfigurator pinPadViewConfigurator;
    protected final BaseKeyManager keyManager;

    /** A null configurator stands for a model without PIN views. */
    protected AbstractPinEntryHandler(BasePinPadViewConfigurator pinPadViewConfigurator, BaseKeyManager keyManager) {
        // A null configurator is replaced, so getPinPadViewConfigurator never returns null.
        this.pinPadViewConfigurator = pinPadViewConfigurator != null
                ? pinPadViewConfigurator : new DefaultPinPadViewConfigurator();
        this.keyManager = keyManager;
    }

    public abstract void setPinPadCallback(PinPadCallback callback);

    /** The id of the layout that holds the PIN buttons. */
    public abstract int getPinScreenId();

    public abstract int startOnlinePinEntry(String pan, byte[] pinLimits) throws CryptoDeviceException;

    public abstract void stopOnlinePinEntry() throws CryptoDeviceException;

    public abstract void interruptOnlinePinEntry();

    public abstract int onlinePinEntered(byte[] pinBlock);

    public void addPinPadButton(String name, View button) {
        buttons.put(name, button);
    }

    public BasePinPadViewConfigurator getPinPadViewConfigurator() {
        return pinPadViewConfigurator;
    }

    public void setTransactionAmount(String amount) {
        this.transactionAmount = amount;
    }

    /** Clears the outcome of the previous entry before a new one starts. */
    protected void preparation(byte[] limits) {
        LOCK.lock();
        try {
            pinLimits = limits;
            currentPinBlock = null;
            isPinTimeout = false;
            isPinCancelled = false;
            isPinEntered = false;
            isPinError = false;
        } finally {
            LOCK.unlock();
        }
    }

    /** True when the PIN screen has registered every button; with laidOut, also measured. */
    protected boolean checkPinPadButtons(boolean laidOut) {
        for (String name : REQUIRED_BUTTONS) {
            View button = buttons.get(name);
            if (button == null) {
                return false;
            }
            // Rejects a registered button that has not been measured yet. For example, a button
            // sized 120x0 fails when laidOut is true.
            if (laidOut && (button.getWidth() == 0 || button.getHeight() == 0)) {
                return false;
            }
        }
        return true;
    }

    protected void clearButtons() {
        buttons.clear();
    }

    /**
     * Overwrites the PIN block and all three flags at once, so a later call can clear an earlier
     * outcome, such as entered followed by error. isPinTimeout is left as it was.
     */
    protected void setFlags(byte[] pinBlock, boolean entered, boolean cancelled, boolean error) {
        LOCK.lock();
        try {
            currentPinBlock = pinBlock;
            isPinEntered = entered;
            isPinCancelled = cancelled;
            isPinError = error;
        } finally {
            LOCK.unlock();
        }
    }

    protected void defaultOnlinePinEntryTimeout() {
        LOCK.lock();
        try {
            isPinTimeout = true;
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * The state of the entry; once entered, the PIN block is copied into pinBlock (as much of it
     * as fits).
     */
    protected int defaultOnlinePinEntered(byte[] pinBlock) {
        LOCK.lock();
        try {
            // Order of precedence: entered with a block wins over cancel and timeout. If entered
            // is set but the block is null, cancel and then timeout still win, and otherwise the
            // state falls through to PIN_ERROR.
            if (isPinEntered && currentPinBlock != null) {
                if (pinBlock != null) {
                    // Copies the shorter of the two lengths. An 8-byte block into a 16-byte buffer
                    // leaves the last 8 bytes unchanged, and a 4-byte buffer receives only the
                    // first 4 bytes.
                    System.arraycopy(currentPinBlock, 0, pinBlock, 0, Math.min(currentPinBlock.length, pinBlock.length));
                }
                return PIN_ENTERED;
            }
            if (isPinCancelled) {
                return PIN_CANCELLED;
            }
            if (isPinTimeout) {
                return PIN_TIMEOUT;
            }
            // isPinEntered reaching this point means it was entered without a PIN block, which is
            // reported as an error.
            if (isPinError || isPinEntered) {
                return PIN_ERROR;
            }
            return PIN_ENTRY_IN_PROGRESS;
        } finally {
            LOCK.unlock();
        }
    }
}
