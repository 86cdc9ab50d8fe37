package com.sdk.common.utils;

import android.content.Context;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Amounts as shown on screen: the locale's decimal separator between the whole and the decimal
 * digits.
 */
public class FormatAmount {

    public static char GetDecimalAmountSeparator(Context context) {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        return DecimalFormatSymbols.getInstance(locale).getDecimalSeparator();
    }

    /**
     * "125" with 2 decimals gives "1.25", "5" gives "0.05"; with 0 decimals the digits stay whole.
     * Leading zeros of the whole part are dropped.
     */
    public static String ConvertStringToPrintableAmount(Context context, String digits, int decimals) {
        StringBuilder padded = new StringBuilder(digits == null ? "" : digits);
        while (padded.length() < decimals + 1) {
            padded.insert(0, '0');
        }
        String whole = padded.substring(0, padded.length() - decimals).replaceFirst("^0+(?=\\d)", "");
        if (decimals <= 0) {
            return whole;
        }
        return whole + GetDecimalAmountSeparator(context) + padded.substring(padded.length() - decimals);
    }
}
