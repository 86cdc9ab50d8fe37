/*
 * Drives an external PIN pad over a serial link: it loads master and work keys into the pad's
 * slots, runs encryption, MAC and PIN entry with those keys, reads the serial number, writes text
 * to the display and captures a signature. Each operation builds a byte payload and hands it to a
 * CommandSender, or for signatures a SerialSender. Both senders wrap the same CommInterface, which
 * by default calls the Ddi serial functions with the stored handle and port settings. getKeyIndex
 * derives work-key slot numbers from a master index 0..20 and a key usage, so loading and using a
 * work key must pass the same index and usage. PIN entry and signature run asynchronously and
 * report through callbacks, and the signing flag set by startSignature decides how cancel stops
 * the pending operation.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import codec.HexConverter;
import com.dorvovan.common.ByteUtil;
import com.dorvovan.common.CryptoUtil;
import com.dorvovan.common.Logger2;
import com.dorvovan.external.CommandSender;
import com.dorvovan.external.ResultCallback;
import com.dorvovan.external.SerialSender;
import com.dorvovan.external.comm.CommInterface;
import com.dorvovan.libpboc.EmvCore;
import com.dorvovan.libpboc.EmvL2;
import com.dorvovan.oaf.apiv3.device.serialport.SerialPortConfig;
import com.xinguodu.ddiinterface.Ddi;
import com.xinguodu.ddiinterface.struct.ComAttr;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

/**
 * 各种类型密钥管理操作的实现
 */
class PinPadKeyManager {

    private static final int MAX_KEY_INDEX = 20;    // 最大主密钥ID
    private static final int MIN_KEY_INDEX = 0;     // 最小主密钥ID
    private static final byte[] DEFAULT_KEY_BYTES = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private static final int KEY_LEN_SINGLE = 8;    // 单倍长密钥长度
    private static final int KEY_LEN_DOUBLE = 16;   // 双倍长密钥长度
    private static final int KEY_LEN_TRIPLE = 24;   // 三倍长密钥长度

    private static final int TIMEOUT_CODE = 101;

    /**
     * Handle passed to every Ddi serial call of the default link; it is read when each call runs,
     * so the constructors set it before any command goes out.
     */
    private int deviceHandle;
    private CommandSender commandSender;
    private SerialSender serialSender;
    /**
     * Port settings handed to Ddi.openCom when the default link opens; filled by initDefaultSerial
     * or from a SerialPortConfig.
     */
    private ComAttr serialConfig = new ComAttr();
    /**
     * True from a successful signature init until the signature callback runs or the async start
     * fails; cancel uses it to pick which sender to stop.
     */
    private boolean signing = false;

    /**
     * Default link over the Ddi serial API; both senders are built on this object, so the second
     * constructor replaces it before creating them.
     */
    private CommInterface commLink = new CommInterface() {

        @Override
        public int open() {
            Logger2.debug("mCon =  {}", deviceHandle);
            return Ddi.openCom(deviceHandle, serialConfig);
        }

        @Override
        public int write(byte[] bytes, int i) {
            return Ddi.ddi_com_write(deviceHandle, bytes, i);
        }

        @Override
        public int read(byte[] bytes, int i) {
            Logger2.debug("len:{}", i);
            int ret = Ddi.ddi_com_read(deviceHandle, bytes, i);

            /*
             * 底层返回-1时统一设置为0
             * 其他读取异常，返回-1
             */
            if (ret == -1) {
                return 0;
            } else if (ret <= 0) {
                // A driver result of 0 also becomes -1, so callers see a zero count only when the
                // driver returned -1.
                return -1;
            } else {
                return ret;
            }
        }

        @Override
        public void clear() {
            Logger2.debug("clear buffer");
            Ddi.ddi_com_clear(deviceHandle);
        }

        @Override
        public void close() {
            Ddi.ddi_com_close(deviceHandle);
        }
    };

    /**
     * Default port settings: 38400 baud, 8 data bits, 1 stop bit, parity value 0, and device
     * handle 0.
     */
    private void initDefaultSerial() {
        serialConfig.setBaudRate(38400);
        serialConfig.setParity(0);
        serialConfig.setDataBits(8);
        serialConfig.setStopBits(1);
        deviceHandle = 0;
    }

    PinPadKeyManager() {
        initDefaultSerial();
        commandSender = new CommandSender(commLink);
        serialSender = new SerialSender(commLink);
    }

    /**
     * Uses the given link for both senders, or keeps the built-in Ddi link when null is passed;
     * serialConfig keeps ComAttr's own defaults and deviceHandle stays 0 because initDefaultSerial
     * is not called here.
     */
    PinPadKeyManager(CommInterface link) {

        if (link != null) {
            commLink = link;
        }

        commandSender = new CommandSender(commLink);
        serialSender = new SerialSender(commLink);
    }

    PinPadKeyManager(int deviceHandle, SerialPortConfig serialPortConfig) {
        if (serialPortConfig == null) {
            initDefaultSerial();
        } else {
            serialConfig.setBaudRate(serialPortConfig.getCode());
            // Maps the config flag to a ComAttr parity value: 111 gives 1, 101 gives 2, 110 gives
            // 0, and any other flag gives 1.
            switch (serialPortConfig.getFlag()) {
                case 111:
                    serialConfig.setParity(1);
                    break;
                case 101:
                    serialConfig.setParity(2);
                    break;
                case 110:
                    serialConfig.setParity(0);
                    break;
                default:
                    serialConfig.setParity(1);
                    break;
            }
            serialConfig.setDataBits(serialPortConfig.getLength());
            serialConfig.setStopBits(serialPortConfig.getCount());
        }

        this.deviceHandle = deviceHandle;
        commandSender = new CommandSender(commLink);
        serialSender = new SerialSender(commLink);
    }

