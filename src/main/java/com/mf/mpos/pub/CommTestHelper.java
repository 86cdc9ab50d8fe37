/*
 * Reads the reader's parameter block through PinpadController and logs each TLV item from
 * HexUtil.parseTlv as one debug line: the group name, the tag in upper-case hex, then the value in
 * hex. A null block logs a single warning and nothing else.
 */
package com.mf.mpos.pub;

import android.content.Context;

import com.mf.mpos.util.HexUtil;
import com.torrovik.utils.logger.Logger;

import java.util.Map;

public class CommTestHelper {
    private static final String TAG = "CommTestHelper";

    /**
     * Logs the reader's parameter block (0x8003) as TLV items, under the group name.
     */
    public static void dumpTlvData(Context context, String groupId) {
        byte[] data = PinpadController.getTransactionInfoBytes();
        if (data == null) {
            Logger.instance().w(TAG, groupId + ": no parameter data");
            return;
        }
        for (Map.Entry<Integer, byte[]> e : HexUtil.parseTlv(data, data.length).entrySet()) {
            Logger.instance().d(TAG, groupId + " " + Integer.toHexString(e.getKey()).toUpperCase()
                    + "=" + HexUtil.bytesToHex(e.getValue()));
        }
    }
}
