/*
 * Keeps a receipt number as a decimal string in the RCPT_NO preferences group. saveReceiptNo sets
 * it directly, while incrementReceiptNo and decrementReceiptNo each read the current string, parse
 * it, adjust it by one and write it back. Each adjustment is a separate read call followed by a
 * separate write call.
 */
package com.sdk.common.utils.database.preferences.recept;

import android.content.Context;

import com.torrovik.common.preferences.SharedPreferencesStorage;

public class ReceiptPreferences {

    private static volatile ReceiptPreferences instance;
    private static final Object LOCK = new Object();

    private final String receiptStoreKey = "RCPT_NO";

    private final String receiptNoKey = "RCPT_NO_KEY";

    public static ReceiptPreferences getInstance() {

        ReceiptPreferences instance = ReceiptPreferences.instance;
        if (instance == null) {
            synchronized (LOCK) {
                instance = ReceiptPreferences.instance;
                if (instance == null) {
                    ReceiptPreferences.instance = instance = new ReceiptPreferences();
                }
            }
        }

        return instance;
    }

    public void saveReceiptNo(Context context, String receiptNo) {

        // A null number is ignored, leaving the previously stored value in place.
        if (receiptNo == null) return;

        SharedPreferencesStorage.getInstance().saveSharedPrefString(receiptNoKey,
                receiptNo,
                context,
                receiptStoreKey);
    }

    public String getReceiptNo(Context context) {

        return SharedPreferencesStorage.getInstance().getSharedPrefString(receiptNoKey,
                context,
                receiptStoreKey);
    }

    public void incrementReceiptNo(Context context) {

        SharedPreferencesStorage storage = SharedPreferencesStorage.getInstance();

        String rcptNo = storage.getSharedPrefString(receiptNoKey,
                context,
                receiptStoreKey);

        String nextRcptNo;

        // An unset or empty number starts the sequence at "1"; otherwise "41" becomes "42".
        // Integer.parseInt throws NumberFormatException on a non-numeric string, and 2147483647
        // plus one wraps to -2147483648.
        if (rcptNo == null || rcptNo.isEmpty()) {
            nextRcptNo = "1";
        } else {
            nextRcptNo = String.valueOf(Integer.parseInt(rcptNo) + 1);
        }

        storage.saveSharedPrefString(receiptNoKey,
                nextRcptNo,
                context,
                receiptStoreKey);
    }

    public void decrementReceiptNo(Context context) {

        SharedPreferencesStorage storage = SharedPreferencesStorage.getInstance();

        String rcptNo = storage.getSharedPrefString(receiptNoKey,
                context,
                receiptStoreKey);

        String nextRcptNo;

        // With nothing stored this also writes "1"; otherwise the number drops by one, so "42"
        // becomes "41" and "0" becomes "-1".
        if (rcptNo == null || rcptNo.isEmpty()) {
            nextRcptNo = "1";
        } else {
            nextRcptNo = String.valueOf(Integer.parseInt(rcptNo) - 1);
        }

        storage.saveSharedPrefString(receiptNoKey,
                nextRcptNo,
                context,
                receiptStoreKey);
    }
}
