package com.mf.mpos.manager;

/**
 * Text forms of the reader's values that BluetoothPosManager reports to its listener.
 */
class ValueFormatter {

    /**
     * The reader's battery level (0 to 5) as decimal text, e.g. 3 gives "3".
     */
    static String formatValue(byte level) {
        return String.valueOf(level);
    }
}