    /**
     * 下载主密钥
     *
     * @param mkeyIndex: Master index, values 0 to 20
     * @param mk:        A clear master key
     */
    int updateMasterKey(int mkeyIndex, byte mk[]) {
        int ret;
        byte[] data = new byte[128];

        // Returns -2 for an index outside 0..20, a null key or a length other than 8, 16 or 24,
        // without talking to the device.
        if (mkeyIndex > MAX_KEY_INDEX || mkeyIndex < MIN_KEY_INDEX) {
            Logger2.debug("mKeyIdx err {}", mkeyIndex);
            return -2;
        }

        if (mk == null) {
            Logger2.debug("mk null");
            return -2;
        }

        if (mk.length != KEY_LEN_SINGLE && mk.length != KEY_LEN_DOUBLE && mk.length != KEY_LEN_TRIPLE) {
            Logger2.debug("mk len err {}", mk.length);
            return -2;
        }

        // The first command switches to key-download mode with nine 0xFF bytes; a non-zero status
        // returns here before any key bytes are sent.
        Arrays.fill(data, 0, 9, (byte) 0xFF);
        ret = commandSender.sendAndReceive((byte) 18, (byte) -18, Arrays.copyOf(data, 9), null, 10);
        Logger2.debug("UPDATE_MK_MODE {}", ret);
        if (ret != 0) {
            return ret;
        }

        // Slot byte: single-length keys use the index itself, 16- or 24-byte keys use index +
        // 0x67, e.g. index 3 with a 16-byte key gives 0x6A. The frame is that byte plus the clear
        // key, so it is 9, 17 or 25 bytes long.
        data[0] = mk.length == KEY_LEN_SINGLE ? (byte) mkeyIndex : (byte) (mkeyIndex + 0x67);
        System.arraycopy(mk, 0, data, 1, mk.length);
        ret = commandSender.sendAndReceive((byte) 18, (byte) -5, Arrays.copyOf(data, mk.length + 1), null, 10);
        Logger2.debug("UPDATE_MK {}", ret);

        return ret;
    }

    /**
     * 下载主密钥，模式参数首字节为0x03
     *
     * @param mkeyIndex: Master index, values 0 to 20
     * @param mk:        A clear master key
     */
    int initMasterKey(int mkeyIndex, byte mk[]) {
        int ret;
        byte[] data = new byte[128];

        if (mkeyIndex > MAX_KEY_INDEX || mkeyIndex < MIN_KEY_INDEX) {
            Logger2.debug("mKeyIdx err {}", mkeyIndex);
            return -2;
        }

        if (mk == null) {
            Logger2.debug("mk null");
            return -2;
        }

        if (mk.length != KEY_LEN_SINGLE && mk.length != KEY_LEN_DOUBLE && mk.length != KEY_LEN_TRIPLE) {
            Logger2.debug("mk len err {}", mk.length);
            return -2;
        }

        // Same two-step sequence as updateMasterKey; only the mode frame differs, starting with
        // 0x03 followed by eight 0xFF bytes.
        data[0] = 0x03;
        Arrays.fill(data, 1, 9, (byte) 0xFF);
        ret = commandSender.sendAndReceive((byte) 18, (byte) -18, Arrays.copyOf(data, 9), null, 10);
        Logger2.debug("UPDATE_MK_MODE {}", ret);
        if (ret != 0) {
            return ret;
        }

        data[0] = mk.length == KEY_LEN_SINGLE ? (byte) mkeyIndex : (byte) (mkeyIndex + 0x67);
        System.arraycopy(mk, 0, data, 1, mk.length);
        ret = commandSender.sendAndReceive((byte) 18, (byte) -5, Arrays.copyOf(data, mk.length + 1), null, 10);
        Logger2.debug("UPDATE_MK {}", ret);

        return ret;
    }

    /**
     * 以已有的主密钥加密下载一个新主密钥
     */
    int updateMasterKeyByCipher(int mkeIndex, byte[] cipherNewMkey, int oldMkeyIndex, EncryptAlgorithm algo) {
        if (mkeIndex < 0 || mkeIndex > MAX_KEY_INDEX || oldMkeyIndex < 0 || oldMkeyIndex > MAX_KEY_INDEX) {
            Logger2.error("mk idx err");
            return -2;
        }

        if (cipherNewMkey == null) {
            Logger2.debug("mk cipher null");
            return -2;
        }

        // The pad decrypts the new key with the old master key slot through cryptWithMasterKey,
        // and the returned clear bytes are loaded through updateMasterKey, which checks again that
        // their length is 8, 16 or 24. A null from the decrypt step gives -1.
        byte[] newMkey = cryptWithMasterKey(oldMkeyIndex, cipherNewMkey, cipherNewMkey.length, algo, CipherMode.DECRYPT);
        if (null == newMkey) {
            return -1;
        }
        return updateMasterKey(mkeIndex, newMkey);
    }

