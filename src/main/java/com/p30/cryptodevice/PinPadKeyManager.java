/*
 * Builds the single key manager for the pin pad by handing the per-key handler singletons to
 * AbstractKeyManager in a fixed positional order. The constants are package-visible names for
 * indices, modes, types and usage values.
 */
package com.p30.cryptodevice;

import com.torrovik.cardterminal.hal.cryptodevice.BaseCryptoDevice;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.AbstractKeyManager;
import com.torrovik.utils.logger.Logger;

public class PinPadKeyManager extends AbstractKeyManager {
    private static final String TAG = "PinPadKeyManager";
    final static int KEY_INDEX_0 = 0;
    final static int KEY_INDEX_1 = 1;
    final static int KEY_INDEX_2 = 2;
    final static int KEY_INDEX_3 = 3;
    final static int MODE_0 = 0;
    final static int MODE_1 = 1;
    final static int MODE_2 = 2;
    final static int MODE_3 = 3;
    final static byte KEY_TYPE_1 = 1;
    final static byte KEY_TYPE_2 = 2;
    final static int KEY_TYPE_3 = 3;
    final static int KEY_USAGE_131 = 131;
    final static byte DEFAULT_FLAG = 0;

    private static volatile PinPadKeyManager instance = null;
    private static final Object LOCK = new Object();

    /**
     * Only the first call's cryptoDevice is used; later calls return the existing manager and
     * ignore the argument.
     */
    public static PinPadKeyManager getInstance(BaseCryptoDevice cryptoDevice) {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new PinPadKeyManager(cryptoDevice);
                }
            }
        }

        return instance;
    }

    private PinPadKeyManager(BaseCryptoDevice cryptoDevice) {
        // The arguments are positional, so reordering them changes which handler serves which
        // slot. The secure element, work and data handlers each fill two slots, and one slot is
        // null.
        super(TmkKeyHandler.getInstance(),
                MasterKeyHandler.getInstance(),
                MmacKeyHandler.getInstance(),
                MpinKeyHandler.getInstance(),
                DataKeyHandler.getInstance(),
                WorkKeyHandler.getInstance(),
                PinKeyHandler.getInstance(),
                SecureElementKeyHandler.getInstance(cryptoDevice),
                LogKeyHandler.getInstance(),
                SecureElementKeyHandler.getInstance(cryptoDevice),
                null,
                WorkKeyHandler.getInstance(),
                DataKeyHandler.getInstance());
    }

    @Override
    public boolean format() {
        // Only logs and reports success; no keys are erased.
        Logger.instance().e(TAG, "format is not implemented");
        return true;
    }
}
