/*
 * Stand-in for the barcode decoder library's engine (com.quatevia.barcode.DecodeEngine), which is
 * not in the project: its symbology switches, and its licence check. The engine verifies a
 * licence with its maker's key, which is not here, so it refuses every licence and stays
 * unlicensed: it decodes nothing.
 */
package com.quatevia.barcode;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DecodeEngine {
    /** The engine's answer to a licence it can't verify. */
    public static final int ERROR_LICENSE = 4;

    private static final Map<String, Boolean> codeTypes = new LinkedHashMap<>();
    private static volatile boolean licensed;

    static {
        for (String name : new String[]{"QR", "DataMatrix", "PDF417", "Code128", "Code39", "EAN13", "EAN8", "UPCA"}) {
            codeTypes.put(name, true);
        }
    }

    private DecodeEngine() {
    }

    /** Checks the licence code; ERROR_LICENSE, since no licence can be verified here. */
    public static int init(Context context, String licenceCode) {
        licensed = false;
        Log.w("DecodeEngine", "licence " + licenceCode + " refused: the engine can't verify it");
        return ERROR_LICENSE;
    }

    public static boolean isLicensed() {
        return licensed;
    }

    public static synchronized SymbologySettingItem[] GetCodeTypeList() {
        SymbologySettingItem[] items = new SymbologySettingItem[codeTypes.size()];
        int i = 0;
        for (String name : codeTypes.keySet()) {
            items[i++] = new SymbologySettingItem(name);
        }
        return items;
    }

    /** 1 turns the symbology on, 0 off; unknown names are ignored. */
    public static synchronized void setCodeTypeOnAndOff(String name, int on) {
        if (codeTypes.containsKey(name)) {
            codeTypes.put(name, on == 1);
        }
    }
}