    /**
     * 下载工作密钥
     *
     * @param mkeIndex 主密钥idx
     * @param keyState KEY_TYPE 密钥类型
     * @param wk       需要加密下载的新工作密钥
     * @param algo     算法类型
     * @return 下载结果
     */
    int updateWorkKey(int mkeIndex, KeyUsage keyState, byte[] wk, EncryptAlgorithm algo) {
        // Four-byte prefix placed before SM4 key frames; the SM4 crypto frames below start with
        // the same 0x01 0x11 0x10 lead-in.
        byte[] algoBytes = {0x01, 0x11, 0x10, 0x20};
        byte[] data = new byte[128];
        // Tag byte closing the first key block; the second block ends with desTag + 1 (0x2B), and
        // the activation frame repeats desTag.
        int desTag = 0x2A;
        int key_idx = 0;
        int i = 0;
        int ret;
        boolean isDoubleOrTripleDes;

        if (mkeIndex > MAX_KEY_INDEX || mkeIndex < MIN_KEY_INDEX) {
            Logger2.debug("mKeyIdx err {}", mkeIndex);
            return -2;
        }

        if (wk == null) {
            Logger2.debug("wk null");
            return -2;
        }

        if (wk.length != KEY_LEN_SINGLE && wk.length != KEY_LEN_DOUBLE && wk.length != KEY_LEN_TRIPLE) {
            Logger2.debug("wk len err {}", wk.length);
            return -2;
        }

        // SM4 accepts only 16-byte keys, so 8- and 24-byte keys that passed the general length
        // check are rejected here.
        if (EncryptAlgorithm.SM4 == algo) {
            if (wk.length != KEY_LEN_DOUBLE) {
                Logger2.debug("wk len err {}", wk.length);
                return -2;
            }

            for (byte b : algoBytes) {
                data[i++] = b;
            }
        }

        isDoubleOrTripleDes = wk.length == KEY_LEN_DOUBLE || wk.length == KEY_LEN_TRIPLE;
        // Slot of the work key activated by the second command; 8-byte keys use the single-length
        // base in getKeyIndex.
        key_idx = getKeyIndex(mkeIndex, keyState, isDoubleOrTripleDes);

        // The key is written as two identical blocks, each holding the slot byte, the length, the
        // key, a length byte with that many reserved zero bytes, and a tag. For a 16-byte DES key
        // the first block spans data[0..27] and the frame is 56 bytes; for SM4 the 4-byte prefix
        // and 16 reserved bytes make it 76.
        data[i++] = wk.length == KEY_LEN_SINGLE ? (byte) mkeIndex : (byte) (mkeIndex + 0x67);
        data[i++] = (byte) wk.length;

        System.arraycopy(wk, 0, data, i, wk.length);
        i += wk.length;

        // 长度字节之后保留对应长度的0字节
        if (EncryptAlgorithm.SM4 == algo) {
            data[i++] = 0x10;
            i += 16;
            data[i++] = (byte) desTag;
        } else {
            data[i++] = 0x08;
            i += 8;
            data[i++] = (byte) desTag;
        }

        //sm4不支持单密钥
        data[i++] = wk.length == KEY_LEN_SINGLE ? (byte) mkeIndex : (byte) (mkeIndex + 0x67);
        data[i++] = (byte) wk.length;

        System.arraycopy(wk, 0, data, i, wk.length);
        i += wk.length;

        if (EncryptAlgorithm.SM4 == algo) {
            data[i++] = 0x10;
            i += 16;
        } else {
            data[i++] = 0x08;
            i += 8;
        }

        data[i++] = (byte) (desTag + 1);

        // SM4 frames go out with command bytes (21, -36) and DES frames with (18, -7); a non-zero
        // status returns before the activation step.
        ret = EncryptAlgorithm.SM4 == algo ? commandSender.sendAndReceive((byte) 21, (byte) -36, Arrays.copyOf(data, i), null, 10) :
                commandSender.sendAndReceive((byte) 18, (byte) -7, Arrays.copyOf(data, i), null, 10);

        Logger2.debug("DECRYPT_WK {}", ret);
        if (ret != 0) {
            return ret;
        }

        // The buffer is zeroed and reused for the activation frame: the optional SM4 prefix ending
        // in 0x21, then the tag and slot pair twice. Example: master 0, MACKEY, 16-byte key gives
        // slot 0x37 and the frame 2A 37 2A 37.
        Arrays.fill(data, (byte) 0);
        i = 0;

        if (EncryptAlgorithm.SM4 == algo) {
            data[i++] = 0x01;
            data[i++] = 0x11;
            data[i++] = 0x10;
            data[i++] = 0x21;
        }

        data[i++] = (byte) desTag;
        data[i++] = (byte) key_idx;
        data[i++] = (byte) desTag;
        data[i++] = (byte) key_idx;

        // SM4 activation goes through sendAndWaitResult with 1000 as the last argument, DES
        // through sendAndReceive with 30; that status is the method's result.
        ret = EncryptAlgorithm.SM4 == algo ? commandSender.sendAndWaitResult((byte) 21, (byte) -36, Arrays.copyOf(data, i), null, 1000) :
                commandSender.sendAndReceive((byte) 18, (byte) -8, Arrays.copyOf(data, i), null, 30);

        Logger2.debug("UPDATE_WK {}", ret);

        return ret;
    }

