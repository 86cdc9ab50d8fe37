/*
 * Loads keys into a pinpad and derives session keys by sending TLV-encoded command buffers (1-byte
 * tag, 2-byte length, value) through the Ddi native interface. Each method opens the pinpad
 * device, passes the value that open writes into len[0] as the first argument of
 * ddi_pinpad_deal_cmd, then closes the device. The two OWF senders do this twice, sending a fixed
 * 4-byte command before the payload and reopening the device in between. The key-writing and
 * session-key methods first resolve the key indexes they refer to through a KeyDatabaseSession,
 * and write new records only after the device returns 0.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import codec.HexConverter;
import com.dorvovan.common.ByteUtil;
import com.dorvovan.common.Logger2;
import com.xinguodu.ddiinterface.Ddi;

import java.util.Arrays;

import com.dorvovan.oaf.apiv3.device.pinpad.KeyDatabaseSession;
import com.dorvovan.oaf.apiv3.device.pinpad.KeyRecord;

class PinpadKeyHelper {
    /**
     * Status the Ddi calls return on success; every result is compared against it.
     */
    private static final int RET_OK = 0;

    /**
     * Passed as the second argument of every ddi_pinpad_deal_cmd call in this class; the CMD_SUB_*
     * values fill the third.
     */
    private static final int CMD_CLASS_A = 3;
    private static final int CMD_SUB_ONE = 1;

    /**
     * Holds the same value, 3, as CMD_CLASS_A; sendOwfCommand uses it in the third-argument
     * position of its payload command.
     */
    private static final int CMD_CLASS_B = 3;
    private static final int CMD_SUB_FOUR = 4;
    private static final int CMD_SUB_FIVE = 5;
    private static final int CMD_SUB_SIX = 6;

    /**
     * Sends the fixed preamble command (class 3, sub 1) and then, if it returns 0, the key payload
     * command. Returns -7010 if either open fails and -7011 if the preamble fails. Otherwise it
     * returns the Ddi result of the payload command unchanged, not a mapped code.
     */
    static int sendOwfCommand(int keyIndex, byte[] data, int dataLen, int kekIndex, OneWayFunction mode) {

        Integer ret;
        int status;
        // The open call fills this array, and len[0] is then given to deal_cmd and closedevice, so
        // the same array must reach all three calls of one open/close pair.
        int[] len = new int[10];
        status = Ddi.ddi_pinpad_opendevice(0, len);
        Logger2.debug("ddi_pinpad_opendevice ret:{}", status);
        if (status != RET_OK) {
            return -7010;
        }
        // A single TLV field: tag 0x01, length 0x0001, value 0x00, for 4 bytes in total, which
        // matches the length 4 passed below.
        byte[] buf = new byte[100];
        buf[0] = 0x01;
        buf[1] = 0x00;
        buf[2] = 0x01;
        buf[3] = 0x00;

        switch (mode) {
            case OWF:
                break;
            case OWF2:
                break;
            case OWF3:
                break;
            case GOWF:
                break;
        }
        ret = Ddi.ddi_pinpad_deal_cmd(len[0], CMD_CLASS_A, CMD_SUB_ONE, 4, buf, new int[0], new byte[0]);

        Logger2.debug("ddi_pinpad_deal_cmd ret:{}", ret);
        // The device is closed before ret is checked, so a failed preamble leaves it closed; the
        // close status itself is not examined.
        status = Ddi.ddi_pinpad_closedevice(0, len);

        if (ret != RET_OK) {
            return -7011;
        }

        // Reopens with a fresh array so len[0] holds the value from this second open.
        len = new int[10];
        status = Ddi.ddi_pinpad_opendevice(0, len);
        Logger2.debug("ddi_pinpad_opendevice ret:{}", status);
        if (status != RET_OK) {
            return -7010;
        }

        // Payload TLV fields: tag 0x02 with the one-byte kekIndex, tag 0x04 with the one-byte
        // keyIndex, then tag 0x05 with a 2-byte length and the data. The (byte) casts keep only
        // the low 8 bits of each index.
        byte[] buf2 = new byte[512];
        buf2[0] = 0x02;
        buf2[1] = 0x00;
        buf2[2] = 0x01;
        buf2[3] = (byte) kekIndex;
        buf2[4] = 0x04;
        buf2[5] = 0x00;
        buf2[6] = 0x01;
        buf2[7] = (byte) keyIndex;
        buf2[8] = 0x05;
        // Only the low 16 bits of dataLen survive the short cast; the order of the two bytes is
        // decided by ByteUtil.shortToBytes.
        byte[] dataLength = ByteUtil.shortToBytes((short) dataLen);

        buf2[9] = dataLength[0];
        buf2[10] = dataLength[1];

        // The 11 header bytes leave room for at most 501 data bytes in the 512-byte buffer. A
        // larger dataLen, or data shorter than dataLen, makes arraycopy throw, and this method has
        // no catch.
        System.arraycopy(data, 0, buf2, 11, dataLen);
        // The total is 11 header bytes plus the data, e.g. 16 data bytes gives 0x0b + 16 = 27
        // bytes sent.
        int length = 0x0b + dataLen;
        Logger2.debug("kekLen:{} data:{}", dataLen + 0x0b, HexConverter.toHexString(Arrays.copyOfRange(buf2, 0, length)));
        ret = Ddi.ddi_pinpad_deal_cmd(len[0], CMD_CLASS_A, CMD_CLASS_B, 0x0b + dataLen, buf2, new int[0], new byte[0]);

        Logger2.debug("ddi_pinpad_deal_cmd ret:{}", ret);
        status = Ddi.ddi_pinpad_closedevice(0, len);
        Logger2.debug("ddi_pinpad_closedevice ret:{}", status);

        return ret;
    }

    /**
     * Same two-command sequence and return codes as sendOwfCommand. Here the device is also closed
     * before returning -7011, and the payload goes out as sub-command 4 with a different tag
     * layout.
     */
    static int sendOwf2Command(int keyIndex, byte[] data, int dataLen, int kekIndex, OneWayFunction mode) {

        Integer ret;
        int status;
        int[] len = new int[10];
        status = Ddi.ddi_pinpad_opendevice(0, len);
        Logger2.debug("ddi_pinpad_opendevice ret:{}", status);
        if (status != RET_OK) {
            return -7010;
        }
        byte[] buf = new byte[100];
        buf[0] = 0x01;
        buf[1] = 0x00;
        buf[2] = 0x01;
        buf[3] = 0x00;

        switch (mode) {
            case OWF:
                break;
            case OWF2:
                break;
            case OWF3:
                break;
            case GOWF:
                break;
        }
        ret = Ddi.ddi_pinpad_deal_cmd(len[0], CMD_CLASS_A, CMD_SUB_ONE, 4, buf, new int[0], new byte[0]);

        Logger2.debug("ddi_pinpad_deal_cmd ret:{}", ret);

        if (ret != RET_OK) {
            Ddi.ddi_pinpad_closedevice(0, len);
            return -7011;
        }

        //关闭设备后重新打开
        status = Ddi.ddi_pinpad_closedevice(0, len);
        Logger2.debug("ddi_pinpad_closedevice ret:{}", status);

        len = new int[10];
        status = Ddi.ddi_pinpad_opendevice(0, len);
        Logger2.debug("ddi_pinpad_opendevice ret:{}", status);
        if (status != RET_OK) {
            return -7010;
        }
        // Payload TLV fields: tag 0x04 with keyIndex, tag 0x06 with kekIndex, then tag 0x07 with a
        // 2-byte length and the data, 11 + dataLen bytes in all, so at most 501 data bytes fit.
        byte[] buf2 = new byte[512];
        buf2[0] = 0x04;
        buf2[1] = 0x00;
        buf2[2] = 0x01;
        buf2[3] = (byte) keyIndex;
        buf2[4] = 0x06;
        buf2[5] = 0x00;
        buf2[6] = 0x01;
        buf2[7] = (byte) kekIndex;
        buf2[8] = 0x07;
        byte[] dataLength = ByteUtil.shortToBytes((short) dataLen);

        buf2[9] = dataLength[0];
        buf2[10] = dataLength[1];

        System.arraycopy(data, 0, buf2, 11, dataLen);
        int length = 0x0b + dataLen;
        Logger2.debug("kekLen:{} data:{}", dataLen + 0x0b, HexConverter.toHexString(Arrays.copyOf(buf2, length)));
        ret = Ddi.ddi_pinpad_deal_cmd(len[0], CMD_CLASS_A, CMD_SUB_FOUR, 0x0b + dataLen, buf2, new int[0], new byte[0]);

        Logger2.debug("ddi_pinpad_deal_cmd ret:{}", ret);
        status = Ddi.ddi_pinpad_closedevice(0, len);
        Logger2.debug("ddi_pinpad_closedevice ret:{}", status);

        return ret;
    }


    /**
     * 写入BaseDerKey密钥
     *
     * @param gkmKeyIndex 主密钥索引
     * @param bsKeyIndex  BaseDerKey索引
     * @param keyData     加密数据
     * @param keyCheck    KCV
     * @return 成功/错误码
     * @throws Exception 异常
     */
    static int writeBseedKey(int gkmKeyIndex, int bsKeyIndex, byte[] keyData, byte[] keyCheck) throws Exception {
        int ret;
        KeyDatabaseSession keyDatabaseSession = null;
        try {
            // A missing or short KCV is replaced by 8 zero bytes. A longer one is accepted, and
            // only its first 8 bytes are copied.
            if (keyCheck == null || keyCheck.length < 8) {
                keyCheck = new byte[8];
                Arrays.fill(keyCheck, (byte) 0);
            }
            keyDatabaseSession = new KeyDatabaseSession();
            // If the database has no record for the master index, the hardware is asked directly.
            // A key that exists there gets a record mapping the index to itself, so later calls
            // find it in the database.
            KeyRecord keyRecord = keyDatabaseSession.findRecord(gkmKeyIndex);
            if (keyRecord == null) {
                Ddi.ddi_innerkey_open();
                ret = Ddi.checkInnerKey(0, gkmKeyIndex);
                Ddi.ddi_innerkey_close();
                if (ret != RET_OK) {
                    keyDatabaseSession.close();
                    // -7001 means the master key is in neither the database nor the hardware.
                    return -7001;
                }
                Logger2.debug("底层存在索引为{}的主密钥，插入数据库", gkmKeyIndex);
                keyRecord = new KeyRecord(gkmKeyIndex, gkmKeyIndex, 0);
                keyDatabaseSession.saveRecord(keyRecord);
            }

            int[] len = new int[10];
            ret = Ddi.ddi_pinpad_opendevice(0, len);
            Logger2.debug("ddi_pinpad_opendevice ret:{}", ret);
            if (ret != RET_OK) {
                keyDatabaseSession.close();
                return -7010;
            }
            // 各字段为TLV格式：1字节tag，2字节长度，value
            byte[] buf = new byte[128];

            buf[0] = 0x08;
            buf[1] = 0x00;
            buf[2] = 0x01;
            // The master key is addressed by the record's real index, which may differ from
            // gkmKeyIndex when the database maps it elsewhere.
            buf[3] = (byte) keyRecord.getRealIndex();

            buf[4] = 0x09;
            buf[5] = 0x00;
            buf[6] = 0x01;
            buf[7] = (byte) bsKeyIndex;

            buf[8] = 0x0a;
            buf[9] = 0x00;
            buf[10] = 0x08;
            System.arraycopy(keyCheck, 0, buf, 11, 8);

            // With 22 header bytes in a 128-byte buffer, keyData can be at most 106 bytes. A
            // longer or null keyData throws, and the catch below turns that into -1.
            int dataLen = keyData.length;
            buf[19] = 0x0b;
            byte[] dataLength;
            buf[20] = (dataLength = ByteUtil.shortToBytes((short) dataLen))[0];
            buf[21] = dataLength[1];
            System.arraycopy(keyData, 0, buf, 22, dataLen);

            // 0x16 is 22, the header size, so a 16-byte key sends 38 bytes.
            int length = 0x16 + dataLen;
            Logger2.debug("writeBseedKey Len:{} data:{}", length, HexConverter.toHexString(Arrays.copyOf(buf, length)));
            ret = Ddi.ddi_pinpad_deal_cmd(len[0], CMD_CLASS_A, CMD_SUB_FIVE, length, buf, new int[0], new byte[0]);
            Logger2.debug("ddi_pinpad_deal_cmd ret:{}", ret);
            int close = Ddi.ddi_pinpad_closedevice(0, len);
            Logger2.debug("ddi_pinpad_closedevice ret:{}", close);
            if (ret != RET_OK) {
                keyDatabaseSession.close();
                return -1;
            }
            // The new key index is recorded, mapped to itself, only after the device returns 0, so
            // a failed write adds no record.
            keyDatabaseSession.saveRecord(new KeyRecord(bsKeyIndex, bsKeyIndex, 0));
            keyDatabaseSession.close();
            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            closeSession(keyDatabaseSession);
            return -1;
        }
    }


    /**
     * 写入GkmKey密钥
     *
     * @param gkmKeyIndex 主密钥索引
     * @param bsKeyIndex  GkmKey索引
     * @param keyData     加密数据
     * @param keyCheck    KCV
     * @return 成功/错误码
     * @throws Exception 异常
     */
    static int writeGkmKey(int gkmKeyIndex, int bsKeyIndex, byte[] keyData, byte[] keyCheck) throws Exception {
        // Builds the same TLV payload and sends the same sub-command 5 as writeBseedKey, with the
        // same database handling and return codes; only the log label differs.
        int ret;
        KeyDatabaseSession keyDatabaseSession = null;
        try {
            if (keyCheck == null || keyCheck.length < 8) {
                keyCheck = new byte[8];
                Arrays.fill(keyCheck, (byte) 0);
            }
            keyDatabaseSession = new KeyDatabaseSession();
            KeyRecord keyRecord = keyDatabaseSession.findRecord(gkmKeyIndex);
            if (keyRecord == null) {
                Ddi.ddi_innerkey_open();
                ret = Ddi.checkInnerKey(0, gkmKeyIndex);
                Ddi.ddi_innerkey_close();
                if (ret != RET_OK) {
                    keyDatabaseSession.close();
                    return -7001;
                }
                Logger2.debug("底层存在索引为{}的主密钥，插入数据库", gkmKeyIndex);
                keyRecord = new KeyRecord(gkmKeyIndex, gkmKeyIndex, 0);
                keyDatabaseSession.saveRecord(keyRecord);
            }

            int[] len = new int[10];
            ret = Ddi.ddi_pinpad_opendevice(0, len);
            Logger2.debug("ddi_pinpad_opendevice ret:{}", ret);
            if (ret != RET_OK) {
                keyDatabaseSession.close();
                return -7010;
            }
            // Same layout as writeBseedKey: 0x08 real master index, 0x09 new key index, 0x0a
            // 8-byte KCV, 0x0b key data with a 2-byte length. The 22-byte header limits keyData to
            // 106 bytes.
            byte[] buf = new byte[128];

            buf[0] = 0x08;
            buf[1] = 0x00;
            buf[2] = 0x01;
            buf[3] = (byte) keyRecord.getRealIndex();

            buf[4] = 0x09;
            buf[5] = 0x00;
            buf[6] = 0x01;
            buf[7] = (byte) bsKeyIndex;

            buf[8] = 0x0a;
            buf[9] = 0x00;
            buf[10] = 0x08;
            System.arraycopy(keyCheck, 0, buf, 11, 8);

            int dataLen = keyData.length;
            buf[19] = 0x0b;
            byte[] dataLength;
            buf[20] = (dataLength = ByteUtil.shortToBytes((short) dataLen))[0];
            buf[21] = dataLength[1];
            System.arraycopy(keyData, 0, buf, 22, dataLen);

            int length = 0x16 + dataLen;
            Logger2.debug("writeGkmKey Len:{} data:{}", length, HexConverter.toHexString(Arrays.copyOf(buf, length)));
            ret = Ddi.ddi_pinpad_deal_cmd(len[0], CMD_CLASS_A, CMD_SUB_FIVE, length, buf, new int[0], new byte[0]);
            Logger2.debug("ddi_pinpad_deal_cmd ret:{}", ret);
            int close = Ddi.ddi_pinpad_closedevice(0, len);
            Logger2.debug("ddi_pinpad_closedevice ret:{}", close);
            if (ret != RET_OK) {
                keyDatabaseSession.close();
                return -1;
            }
            // Records the new index only on success, as in writeBseedKey.
            keyDatabaseSession.saveRecord(new KeyRecord(bsKeyIndex, bsKeyIndex, 0));
            keyDatabaseSession.close();
            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            closeSession(keyDatabaseSession);
            return -1;
        }
    }


    /**
     * GkmKey生成会话密钥
     *
     * @param gkmKeyIndex        主密钥索引
     * @param bseedKeyIndex      BaseDerKeyIndex索引
     * @param authorizationCodeA 分散因子
     * @param authorizationCodeB 分散因子
     * @param keyData            加密数据
     * @param keyCheck           KCV
     * @param keyType            密钥类型
     * @param ksnIndex           密钥索引
     * @param pinBlockMode       pin分组加密模式
     * @param cipherMode         加解密模式
     * @return 成功/错误码
     */
    static int generateSessionKey(int gkmKeyIndex, int bseedKeyIndex, byte[] authorizationCodeA, byte[] authorizationCodeB, byte[] keyData,
                                  byte[] keyCheck, KeyUsage keyType, int ksnIndex, PinBlockMode pinBlockMode, CipherMode cipherMode) {

        // Resolves the master and base keys, computes a working-key slot for the session index,
        // sends a fixed 69-byte command (sub-command 6), and stores the updated session record on
        // success.
        int ret, wKey;
        KeyDatabaseSession keyDatabaseSession = null;
        try {
            if (keyCheck == null || keyCheck.length < 8) {
                keyCheck = new byte[8];
                Arrays.fill(keyCheck, (byte) 0);
            }
            KeyRecord gkmKey, base, ksn;
            keyDatabaseSession = new KeyDatabaseSession();

            gkmKey = keyDatabaseSession.findRecord(gkmKeyIndex);
            if (gkmKey == null) {
                Ddi.ddi_innerkey_open();
                ret = Ddi.checkInnerKey(0, gkmKeyIndex);
                Ddi.ddi_innerkey_close();
                if (ret != RET_OK) {
                    keyDatabaseSession.close();
                    return -7001;
                }
                Logger2.debug("底层存在索引为{}的主密钥，插入数据库", gkmKeyIndex);
                gkmKey = new KeyRecord(gkmKeyIndex, gkmKeyIndex, 0);
                keyDatabaseSession.saveRecord(gkmKey);
            }
            Logger2.debug("generateSessionKey gkmKeyIndex {} realmKeyIdx {}", gkmKeyIndex, gkmKey.getRealIndex());

            // The base key is resolved like the master key: the database is tried first, then the
            // hardware, and -7001 is returned if the key is absent from both.
            base = keyDatabaseSession.findRecord(bseedKeyIndex);
            if (base == null) {
                Ddi.ddi_innerkey_open();
                ret = Ddi.checkInnerKey(0, bseedKeyIndex);
                Ddi.ddi_innerkey_close();
                if (ret != RET_OK) {
                    keyDatabaseSession.close();
                    return -7001;
                }
                Logger2.debug("底层存在索引为{}的主密钥，插入数据库", bseedKeyIndex);
                base = new KeyRecord(bseedKeyIndex, bseedKeyIndex, 0);
                keyDatabaseSession.saveRecord(base);
            }
            Logger2.debug("generateSessionKey bseedKeyIndex {} realmKeyIdx {}", bseedKeyIndex, base.getRealIndex());

            // Unlike the two keys above, a missing session record is created and saved without any
            // hardware check. It therefore remains in the database even if the command below
            // fails.
            ksn = keyDatabaseSession.findRecord(ksnIndex);
            if (ksn == null) {
                ksn = new KeyRecord(ksnIndex, ksnIndex, 0);
                keyDatabaseSession.saveRecord(ksn);
            }
            Logger2.debug("generateSessionKey sessionKeyIndex {} realmKeyIdx {}", ksnIndex, ksn.getRealIndex());

            // 工作密钥索引 = 会话索引 * 4 + 密钥类型偏移
            wKey = ksnIndex * 4;

            // For example, ksnIndex 5 with PINKEY gives 5*4 + 1 = 21. The slot is stored on the
            // matching field of the session record, and any usage other than MAC, PIN or TD falls
            // to offset 3.
            if (keyType == KeyUsage.MACKEY) {
                wKey += 0;
                ksn.setMacKeyIndex(wKey);
                Logger2.debug("wKey is tak,idx {}", wKey);
            } else if (keyType == KeyUsage.PINKEY) {
                wKey += 1;
                ksn.setPinKeyIndex(wKey);
                Logger2.debug("wKey is tpk,idx {}", wKey);
            } else if (keyType == KeyUsage.TDKEY) {
                wKey += 2;
                ksn.setTdKeyIndex(wKey);
                Logger2.debug("wKey is tdk,idx {}", wKey);
            } else {
                wKey += 3;
                ksn.setEncryptionKeyIndex(wKey);
                Logger2.debug("wKey is tek,idx {}", wKey);
            }
            int pinMode = 0;
            int sensMode = 0;
            // Any PinBlockMode constant not listed keeps pinMode 0. A null mode throws here, and
            // the catch turns that into -1.
            switch (pinBlockMode) {
                case OWF2:
                    pinMode = 2;
                    break;
                case CBC:
                    pinMode = 1;
                    break;
                case ECB:
                    pinMode = 0;
                    break;
            }
            // Any CipherMode other than ENCRYPT sends 0.
            switch (cipherMode) {
                case ENCRYPT:
                    sensMode = 1;
                    break;
                case DECRYPT:
                    sensMode = 0;
                    break;
            }

            int[] len = new int[10];
            ret = Ddi.ddi_pinpad_opendevice(0, len);
            Logger2.debug("ddi_pinpad_opendevice ret:{}", ret);
            if (ret != RET_OK) {
                keyDatabaseSession.close();
                return -7010;
            }
            byte[] buf = new byte[128];
            buf[0] = 0x0c;
            buf[1] = 0x00;
            buf[2] = 0x01;
            // This tag carries gkmKeyIndex exactly as passed, not the record's real index as the
            // write methods use. The casts here keep only the low byte, so a wKey of 256 or more
            // wraps.
            buf[3] = (byte) gkmKeyIndex;

            buf[4] = 0x0d;
            buf[5] = 0x00;
            buf[6] = 0x01;
            buf[7] = (byte) bseedKeyIndex;

            buf[8] = 0x0e;
            buf[9] = 0x00;
            buf[10] = 0x01;
            buf[11] = (byte) wKey;

            buf[12] = 0x0a;
            buf[13] = 0x00;
            buf[14] = 0x08;
            // The 8-byte KCV occupies bytes 15 to 22, so the next tag starts at 23.
            System.arraycopy(keyCheck, 0, buf, 15, 8);

            buf[23] = 0x0f;
            buf[24] = 0x00;
            buf[25] = 0x10;
            // One 16-byte field takes the first 8 bytes of each authorization code, A then B.
            // Either code being shorter than 8 bytes throws, and the method returns -1.
            System.arraycopy(authorizationCodeA, 0, buf, 26, 8);
            System.arraycopy(authorizationCodeB, 0, buf, 34, 8);

            buf[42] = 0x10;
            buf[43] = 0x00;
            buf[44] = 0x10;
            // Exactly 16 bytes of keyData are sent, and a shorter array throws.
            System.arraycopy(keyData, 0, buf, 45, 16);

            buf[61] = 0x11;
            buf[62] = 0x00;
            buf[63] = 0x01;
            buf[64] = (byte) pinMode;

            buf[65] = 0x12;
            buf[66] = 0x00;
            buf[67] = 0x01;
            buf[68] = (byte) sensMode;
            // 0x45 is 69, the end of the last one-byte value at index 68. The layout is fixed, so
            // no length is computed from the inputs.
            int length = 0x45;
            Logger2.debug("generateSessionKey Len:{} data:{}", length, HexConverter.toHexString(Arrays.copyOf(buf, length)));
            ret = Ddi.ddi_pinpad_deal_cmd(len[0], CMD_CLASS_A, CMD_SUB_SIX, length, buf, new int[0], new byte[0]);
            Logger2.debug("ddi_pinpad_deal_cmd ret:{}", ret);
            int close = Ddi.ddi_pinpad_closedevice(0, len);
            Logger2.debug("ddi_pinpad_closedevice ret:{}", close);
            // The session record with its new key-slot index is saved only when the command
            // returns 0.
            if (ret == RET_OK) {
                keyDatabaseSession.saveRecord(ksn);
                keyDatabaseSession.close();
                return 0;
            } else {
                keyDatabaseSession.close();
                return -1;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            closeSession(keyDatabaseSession);
            return -1;
        }
    }

    /**
     * Closes a session that may never have been opened and discards any error, so the catch paths
     * can still return -1.
     */
    private static void closeSession(KeyDatabaseSession session) {
        if (session != null) {
            try {
                session.close();
            } catch (Exception ignored) {
            }
        }
    }

}
