/*
 * Implements HsmDevice by forwarding each call to static methods of the Ddi native library and
 * turning its status codes into Java results. In most methods a zero status means success, and any
 * other status becomes null, false or a negative code. Pinpad calls open device 0 for a handle and
 * close it right after their single operation. Inner-key calls wrap each operation in
 * ddi_innerkey_open and ddi_innerkey_close. No session stays open between calls. Output buffers
 * are allocated at a fixed or derived size and trimmed to the length the library reports.
 */
package com.dorvovan.oaf.apiv3.hsm;

import android.content.Context;

import codec.HexConverter;
import com.dorvovan.common.ByteUtil;
import com.dorvovan.common.Logger2;
import com.xinguodu.ddiinterface.Ddi;

import java.util.Arrays;

class DdiHsmImpl implements HsmDevice {

    /**
     * Upper bound for the range checks below, which accept indices 0 through 15; 16 or a negative
     * index is rejected before the library is called.
     */
    private static final int MAX_KEY_INDEX = 15;

    private Context context;

    public DdiHsmImpl(Context context){
        this.context = context;
    }

    @Override
    public HsmResult readTerminalInfo(int keyIndex, final byte[] data) {
        HsmResult hsmResult = new HsmResult();

        try {
            // The library fills this 256-byte buffer, and fields are then read from fixed offsets
            // in it.
            byte[] terminfo = new byte[256];
            int ddiret = Ddi.ddi_get_pci_unipay_terminfo(terminfo, keyIndex);
            String termInfostr = HexConverter.toHexString(terminfo);
            Logger2.debug("ddi_get_pci_unipay_terminfo {}", termInfostr);
            if (ddiret == 0){
                // Byte 39 holds the model length, with text from byte 40; byte 44 holds the serial
                // length, with text from byte 45. For example, terminfo[39] = 3 copies bytes 40 to
                // 42. Length bytes are signed, so a value such as 0x80 reads as -128 and makes
                // copyOfRange throw, which lands in the catch.
                byte[] modelData1 = Arrays.copyOfRange(terminfo, 40, terminfo[39] + 40 );
                byte[] serialNo1 = Arrays.copyOfRange(terminfo, 45, terminfo[44] + 45);
                // A zero model length gives an empty array, so the model falls back to the fixed
                // string "04", the same value the failure paths use.
                if (modelData1.length > 0) {
                    hsmResult.model = new String(modelData1);
                }else{
                    hsmResult.model = "04";
                }
                hsmResult.serialNo = new String(serialNo1);
            }else{
                // When terminal info is unavailable, the serial number comes from ddi_sys_read_dsn
                // instead, and it stays null if that call also fails.
                hsmResult.model = "04";
                byte[] szDsnNo = new byte[64];
                ddiret = Ddi.ddi_sys_read_dsn(szDsnNo);
                if (ddiret == 0)
                    hsmResult.serialNo = ByteUtil.bytesToAscii(szDsnNo);
            }

            // Cipher info is requested only when data is given. Key 0 needs exactly 6 bytes and
            // gets an 8-byte cipher buffer, and key 1 needs exactly 16 bytes. Other indices skip
            // the length check and use a 16-byte buffer. A wrong length returns null, which drops
            // the model and serial already read.
            if (data != null){
                byte[] ciperData = new byte[keyIndex == 0 ? 8 : 16];
                byte[] checkdata = new byte[4];
                if (keyIndex == 0) {
                    if (data.length != 6){
                        return null;
                    }
                } else if (1 == keyIndex) {
                    if (data.length != 16){
                        return null;
                    }
                }
                ddiret = Ddi.ddi_get_pci_unipay_cipher_info(data, data.length, ciperData, checkdata, keyIndex);
                Logger2.debug("{}", ddiret);
                // A failed cipher call still returns the model and serial, with cipherInfo left
                // null.
                if (ddiret == 0) {
                    hsmResult.cipherInfo = ciperData;
                }
            }
            return hsmResult;
        }catch (Exception | NoSuchMethodError | UnsatisfiedLinkError error){
            hsmResult.model = "04";
            byte[] szDsnNo = new byte[64];
            int result = Ddi.ddi_sys_read_dsn(szDsnNo);
            if (result == 0){
                hsmResult.serialNo = ByteUtil.bytesToAscii(szDsnNo);
            }
            return hsmResult;
        }
    }