    /**
     * 主密钥加解密
     */
    byte[] cryptWithMasterKey(int mkeIndex, byte[] src, int srcLen, EncryptAlgorithm algo, CipherMode mode) {

        byte[] data;
        byte[] dataOut;
        int opt_tag = 0x25;
        int opt_Des = 0x00;
        int opt_Encrypt = 0; // encryption mode ENCRYPT_OPTION
        int opt_Decrypt = 1; // decryption mode DECRYPT_OPTION
        int index = 0;
        int ret;

        if (mkeIndex > MAX_KEY_INDEX || mkeIndex < MIN_KEY_INDEX) {
            Logger2.debug("mKeyIdx err {}", mkeIndex);
            return null;
        }

        if (src == null) {
            Logger2.debug("data null");
            return null;
        }

        // Only the first srcLen bytes of src are used; any bad argument returns null without a
        // device call.
        if (src.length < srcLen) {
            Logger2.debug("data.length < dataLen");
            return null;
        }

        // The 24 spare bytes cover the largest header (8 bytes for SM4) plus up to 15 padding
        // bytes.
        data = new byte[srcLen + 24];

        // Master keys are addressed here with the +0x67 slot offset whatever the key length,
        // unlike the load methods, which use the plain index for 8-byte keys.
        mkeIndex += 0x67;

        if (EncryptAlgorithm.SM4 == algo) {
            // Input is zero-padded to a multiple of 16, e.g. srcLen 20 becomes 32 bytes and, after
            // the 8-byte header, a 40-byte frame.
            int nNum = (srcLen + 15) / 16;
            byte[] tmp = new byte[nNum * 16]; // 16-byte alignment
            System.arraycopy(src, 0, tmp, 0, srcLen);

            data[index++] = 0x01;
            data[index++] = 0x11;
            data[index++] = 0x10;
            data[index++] = (byte) opt_tag;
            data[index++] = (byte) (mode == CipherMode.DECRYPT ? opt_Decrypt : opt_Encrypt); //DECRYPT_OPTION 1
            data[index++] = (byte) mkeIndex;
            data[index++] = 0x01;
            data[index++] = (byte) opt_Des;

            System.arraycopy(tmp, 0, data, index, tmp.length);
            index += tmp.length;

            // Reply buffer holds a 5-byte head before the srcLen result bytes; the head's last
            // byte is checked as a status below.
            dataOut = new byte[srcLen + 5];
            ret = commandSender.sendAndReceive((byte) 21, (byte) -36, Arrays.copyOf(data, index), dataOut, 30);
        } else {
            // Input is zero-padded to 8-byte blocks after a 3-byte header, e.g. srcLen 10 becomes
            // 16 bytes and a 19-byte frame.
            byte[] tmp = new byte[(srcLen + 7) / 8 * 8]; // 8-byte alignment

            System.arraycopy(src, 0, tmp, 0, srcLen);

            data[index++] = 0x00;
            data[index++] = 0x01;
            data[index++] = (byte) mkeIndex;

            System.arraycopy(tmp, 0, data, index, tmp.length);
            index += tmp.length;

            dataOut = new byte[srcLen + 1];
            // Sub-command 66 decrypts and 65 encrypts; the reply carries one leading byte before
            // the result.
            ret = commandSender.sendSubCommand((byte) 18, (byte) -35, (byte) (mode == CipherMode.DECRYPT ? 66 : 65), Arrays.copyOf(data, index), 30, dataOut);

        }

        // The result offset is 1 only for DES and 5 for every other algorithm value; the send
        // status and the byte just before the offset must both be 0, otherwise null. Example: DES
        // with 16 input bytes gives a 17-byte reply with status at [0] and the result at [1..16].
        // The result is srcLen bytes even when padding was sent.
        int iVol = algo == EncryptAlgorithm.DES ? 1 : 5;
        if (ret == 0 && dataOut[iVol - 1] == 0) {
            return Arrays.copyOfRange(dataOut, iVol, dataOut.length);
        }

        Logger2.debug("desByWorkKey {}", ret);
        return null;
    }

    /**
     * 使用工作密钥加解密
     *
     * @param mkeIndex  主密钥索引
     * @param keyState  密钥类型
     * @param src       源数据
     * @param dataLen   源数据长度
     * @param keySlot   密钥单双倍模式
     * @param mode 加密/解密
     * @return 结果数据
     */
    byte[] desByWorkKey(int mkeIndex, KeyUsage keyState, byte[] src, int dataLen, KeyRange keySlot, CipherMode mode) {
        byte[] dataOut;
        byte[] data;
        int key_idx = 0;
        int opt = 0;
        int ret = 0;
        int i = 0;

        if (mkeIndex > MAX_KEY_INDEX || mkeIndex < MIN_KEY_INDEX) {
            Logger2.debug("mKeyIdx err {}", mkeIndex);
            return null;
        }

        if (src == null) {
            Logger2.debug("data null");
            return null;
        }

        if (src.length < dataLen) {
            Logger2.debug("data.length < dataLen");
            return null;
        }

        // Frame is a 4-byte header plus the unpadded data, so 4 of the 16 spare bytes are used.
        data = new byte[dataLen + 16];

        // The slot is computed with the double/triple-length base whatever the key length.
        key_idx = getKeyIndex(mkeIndex, keyState, true);

        // Bit 0x80 marks encryption; KEY_FIRST adds 0x01 and KEY_LAST 0x02, so encrypting with
        // KEY_LAST sends 0x82, and decrypting with any other range sends 0x00.
        if (mode == CipherMode.ENCRYPT) { //加密  opt Encrypt option
            opt = 0x80;
        }

        if (keySlot == KeyRange.KEY_FIRST) {
            opt |= 0x01;
        } else if (keySlot == KeyRange.KEY_LAST) {
            opt |= 0x02;
        }

        dataOut = new byte[dataLen + 1];

        data[i++] = (byte) opt;         // 输入数据 opt CALC_MODE_ATTR
        data[i++] = (byte) key_idx;     // idx KEY_NO
        data[i++] = 0x01;
        data[i++] = 0x00;

        System.arraycopy(src, 0, data, i, dataLen);
        i += dataLen;

        // Sub-command 33; on a zero status the first reply byte is dropped and the remaining
        // dataLen bytes are returned.
        ret = commandSender.sendSubCommand((byte) 18, (byte) -35, (byte) 33, Arrays.copyOf(data, i), 30, dataOut);
        if (ret != 0) {
            Logger2.debug("desByWorkKey {}", ret);
            return null;
        }

        return Arrays.copyOfRange(dataOut, 1, dataOut.length);
    }

