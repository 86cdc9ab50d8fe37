package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.Logger2;
import com.xinguodu.ddiinterface.Ddi;

import java.util.Arrays;

/**
 * DUKPT PIN blocks. 3DES DUKPT runs in the security chip (Ddi); AES DUKPT is not supported by
 * this device, so its calls fail.
 */
final class DukptCrypto {

    private DukptCrypto() {
    }

    /**
     * The format 0 PIN block of the PIN just entered under the current DUKPT PIN key; panBlock: 8
     * bytes with the 12 PAN digits (BCD) at 2..7. Returns 0, or -1.
     */
    static int getPinBlock(int groupIndex, int keyIndex, PinFormat pinFormat, DukptAesKeyType keyType,
                           KeyAlgorithm algorithm, byte[] panBlock, byte[] out) {
        if (algorithm != KeyAlgorithm.DES || pinFormat != PinFormat.ISO9564FMT0) {
            Logger2.error("DUKPT {} {} not supported", algorithm, pinFormat);
            return -1;
        }
        Ddi.ddi_dukpt_open();
        int ret = Ddi.ddi_dukpt_get_pin((byte) groupIndex, keyIndex, 0, Arrays.copyOfRange(panBlock, 2, 8), out);
        Ddi.ddi_dukpt_close();
        return ret;
    }

    static byte[] calculateMac(int index, MessageDirection direction, byte[] data, MacModeEnum mode, DukptAesKeyType keyType) {
        return unsupported();
    }

    static int injectKey(int groupIndex, int index, DukptKeyType type, byte[] key, int keyLen, byte[] ksn,
                         DukptAesKeyType keyType) {
        unsupported();
        return -1;
    }

    static void addKsnCount(int index) {
        unsupported();
    }

    static byte[] getKsn(int index) {
        return unsupported();
    }

    static byte[] encrypt(int index, MessageDirection direction, byte[] data, int dataLen, BlockMode blockMode, byte[] iv,
                          DukptAesKeyType keyType) {
        return unsupported();
    }

    private static byte[] unsupported() {
        Logger2.error("AES DUKPT not supported");
        return null;
    }
}