    @Override
    public String getKeyName(int keyIndex) {
        // A negative index returns null without calling the library.
        if (keyIndex < 0)
            return null;
        int[] length = new int[1];
        byte[] data = new byte[128];
        int keyNameMaxByte = 128;
        try {
            // The library writes the name into data and its byte count into length[0]. A count
            // above the 128-byte buffer returns null. A negative count makes copyOfRange throw,
            // and the catch also turns that into null.
            int ret = Ddi.ddi_read_custom_info(keyIndex, data, length);
            if (0 == ret)
            {
                if (length[0] <= keyNameMaxByte)
                    return new String(Arrays.copyOfRange(data,0, length[0]));
                else
                    return null;
            }
            else
            {
                return null;
            }
        }
        catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e)
        {
            return null;
        }
    }

    @Override
    public int setKeyName(int keyIndex, String keyName) {
        if (keyIndex < 0)
            return -1;
        try
        {
            // Encodes with the platform default charset, the same one getKeyName decodes with. A
            // null name throws and returns -1 through the catch.
            byte[] datas = keyName.getBytes();
            int datalen = datas.length;
            int ret = Ddi.ddi_write_custom_info(keyIndex, datas, datalen);
            if (0 == ret)
            {
                return 0;
            }
            else
            {
                return -1;
            }
        }
        catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e)
        {
            return -1;
        }
    }

    @Override
    public byte[] readRsaData(int hsmKeyIndex, int keyGroupIndex, int keyIndex) {

        int[] handle = new int[1];
        int[] outData = new int[1];
        int ddiret = -1;
        byte[] getData = new byte[2048];
        // The handle comes back in handle[0]. It is closed right after the single read and before
        // the status is checked, so a failed read still releases it. There is no catch here, so
        // exceptions and link errors from the library reach the caller.
        ddiret = Ddi.ddi_pinpad_opendevice(0, handle);
        if (ddiret != 0) {
            return null;
        }
        ddiret = Ddi.ddi_pinpad_getrsadata(handle[0], hsmKeyIndex, keyGroupIndex, keyIndex, outData, getData);
        Ddi.ddi_pinpad_closedevice(0, handle);
        // outData[0] is the byte count the library reports, and the 2048-byte buffer is trimmed to
        // it.
        if (ddiret != 0) {
            return null;
        } else
            return Arrays.copyOfRange(getData, 0, outData[0]);
    }

    @Override
    public byte[] readSignInfo(int hsmKeyIndex, int keyGroupIndex, int encrytDataLength) {
        int[] handle = new int[1];
        int[] outData = new int[1];
        int ddiret = -1;
        byte[] rcvData = new byte[2048];
        ddiret = Ddi.ddi_pinpad_opendevice(0, handle);
        if (ddiret != 0) {
            return null;
        }
        // The length is narrowed to a byte, so only its low 8 bits reach the library: 300 becomes
        // 44.
        ddiret = Ddi.ddi_pinpad_readsigninfo(handle[0], hsmKeyIndex, (byte)encrytDataLength, outData, rcvData);
        Ddi.ddi_pinpad_closedevice(0, handle);
        if (ddiret != 0) {
            return null;
        } else
            return Arrays.copyOfRange(rcvData, 0, outData[0]);
    }

    @Override
    public byte[] rsaCalculate(int encryptKeyIndex, int calStartOffset, int calLength, byte[] inData, int inDataLength) {
        int[] handle = new int[1];
        int[] outData = new int[1];
        int ddiret = -1;
        byte[] rcvData = new byte[2048];
        ddiret = Ddi.ddi_pinpad_opendevice(0, handle);
        if (ddiret != 0) {
            return null;
        }
        // calLength is narrowed to a byte in the same way. inDataLength is passed as given and is
        // not checked against inData.
        ddiret = Ddi.ddi_pinpad_rsacaldata(handle[0], encryptKeyIndex, calStartOffset, (byte)calLength, inDataLength, inData, outData, rcvData);
        Ddi.ddi_pinpad_closedevice(0, handle);
        if (ddiret != 0) {
            return null;

        } else
            return Arrays.copyOfRange(rcvData, 0, outData[0]);
    }

    @Override
    public boolean checkKey(int keyExist, int keyLength, int keyOffset) {
        int[] handle = new int[1];
        int ddiret = -1;
        ddiret = Ddi.ddi_pinpad_opendevice(0, handle);
        if (ddiret != 0) {
            return false;
        }
        // keyOffset is narrowed to a byte. A zero status from the query maps to true, and any
        // other status or a failed open maps to false.
        ddiret = Ddi.ddi_pinpad_querykey(handle[0], keyExist, keyLength, (byte)keyOffset);
        Ddi.ddi_pinpad_closedevice(0, handle);
        if (ddiret == 0) {
            return true;
        } else
            return false;
    }

    @Override
    public int removeKey(int keyIndex, byte[] data) {
        Ddi.ddi_innerkey_open();
        // Calls mode 0 of ddi_innerkey_nes_sm2_gen_keypair with data as the first buffer and a
        // 1-byte placeholder as the second. keyIndex is passed without the 0 to 15 range check
        // that the later methods apply.
        int ret = Ddi.ddi_innerkey_nes_sm2_gen_keypair(0, keyIndex, data, new byte[1]);
        Ddi.ddi_innerkey_close();
        if (ret == 0) {
            return 0;
        } else {
            return -1;
        }
    }

    @Override
    public int updateData(int keyIndex, byte[] datas) {
        int ret = 0;

        if (keyIndex < 0 || keyIndex > MAX_KEY_INDEX) {
            return -1;
        }

        Ddi.ddi_innerkey_open();
        // Calls mode 1 with the placeholder first and datas second, the reverse of removeKey's
        // buffer order.
        ret = Ddi.ddi_innerkey_nes_sm2_gen_keypair(1, keyIndex, new byte[1], datas);
        Ddi.ddi_innerkey_close();
        if (ret == 0) {
            return 0;
        } else {
            return -1;
        }
    }

    @Override
    public int writeDataWithIv(int keyIndex,byte[] dataBlob, byte[] iv) {
        int ret = 0;

        if (keyIndex < 0 || keyIndex > MAX_KEY_INDEX) {
            return -1;
        }
        Ddi.ddi_innerkey_open();
        // Calls mode 3 with both caller buffers, the blob first and the iv second.
        ret = Ddi.ddi_innerkey_nes_sm2_gen_keypair(3, keyIndex, dataBlob, iv);
        Ddi.ddi_innerkey_close();
        if (ret == 0) {
            return 0;
        } else {
            return -1;
        }
    }

    @Override
    public int generateSm2KeyPair(int keyIndex) {
        int ret = 0;

        // A bad index returns -2, kept apart from -1, which signals a library failure; sm2Verify
        // and deleteSm2Key use the same split.
        if (keyIndex < 0 || keyIndex > MAX_KEY_INDEX) {
            return -2;
        }
        Ddi.ddi_innerkey_open();
        // Mode 4 takes no caller data, so both buffers are 1-byte placeholders.
        ret = Ddi.ddi_innerkey_nes_sm2_gen_keypair(4, keyIndex, new byte[1], new byte[1]);
        Ddi.ddi_innerkey_close();
        if (ret == 0) {
            return 0;
        } else {
            return -1;
        }
    }

    @Override
    public byte[] sm2Encrypt(int keyIndex, byte[] dataBlob) {
        int ret = 0;
        int[] outLen = new int[1];

        if (keyIndex < 0 || keyIndex > MAX_KEY_INDEX || dataBlob == null
                || dataBlob.length == 0) {
            return null;
        }

        // SM2 ciphertext adds 96 bytes to the plaintext
        byte[] out = new byte[dataBlob.length + 96];
        Ddi.ddi_innerkey_open();
        // outLen[0] receives the actual ciphertext length, which is used to trim the buffer.
        ret = Ddi.ddi_innerkey_nes_sm2_encrypt(keyIndex, dataBlob, dataBlob.length, out, outLen);
        Ddi.ddi_innerkey_close();
        if (ret == 0) {
            return Arrays.copyOfRange(out, 0, outLen[0]);
        } else {
            return null;
        }
    }

    @Override
    public byte[] sm2Decrypt(int keyIndex, byte[] inData) {

        int ret = 0;
        int[] outLen = new int[1];

        // Inputs shorter than 96 bytes are rejected. Exactly 96 bytes passes the check and gives
        // an empty output buffer.
        if (keyIndex < 0 || keyIndex > MAX_KEY_INDEX || inData == null
                || inData.length < 96) {
            return null;
        }

        // The buffer is the input size minus the 96 bytes sm2Encrypt adds; for example, 196 input
        // bytes give a 100-byte buffer.
        byte[] out = new byte[inData.length - 96];
        Ddi.ddi_innerkey_open();
        ret = Ddi.ddi_innerkey_nes_sm2_decrypt(keyIndex, inData, inData.length, out, outLen);
        Ddi.ddi_innerkey_close();
        if (ret == 0) {
            return Arrays.copyOfRange(out, 0, outLen[0]);
        } else {
            return null;
        }
    }

    @Override
    public byte[] sm2Sign(int keyIndex, byte[] inData, byte[] cipherData) {
        int ret = 0;
        // The signature buffer is 64 bytes and is returned whole, not trimmed to a reported
        // length.
        byte[] outData = new byte[64];

        if (keyIndex < 0 || keyIndex > MAX_KEY_INDEX || cipherData == null
                || cipherData.length == 0 || inData == null
                || inData.length == 0) {
            return null;
        }

        Ddi.ddi_innerkey_open();
        ret = Ddi.ddi_innerkey_nes_sm2_sign(keyIndex, inData, inData.length, cipherData, cipherData.length, outData);
        Ddi.ddi_innerkey_close();
        if (ret == 0) {
            return outData;
        } else {
            return null;
        }
    }

    @Override
    public int sm2Verify(int keyIndex, byte[] inData, byte[] cipherData, byte[] pubKey) {
        int ret = 0;

        if (keyIndex < 0 || keyIndex > MAX_KEY_INDEX || cipherData == null
                || cipherData.length == 0 || inData == null || inData.length == 0
                || pubKey == null || pubKey.length == 0) {
            return -2;
        }
        Ddi.ddi_innerkey_open();
        ret = Ddi.ddi_innerkey_nes_sm2_verify(keyIndex, inData, inData.length, cipherData, cipherData.length, pubKey);
        Ddi.ddi_innerkey_close();
        // Zero from the library maps to 0; any other status maps to -1.
        if (ret == 0) {
            return 0;
        } else {
            return -1;
        }
    }

    @Override
    public int deleteSm2Key(int keyIndex) {
        int ret = 0;

        if (keyIndex < 0 || keyIndex > MAX_KEY_INDEX) {
            return -2;
        }

        Ddi.ddi_innerkey_open();
        ret = Ddi.ddi_innerkey_nes_sm2_delete_key(keyIndex);
        Ddi.ddi_innerkey_close();
        if (ret == 0) {
            return 0;
        } else {
            return -1;
        }
    }

    @Override
    public byte[] sm3HashStep(Sm3GroupModeEnum groupModeEnum, byte[] inData) {
        int ret = 0;

        if (groupModeEnum == null || inData == null || inData.length == 0) {
            return null;
        }
        Ddi.ddi_innerkey_open();
        byte[] outData = new byte[32];
        // The mode is sent as the enum ordinal, so the order of the Sm3GroupModeEnum constants
        // decides the byte the library receives. outData receives 32 bytes.
        ret = Ddi.ddi_innerkey_nes_sm3_hash((byte)groupModeEnum.ordinal(), inData, inData.length, outData);
        Ddi.ddi_innerkey_close();
        if (ret == 0) {
            return outData;
        } else {
            return null;
        }
    }

    @Override
    public byte[] hashBytes(byte[] inData) {
        // block size fed to each SM3 step
        int HASH_COUNT_EVERY_TIME = 64;
        if (inData == null || inData.length == 0) {
            return null;
        }
        int ret = 0;
        Ddi.ddi_innerkey_open();
        // Every step of the chain writes into this one 32-byte array, and it is returned after the
        // last step.
        byte[] pDigest = new byte[32];
        // Inputs of up to 64 bytes are hashed in a single SM3_TOTAL call.
        if (inData.length <= HASH_COUNT_EVERY_TIME) {
            ret = Ddi.ddi_innerkey_nes_sm3_hash((byte)Sm3GroupModeEnum.SM3_TOTAL.ordinal(), inData, inData.length, pDigest);
            // Each failure path closes the inner-key session before returning null; the success
            // path closes it once at the end.
            if (ret != 0){
                Logger2.info("Sm3GroupModeEnum.SM3_TOTAL  ret = {}", ret);
                Ddi.ddi_innerkey_close();
                return null;
            }
        } else {
            // Inputs over 128 bytes: FIRST takes bytes 0 to 63, the loop sends full 64-byte MID
            // blocks, and LAST takes the remainder. For 200 bytes this gives FIRST 0-63, MID
            // 64-127, MID 128-191 and LAST 192-199.
            if (inData.length > HASH_COUNT_EVERY_TIME * 2) {
                ret = Ddi.ddi_innerkey_nes_sm3_hash((byte)Sm3GroupModeEnum.SM3_FIRST.ordinal(), inData, HASH_COUNT_EVERY_TIME, pDigest);
                if (ret != 0){
                    Logger2.info("Sm3GroupModeEnum.SM3_FIRST  ret = {}", ret);
                    Ddi.ddi_innerkey_close();
                    return null;
                }
                int offset;
                for (offset = HASH_COUNT_EVERY_TIME; ; offset += HASH_COUNT_EVERY_TIME) {
                    byte[] subData = Arrays.copyOfRange(inData, offset, offset + HASH_COUNT_EVERY_TIME);
                    Logger2.info("offset {}, data = {}", offset, new String(subData));
                    ret = Ddi.ddi_innerkey_nes_sm3_hash((byte)Sm3GroupModeEnum.SM3_MID.ordinal(), subData, HASH_COUNT_EVERY_TIME, pDigest);
                    if (ret != 0){
                        Logger2.info("Sm3GroupModeEnum.SM3_MID  ret = {}", ret);
                        Ddi.ddi_innerkey_close();
                        return null;
                    }
                    // After the MID block at offset, the loop stops once at most 64 bytes remain
                    // beyond that block, and those bytes go to LAST. Each earlier pass left more
                    // than 64 bytes, so LAST always gets 1 to 64 bytes.
                    if (inData.length <= offset + HASH_COUNT_EVERY_TIME * 2) {
                        subData = Arrays.copyOfRange(inData, offset + HASH_COUNT_EVERY_TIME, inData.length);
                        Logger2.info("offset {}, data = {} data len = {}", offset + HASH_COUNT_EVERY_TIME, new String(subData), subData.length);
                        ret = Ddi.ddi_innerkey_nes_sm3_hash((byte)Sm3GroupModeEnum.SM3_LAST.ordinal(), subData, subData.length, pDigest);
                        if (ret != 0){
                            Logger2.info("Sm3GroupModeEnum.SM3_FIRST  ret = {}", ret);
                            Ddi.ddi_innerkey_close();
                            return null;
                        }
                        break;
                    }
                }
            } else {

                // Inputs of 65 to 128 bytes skip MID: FIRST takes the first 64 bytes and LAST the
                // rest. For 100 bytes this gives FIRST 0-63 and LAST 64-99.
                ret = Ddi.ddi_innerkey_nes_sm3_hash((byte)Sm3GroupModeEnum.SM3_FIRST.ordinal(), inData, HASH_COUNT_EVERY_TIME, pDigest);
                if (ret != 0){
                    Logger2.info("Sm3GroupModeEnum.SM3_FIRST  ret = {}", ret);
                    Ddi.ddi_innerkey_close();
                    return null;
                }
                byte[] lastData = Arrays.copyOfRange(inData, HASH_COUNT_EVERY_TIME, inData.length);
                ret = Ddi.ddi_innerkey_nes_sm3_hash((byte)Sm3GroupModeEnum.SM3_LAST.ordinal(), lastData, lastData.length, pDigest);
                if (ret != 0){
                    Logger2.info("Sm3GroupModeEnum.SM3_LAST  ret = {}", ret);
                    Ddi.ddi_innerkey_close();
                    return null;
                }
            }
        }
        Ddi.ddi_innerkey_close();
        return pDigest;
    }

    @Override
    public byte[] sm3IdHash(int keyIndex, byte[] pubKey, byte[] userIdBytes) {
        if (keyIndex < 0 || keyIndex > MAX_KEY_INDEX || pubKey == null
                || pubKey.length == 0 || userIdBytes == null
                || userIdBytes.length == 0) {
            return null;
        }
        byte[] outKey = new byte[32];

        Ddi.ddi_innerkey_open();
        // Passes the public key and user id, with their lengths, for the given slot; the library
        // writes 32 bytes into outKey.
        int ret = Ddi.ddi_innerkey_nes_sm3_id_hash(keyIndex, pubKey, pubKey.length, userIdBytes, userIdBytes.length, outKey);
        Ddi.ddi_innerkey_close();
        if (ret == 0) {
            return outKey;
        } else {
            return null;
        }
    }
}