    /**
     * 使用工作密钥计算mac
     *
     * @param mkeIndex  主密钥idx
     * @param keyState  密钥类型
     * @param src       待计算的源数据
     * @param srcLen    源数据长度
     * @return mac
     */
    byte[] calcMacE99(int mkeIndex, KeyUsage keyState, byte[] src, int srcLen) {
        byte[] dataOut;
        byte[] data;
        int key_idx = 0;
        int i = 0;
        int ret;

        Logger2.debug("External Pinpad calcMacE99 keyIndex:{}", mkeIndex);
        if (mkeIndex > MAX_KEY_INDEX || mkeIndex < MIN_KEY_INDEX) {
            Logger2.debug("mKeyIdx err {}", mkeIndex);
            return null;
        }

        if (src == null) {
            Logger2.debug("data null");
            return null;
        }

        if (src.length < srcLen) {
            Logger2.debug("data.length < dataLen");
            return null;
        }

        // Frame is the slot byte followed by the raw data; no padding is added here.
        data = new byte[srcLen + 16];

        key_idx = getKeyIndex(mkeIndex, keyState, true);

        // Reply is 9 bytes: one leading byte, then the 8-byte MAC that is returned.
        dataOut = new byte[9];
        data[i++] = (byte) key_idx;
        System.arraycopy(src, 0, data, i, srcLen);
        i += srcLen;
        // Sub-command 34 selects this MAC variant; calcMacE919 builds the same frame with
        // sub-command 38.
        ret = commandSender.sendSubCommand((byte) 21, (byte) -35, (byte) 34, Arrays.copyOf(data, i), 30, dataOut);
        Logger2.debug("calcMacE99 ret:{} outData:{}", ret, HexConverter.bytesToHex(dataOut));
        if (ret != 0) {
            return null;
        }
        return Arrays.copyOfRange(dataOut, 1, dataOut.length);
    }

    /**
     * 使用工作密钥计算MAC
     *
     * @param mkeIndex   主密钥idx
     * @param keyState   密钥类型
     * @param src        源数据
     * @param srcLen     源数据长度
     * @return mac
     */
    byte[] calcMacE919(int mkeIndex, KeyUsage keyState, byte[] src, int srcLen) {
        byte[] dataOut;
        byte[] data;
        int key_idx = 0;
        int i = 0;
        int ret;

        Logger2.debug("External Pinpad calcMacE919 keyIndex:{}", mkeIndex);
        if (mkeIndex > MAX_KEY_INDEX || mkeIndex < MIN_KEY_INDEX) {
            Logger2.debug("mKeyIdx err {}", mkeIndex);
            return null;
        }

        if (src == null) {
            Logger2.debug("data null");
            return null;
        }

        if (src.length < srcLen) {
            Logger2.debug("data.length < dataLen");
            return null;
        }

        data = new byte[srcLen + 16];

        key_idx = getKeyIndex(mkeIndex, keyState, true);

        dataOut = new byte[9];
        data[i++] = (byte) key_idx;
        System.arraycopy(src, 0, data, i, srcLen);
        i += srcLen;
        // Differs from calcMacE99 only in sub-command 38 and in logging just the status.
        ret = commandSender.sendSubCommand((byte) 21, (byte) -35, (byte) 38, Arrays.copyOf(data, i), 30, dataOut);
        Logger2.debug("calcMacE919 ret:{}", ret);
        if (ret != 0) {
            return null;
        }
        return Arrays.copyOfRange(dataOut, 1, dataOut.length);
    }

    /**
     * Encrypts or decrypts with an SM4 work key: an 8-byte header (0x01, 0x11 0x10, tag 0x26,
     * direction, slot, 0x01 0x10), then dataLen unpadded bytes, sent as (21, -36). On a zero
     * status it returns the reply from offset 5, which is dataLen bytes; bad arguments or a failed
     * send return null.
     */
    byte[] sm4ByWorkKey(int mkeIndex, KeyUsage keyState, byte[] src, int dataLen, CipherMode mode) {

        byte[] data;
        byte[] dataOut;
        int alg = 0x01;         // used algorithm SYM_ALG_ATTR
        int opt_tag = 0x26;
        int opt_Enc = 0x00;     // encryption mode ENCRYPT_OPTION
        int opt_Dec = 0x01;     // decryption mode DECRYPT_OPTION
        int ret;
        int i = 0;

        if (mkeIndex > MAX_KEY_INDEX || mkeIndex < MIN_KEY_INDEX) {
            Logger2.debug("mKeyIdx err {}", mkeIndex);
            return null;
        }

        if (src == null) {
            Logger2.debug("data null");
            return null;
        }

        if (src.length < dataLen) {
            Logger2.debug("data.length < dataLen");
            return null;
        }

        data = new byte[dataLen + 16];

        int key_idx = getKeyIndex(mkeIndex, keyState, true);

        dataOut = new byte[dataLen + 5];

        data[i++] = (byte) alg;
        data[i++] = 0x11;
        data[i++] = 0x10;
        data[i++] = (byte) opt_tag;
        data[i++] = (byte) (mode == CipherMode.DECRYPT ? opt_Dec : opt_Enc);    // process direction
        data[i++] = (byte) key_idx;
        data[i++] = 0x01;
        data[i++] = 0x10;

        System.arraycopy(src, 0, data, i, dataLen);
        i += dataLen;

        ret = commandSender.sendAndReceive((byte) 21, (byte) -36, Arrays.copyOf(data, i), dataOut, 30);
        Logger2.debug("sm4ByWorkKey ret {}", ret);
        if (ret != 0) {
            return null;
        }
        return Arrays.copyOfRange(dataOut, 5, dataOut.length);
    }

