package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.Logger2;
import com.xinguodu.ddiinterface.Ddi;

/** Loads a work key sent enciphered under a key encryption key held in a master key slot. */
final class KekKeyLoader {

    private KekKeyLoader() {
    }

    /** 0 when the key was deciphered under the KEK and stored in the work key slot. */
    static int loadWorkKey(int kekIndex, byte[] keyData, int keyDataLen, int workKeyIndex, WorkKeyAlgorithmEnum algorithm) {
        int alg;
        if (algorithm == WorkKeyAlgorithmEnum.SM4) {
            alg = 3;
        } else if (algorithm == WorkKeyAlgorithmEnum.AES) {
            alg = 4;
        } else {
            alg = keyDataLen == 8 ? 0 : keyDataLen == 16 ? 1 : 2;
        }
        byte[] checkValue = new byte[16];
        Ddi.ddi_innerkey_open();
        int ret = Ddi.ddi_innerkey_update_wk(alg, kekIndex, workKeyIndex, 0, null, keyData, keyDataLen, checkValue, 16);
        Ddi.ddi_innerkey_close();
        Logger2.debug("loadWorkKey kek {} wk {} ret {}", kekIndex, workKeyIndex, ret);
        return ret;
    }
}
