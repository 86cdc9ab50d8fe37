/*
 * Reloads the terminal's EMV entries from the MAIN.TLV config file and keeps them in one static
 * list. Each update call replaces the whole list. An empty file gives an empty list, and a file
 * that cannot be parsed logs an error and also gives an empty list.
 */
package com.sdk.common;

import android.content.Context;

import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvParser;
import com.torrovik.common.utils.FilesUtils;
import com.torrovik.utils.logger.Logger;

import java.util.Collections;
import java.util.List;

/** The terminal's EMV settings from the config file MAIN.TLV, read again after CHECK_FILES. */
public class TlvConfig {
    private static final String TAG = TlvConfig.class.getCanonicalName();
    private static List<BerTlv> entries = Collections.emptyList();

    public static void update(Context context) {
        byte[] data = FilesUtils.readFile(FilesUtils.getFile(context, "conffiles", "MAIN.TLV"));
        try {
            // Skips the parser for zero bytes, and any runtime failure from parsing falls through
            // to the catch below.
            entries = data.length == 0 ? Collections.<BerTlv>emptyList() : new BerTlvParser().parse(data).getList();
        } catch (RuntimeException e) {
            Logger.instance().e(TAG, "MAIN.TLV can't be parsed: " + e);
            entries = Collections.emptyList();
        }
        Logger.instance().d(TAG, "MAIN.TLV entries: " + entries.size());
    }
}