    /**
     * Maps a master index and usage to a device slot. The base is mkeIndex*4 + 0x37 for
     * double/triple keys or mkeIndex*4 + 0xA1 for single keys, and another mkeIndex*4 plus 1
     * (PIN), 0 (MAC), 2 (TD) or 3 (ENCRYPTION) is added to it. Example: index 2, PINKEY, double
     * gives 63 + 9 = 72. Any other usage returns -2.
     */
    private int getKeyIndex(int mkeIndex, KeyUsage keyState, boolean isDoubleOrTripleDes) {
        int key_idx;

        if (isDoubleOrTripleDes) {
            key_idx = mkeIndex * 4 + 0x36 + 0x01;
        } else {
            key_idx = mkeIndex * 4 + 0xA0 + 0x01;
        }

        if (keyState == KeyUsage.PINKEY) {
            key_idx += mkeIndex * 4 + 0x01;
            Logger2.debug("Tmk {}, wKey is tpk,idx {}", mkeIndex, key_idx);
        } else if (keyState == KeyUsage.MACKEY) {
            key_idx += mkeIndex * 4;
            Logger2.debug("Tmk {}, wKey is tak,idx {}", mkeIndex, key_idx);
        } else if (keyState == KeyUsage.TDKEY) {
            key_idx += mkeIndex * 4 + 0x02;
            Logger2.debug("Tmk {}, wKey is tdk,idx {}", mkeIndex, key_idx);
        } else if (keyState == KeyUsage.ENCRYPTIONKEY) {
            key_idx += mkeIndex * 4 + 0x03;
            Logger2.debug("Tmk {}, wKey is enk,idx {}", mkeIndex, key_idx);
        } else {
            key_idx = -2;
            Logger2.debug("Not support update {}", keyState);
        }

        return key_idx;
    }

    /**
     * 联机PIN输入
     *
     * @param mKeyIdx   主密钥索引
     * @param algorithm 算法类型
     * @param minlen    最小长度
     * @param maxlen    最大长度
     * @param data      8字节输入数据
     * @param timeout   超时时间
     * @param listener  结果回调
     * @return 操作结果
     */
    int inputPin(int mKeyIdx, EncryptAlgorithm algorithm, int minlen, int maxlen, byte[] data, int timeout, ExtInputListener listener) {
        int key_idx;
        int ret;
        byte[] dataBuff = new byte[8];
        byte[] tmp = new byte[128];

        Random random = new Random(System.currentTimeMillis());
        for (int i = 0; i < dataBuff.length; i++) {
            dataBuff[i] = (byte) random.nextInt(0xFF);
        }

        // Decodes the async reply. Status byte 0 reports -7003 with no data; 1 reports the 16
        // bytes after the status when the reply is longer than 16 bytes, else 8; any other status
        // reports 0 with null. A zero result with null data reaches no listener, and a non-zero
        // result is passed on unchanged.
        ResultCallback resultCallback = new ResultCallback() {
            @Override
            public void onResult(int ret, byte[] data) {
                if (ret == 0) {
                    if (data != null) {
                        switch (data[0]) {
                            case 0:
                                Logger2.debug("PinPad_No_Pin_Input");
                                listener.onInputResult(-7003, null);
                                break;
                            case 1:
                                Logger2.debug("PinPad_Input OK");
                                if (data.length > 16) {
                                    listener.onInputResult(0, Arrays.copyOfRange(data, 1, 17));
                                } else {
                                    listener.onInputResult(0, Arrays.copyOfRange(data, 1, 9));
                                }
                                break;
                            default:
                                Logger2.debug("PinPad_ Other");
                                listener.onInputResult(0, null);
                                break;
                        }
                    }
                } else {
                    listener.onInputResult(ret, null);
                }
            }
        };

        if (mKeyIdx > MAX_KEY_INDEX || mKeyIdx < MIN_KEY_INDEX) {
            Logger2.debug("mKeyIdx err {}", mKeyIdx);
            return -2;
        }

        // Requires 4 <= minlen <= maxlen <= 12, a non-negative timeout and a listener; otherwise
        // returns -2 before anything is sent.
        if (minlen > maxlen || minlen < 4 || maxlen > 12 || timeout < 0 || listener == null) {
            Logger2.error("param error");
            return -2;
        }

        key_idx = getKeyIndex(mKeyIdx, KeyUsage.PINKEY, true);
        Logger2.debug("CMD_PIN_MODE TMK {}, TPK realIdx {}", mKeyIdx, key_idx);

        Arrays.fill(tmp, (byte) 0);

        tmp[0] = (byte) key_idx;
        int iVol = 0x00;

        // The SM4 frame is 21 bytes: slot, 0x04, eight zero bytes, the 8 input bytes at [10..17],
        // then 01 04 12. The DES frame is 10 bytes: slot, 0x00 and the 8 input bytes. data must
        // hold at least 8 bytes or the copy throws.
        if (algorithm == EncryptAlgorithm.SM4) {
            Logger2.debug("Alg SM4 pin");
            tmp[1] = 0x04;
            System.arraycopy(data, 0, tmp, 10, dataBuff.length);

            // SM4
            tmp[18] = 0x01;
            tmp[19] = 0x04;
            tmp[20] = 0x12;

            iVol = 21;
        } else {
            tmp[1] = 0x00;
            System.arraycopy(data, 0, tmp, 2, dataBuff.length); // [2~9]
            iVol = 10;
        }

        // The read buffer is flushed first, so bytes left from an earlier exchange are dropped
        // before this reply is awaited.
        commLink.clear();
        ret = commandSender.sendAsync((byte) 18,
                (byte) -23,
                Arrays.copyOf(tmp, iVol),
                timeout,
                resultCallback);

        Logger2.debug("CMD_PIN_MODE {}", ret);


        // Returns only the send status; the PIN result arrives later through the listener.
        return ret;
    }


