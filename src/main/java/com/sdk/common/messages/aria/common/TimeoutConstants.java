/*
 * Millisecond values for commands' getTimeout, plus NO_TIMEOUT as 0. AriaCommand.getTimeoutMillis
 * replaces them when details carry an opTimeout given in seconds.
 */
package com.sdk.common.messages.aria.common;

/**
 * Константы таймаутов команд.
 */
public class TimeoutConstants {

    /**
     * In AriaCommand.run, a zero timeout is passed to awaitActivity as null.
     */
    public static final int NO_TIMEOUT = 0;

    public static final int SHORT_TIMEOUT_MS = 3000;
    /**
     * ShowFormCommand's default of 1500 ms.
     */
    public static final int ACTION_DELAY_MS = 1500;
    public static final int FORM_TIMEOUT_MS = 30000;
    public static final int LONG_TIMEOUT_MS = 180000;

    public static final int CARD_TIMEOUT_MS = 15000;
    /**
     * LocalReadCardCommand's default of 45000 ms.
     */
    public static final int READ_CARD_TIMEOUT_MS = 45000;
    public static final int ONLINE_TIMEOUT_MS = 30000;
    public static final int PIN_TIMEOUT_MS = 30000;
    public static final int PRINT_TIMEOUT_MS = 60000;
    public static final int KEY_LOAD_TIMEOUT_MS = 45000;
    public static final int OFFLINE_TIMEOUT_MS = 300000;
    public static final int UPDATE_TIMEOUT_MS = 90000;
    public static final int POLL_INTERVAL_MS = 100;

    public static final int TICK_DELAY_MS = 1500;
    public static final int CONNECT_TIMEOUT_MS = 30000;
    public static final int RETRY_DELAY_MS = 2500;
    public static final int BIN_CHECK_TIMEOUT_MS = 30000;
    public static final int SWIPE_WAIT_MS = 3500;

    public static final int PROMPT_TIMEOUT_MS = 10000;

}