    /**
     * While a signature is pending only the serial sender is cancelled. Otherwise a cancel command
     * (19, -116) is sent with timeout 1, and then CommandSender.cancel is called.
     */
    void cancel() {
        if (signing) {
            serialSender.cancel();
        } else {
            int ret = commandSender.sendAndReceive((byte) 19, (byte) -116, null, null, 1);
            Logger2.debug("CMD_CANCEL {}", ret);
            commandSender.cancel();
        }
    }

    /**
     * Returns only the command status; no reply buffer is passed.
     */
    int getDeviceInfo() {
        int ret = commandSender.sendAndReceive((byte) 19, (byte) -66, null, null, 1);
        Logger2.debug("CMD_GET_DEVICE_INFO {}", ret);
        return ret;
    }

    String getSn() {
        String ret = null;
        byte[] dataTemp = new byte[16];
        byte[] dataOut = new byte[64];

        dataTemp[0] = 0x04;

        // The request is the single byte 0x04, and the reply is accepted only if it echoes 0x04
        // followed by 0x00. Bytes [2..12], eleven of them, then become a String in the platform
        // default charset; any other outcome returns null.
        int retTemp = commandSender.sendAndWaitResult((byte) 18, (byte) -37, Arrays.copyOf(dataTemp, 1), dataOut, 1000);

        Logger2.debug("extPinPadGetSn {}", retTemp);
        if (retTemp == 0 && dataOut[0] == 0x04 && dataOut[1] == 0x00) {
            ret = new String(Arrays.copyOfRange(dataOut, 2, 13));
        }

        return ret;
    }

    int display(int lineIndex, int columnIndex, boolean reverse, byte[] data) {
        byte[] tmp = new byte[128];
        // lineIndex is 1-based and sent 0-based, while columnIndex is sent as given; a line below
        // 1 or null text returns -2.
        if (lineIndex < 1 || null == data) {
            return -2;
        }

        int i = 0;
        tmp[i++] = (byte) 0xA0;
        tmp[i++] = (byte) (lineIndex - 1);
        tmp[i++] = (byte) columnIndex;

        tmp[i++] = 0x04;    // 锁定键盘

        if (!reverse) {
            tmp[i++] = 0x00;
        } else {
            tmp[i++] = 0x01;
        }

        // Text is copied raw and followed by a 0x00 terminator. With 6 framing bytes, the 128-byte
        // buffer takes at most 122 text bytes before the copy throws.
        System.arraycopy(data, 0, tmp, i, data.length);
        i += data.length;

        tmp[i++] = 0x00;

        int ret = commandSender.send((byte) 18, (byte) -37, Arrays.copyOf(tmp, i));
        if (ret != 0) {
            Logger2.debug("pinPadDisp err {}", ret);
            return -1;
        }

        // Waits up to 100 for an acknowledgement; a send or ack failure returns -1 and leaves the
        // link open.
        ret = commandSender.waitAck(100);
        if (ret != 0) {
            Logger2.debug("Ack err ");
            return -1;
        }

        // On success the link is flushed and closed before returning 0.
        commLink.clear();
        commLink.close();

        return ret;
    }

    int startSignature(String dataStr, int timeout, SignatureCallback signatureCallback) {

        int ret;
        byte[] dataBuff = new byte[8];
        Logger2.debug("Enter signature");

        // Init frame: code -48 with payload 0x01, expecting code -32 into dataBuff, last argument
        // 1. A non-zero result returns before signing is set.
        ret = serialSender.send((byte) -48,
                Arrays.copyOf(new byte[]{0x01}, 1),
                (byte) -32,
                dataBuff,
                1);

        if (ret != 0) {
            Logger2.error("Init err{}", ret);
            return ret;
        }

        // Set before the async start, so a cancel arriving in between goes to serialSender.
        signing = true;
        ResultCallback resultCallback = new ResultCallback() {
            @Override
            public void onResult(int ret, byte[] data) {
                // Clears signing first and strips the first three reply bytes on success, passing
                // null otherwise. It then hands the result to signatureCallback and sends a
                // closing frame (-93, expecting -77) whose result is ignored.
                signing = false;
                byte[] sigData = null;
                if (ret == 0) {
                    sigData = Arrays.copyOfRange(data, 3, data.length);
                }
                signatureCallback.onSignResult(ret, sigData);
                serialSender.send((byte) -93,
                        null,
                        (byte) -77,
                        null,
                        1000);
            }
        };

        // Sends dataStr's bytes in the platform default charset; the call returns at once and the
        // signature arrives through the callback.
        ret = serialSender.sendAsync((byte) -94,
                dataStr.getBytes(),
                (byte) -78,
                resultCallback,
                timeout);

        if (ret != 0) {
            signing = false;
            Logger2.error("call sign err{}", ret);
            return ret;
        }

        return ret;
    }

    int inputOfflinePin(int keyId, int minLen, int maxLen, int timeout, ExtInputListener listener) {
        Logger2.debug("External PinPad inputOfflinePin minLen:{} maxLen:{}", keyId, minLen);

        // Checks only minLen <= 12, maxLen >= 0 and a non-null listener before anything is sent;
        // otherwise returns -2.
        if (minLen > 12 || maxLen < 0 || listener == null) {
            Logger2.error("param error");
            return -2;
        }

        // A fresh 8-byte key is made on each call. It is sent to the pad first, and the callback
        // captures it to hand to the EMV kernels together with the returned cipher block.
        byte[] randomKey = new byte[8];
        Random random = new SecureRandom();
        for (int i = 0; i < randomKey.length; i++) {
            randomKey[i] = (byte) random.nextInt(0xFF);
        }
        ResultCallback resultCallback = new ResultCallback() {
            @Override
            public void onResult(int ret, byte[] data) {

                // Same status decoding as inputPin, except that on success the cipher block (16 or
                // 8 bytes) is registered with both EmvCore and EmvL2 before the listener runs, and
                // on a non-zero result cancel() runs first.
                if (ret == 0) {
                    if (data != null) {
                        switch (data[0]) {
                            case 0:
                                Logger2.debug("PinPad_No_Pin_Input");
                                listener.onInputResult(-7003, null);
                                break;
                            case 1:
                                Logger2.debug("PinPad_Input OK");
                                if (data.length > 16) {
                                    EmvCore.getInstance().setEmvOfflineCipher(randomKey, Arrays.copyOfRange(data, 1, 17));
                                    EmvL2.getInstance().setEmvOfflineCipher(randomKey, Arrays.copyOfRange(data, 1, 17));
                                    listener.onInputResult(0, Arrays.copyOfRange(data, 1, 17));
                                } else {
                                    EmvCore.getInstance().setEmvOfflineCipher(randomKey, Arrays.copyOfRange(data, 1, 9));
                                    EmvL2.getInstance().setEmvOfflineCipher(randomKey, Arrays.copyOfRange(data, 1, 9));
                                    listener.onInputResult(0, Arrays.copyOfRange(data, 1, 9));
                                }
                                break;
                            default:
                                Logger2.debug("PinPad_ Other");
                                listener.onInputResult(0, null);
                                break;
                        }
                    }
                } else {
                    cancel();
                    listener.onInputResult(ret, null);
                }
            }
        };

        // The key transfer (18, -117) must succeed before PIN entry starts; its non-zero status is
        // returned as is.
        int ret = commandSender.sendAndReceive((byte) 18, (byte) -117, randomKey, null, 10);
        Logger2.debug("send data ret:{}", ret);
        if (ret != 0) {
            return ret;
        }

        // PIN entry parameters are minLen followed by a fixed 0x55 byte, sent asynchronously with
        // the caller's timeout.
        byte[] pinParam = new byte[2];
        pinParam[0] = (byte) minLen;
        pinParam[1] = (byte) 0x55;

        ret = commandSender.sendAsync((byte) 18,
                (byte) -23,
                pinParam,
                timeout,
                resultCallback);
        Logger2.debug("inputOfflinePin ret:{}", ret);
        return ret;
    }


    /**
     * Works like inputOfflinePin but decrypts the returned block itself and reports a BCD-packed
     * string built from the PIN digits and the PAN.
     */
    int inputOfflinePinBlock(int keyId, int minLen, int maxLen, byte[] pan, int timeout, ExtInputListener listener) {
        Logger2.debug("External PinPad inputOfflinePin minLen:{} maxLen:{}", keyId, minLen);

        if (minLen > 12 || maxLen < 0 || listener == null) {
            Logger2.error("param error");
            return -2;
        }

        byte[] randomKey = new byte[8];
        Random random = new SecureRandom();
        for (int i = 0; i < randomKey.length; i++) {
            randomKey[i] = (byte) random.nextInt(0xFF);
        }
        ResultCallback resultCallback = new ResultCallback() {
            @Override
            public void onResult(int ret, byte[] data) {

                if (ret == 0) {
                    if (data != null) {
                        switch (data[0]) {
                            case 0:
                                Logger2.debug("PinPad_No_Pin_Input");
                                listener.onInputResult(-7003, null);
                                break;
                            case 1:
                                Logger2.debug("PinPad_Input OK");

                                // Only the 8 bytes after the status are used, decrypted with DES
                                // under the random key; byte 0 of the clear block is the PIN
                                // length and the rest is turned into hex digits.
                                byte[] pinBlockCipher = Arrays.copyOfRange(data, 1, 9);
                                byte[] pinBlockClear = CryptoUtil.desDecrypt(randomKey, pinBlockCipher);

                                int pinLen = pinBlockClear[0];
                                String pinBlockStr = HexConverter.bytesToHex(Arrays.copyOfRange(pinBlockClear, 1, pinBlockClear.length));

                                StringBuilder sb = new StringBuilder();
                                // The digit field is six characters: with pinLen 6 or more it is
                                // the first six hex digits, otherwise zeros pad the left. Example:
                                // pinLen 4 and digits "1234FF..." give "1234" + "00" + "1234", and
                                // the PAN in hex is appended before BCD packing.
                                sb.append("1234");

                                if (pinLen >= 6) {
                                    sb.append(pinBlockStr.substring(0, 6));
                                } else {
                                    for (int i = 0; i < (6 - pinLen); i++) {
                                        sb.append("0");
                                    }
                                    sb.append(pinBlockStr.substring(0, pinLen));
                                }

                                sb.append(HexConverter.toHex(pan));

                                listener.onInputResult(0,
                                        ByteUtil.toBcd(sb.toString()));


                                break;
                            default:
                                Logger2.debug("PinPad_ Other");
                                listener.onInputResult(0, null);
                                break;
                        }
                    }
                } else {
                    // The failure path cancels the pending exchange before reporting the status.
                    cancel();
                    listener.onInputResult(ret, null);
                }
            }
        };

        int ret = commandSender.sendAndReceive((byte) 18, (byte) -117, randomKey, null, 10);
        Logger2.debug("send data ret:{}", ret);
        if (ret != 0) {
            return ret;
        }

        byte[] pinParam = new byte[2];
        pinParam[0] = (byte) minLen;
        pinParam[1] = (byte) 0x55;

        ret = commandSender.sendAsync((byte) 18,
                (byte) -23,
                pinParam,
                timeout,
                resultCallback);
        Logger2.debug("inputOfflinePin ret:{}", ret);
        return ret;
    }
}
