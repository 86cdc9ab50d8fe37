/*
 * Implements the pin pad: it stores master and working keys, encrypts data and computes MACs, and
 * runs PIN entry. The work goes through the native Ddi interface and a local key database, in
 * which a KeyDatabaseSession maps each logical master key index to a KeyRecord of device slot
 * numbers. When keySource is EXTERNAL, most calls go to externalHandler instead. All methods share
 * algorithm, cipherMode and iv, and many of them set iv back to null after use, so setIv has to be
 * called again before each CBC operation. PIN entry follows one path: inputPin2 starts device
 * input, a Timer task polls every 200 ms and reports through an InputCallback, and stopPinInput
 * ends it all.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import android.content.Context;
import android.text.TextUtils;

import codec.HexConverter;
import com.dorvovan.common.ByteUtil;
import com.dorvovan.common.Logger2;
import com.dorvovan.common.PinBuffer;
import com.dorvovan.external.comm.CommInterface;
import com.dorvovan.oaf.apiv3.FeatureSwitch;
import com.dorvovan.oaf.apiv3.device.beeper.BeeperImpl;
import com.dorvovan.oaf.apiv3.device.serialport.SerialPortConfig;
import com.xinguodu.ddiinterface.Ddi;
import com.xinguodu.ddiinterface.PinBlockApi;
import com.xinguodu.ddiinterface.struct.AukDataParam;
import com.xinguodu.pincontrol.PinControl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import com.dorvovan.oaf.apiv3.device.pinpad.KeyDatabaseSession;
import com.dorvovan.oaf.apiv3.device.pinpad.KeyRecord;

// PIN pad implementation: key handling and the helpers that encrypt and decrypt data
// through the key database and the device inner key indexes.
public class PinPadImpl implements PinPad {

    /**
     * Largest piece, in bytes, handed to one native crypt call. Longer input is cut into 512-byte
     * chunks, and the results are copied back at the same offsets.
     */
    private final static int BUFFER_SIZE = 512;

    /**
     * Created in startPinInput only when PinControl is supported and setLayout has not set
     * initialized. The second poll task in inputPin2 reads its events.
     */
    private PinControl pinControl = null;

    /**
     * Non-null while a poll task is scheduled. isAvailable reads this field, together with
     * callback, to decide that an input is running. stopPinInput and closeKeypad cancel the timer
     * and set it back to null.
     */
    private Timer timer;

    private Context context;

    /**
     * Holds the key bytes of the current entry. Its length is compared with the allowed PIN
     * lengths when the user confirms. A new buffer is created at each start, so nothing carries
     * over between entries.
     */
    private PinBuffer pinBuffer;

    /**
     * INTERNAL from the constructor on. EXTERNAL sends key writes, crypt calls and MAC calls to
     * externalHandler, and several other operations refuse with -5 or -2.
     */
    private KeySource keySource;

    private CommInterface externalComm = null;

    /**
     * Set by inputPin2 and cleared by stopPinInput. cancelInput reads it before stopping, so that
     * only an entry still running gets the -7004 report.
     */
    private InputCallback callback;

    /**
     * Created by setKeySource(EXTERNAL), setExternalComm or setSerialPort. getSerialNumber,
     * isInitialized, pinPadDisplay, elecSignature and inputPinExt call it directly, so one of
     * those setters has to run before them.
     */
    private PinPadKeyManager externalHandler;

    /**
     * Becomes true when setLayout succeeds. From then on, inputPin2 polls Ddi key presses instead
     * of PinControl events, and stopPinInput leaves pin mode. stopPinInput and setKeySource reset
     * it to false.
     */
    private boolean initialized;

    /**
     * Chooses the DES, SM4, AES or DUKPT branch in almost every crypt, MAC and PIN block method.
     * It is changed only through setKeyAlgorithm, which ignores null.
     */
    private EncryptAlgorithm algorithm = EncryptAlgorithm.DES;

    /**
     * Chooses the DUKPT flavour. AES sends the work to DukptCrypto, and any other value uses the
     * native ddi_dukpt_* calls.
     */
    private KeyAlgorithm dukptAlgorithm = KeyAlgorithm.DES;

    /**
     * Needed by every AES DUKPT path, which fails with null or -1 while this is null.
     * inputOnlinePin also sets it to 2TDEA for a DES DUKPT PIN block when it is still empty.
     */
    private DukptAesKeyType dukptKeyType = null;

    /**
     * Set by inputPinExt and cleared when its result arrives. While it is non-null, isAvailable
     * reports the pad as busy.
     */
    private ExtInputListener extInputListener;

    /**
     * ECB or CBC, set through setCipherMode. The crypt helpers also take a parameter called
     * cipherMode (encrypt or decrypt), which is why they read this field as this.cipherMode.
     */
    private PinBlockMode cipherMode = PinBlockMode.ECB;

    /**
     * IV for the next CBC operation. It holds the caller's array as given by setIv, and most
     * consumers set it to null afterwards. A missing IV is replaced with zeros in aesProcess,
     * dealWorkKeyCmd and writeWorkingKey.
     */
    private byte[] iv;

    /**
     * Fixed at construction from KeyIndexHelper.isNewFirmware(). It chooses between the newer
     * innerkey calls (des/nes_sm4/update_*) and the older encrypt/decrypt/inject calls, and some
     * features return -1 or null without it.
     */
    private boolean innerKeyEnabled = false;

    /**
     * Created lazily by beep() when the beeper feature switch allows it, and reused after that.
     */
    private BeeperImpl beeper;

    /**
     * Key code of the edit key. It is forwarded to the listener when an edit key press clears the
     * whole buffer.
     */
    private static final byte KEYB_BUTTON_DOWN      = (byte)0xFE;

    // key index set by configureKey
    private int state = 0;

    //display pin mode
    private DisplayMode displayMode;

    /**
     * Its ordinal becomes the PinControl pad mode when pinpad.properties gives no mode.
     */
    private PadMode padMode;

    //random
    private RandomMode randomMode;

    //clear or backspace
    private EditKey deviceConfig;

    /**
     * Created by initSession and closed by closeSession. Nothing else in this class uses it.
     */
    private SessionCrypto session;

    /**
     * Set by configureKey to 16, 48 or 32. inputPinBlock uses it as the one PIN length it accepts,
     * and readKeyData passes half of it as the key type to the index mapping.
     */
    private int keyLength = 32;

    /**
     * The contract between inputPin2's poll tasks and the public input methods: onSendKey for each
     * echoed key, and onError for the end of entry. onError(0) means a confirm with an allowed
     * length, and any other code is a failure or a cancel.
     */
    interface InputCallback {

        void onSendKey(byte value);

        void onError(int result);
    }

    /**
     * Reads the firmware capability once. Every later branch on innerKeyEnabled depends on this
     * value, so a firmware change needs a new instance.
     */
    public PinPadImpl(Context context) {
        this.context = context;
        innerKeyEnabled = KeyIndexHelper.isNewFirmware();
        if (innerKeyEnabled) {
            Logger2.debug("{}", "supportNewInterface");
        } else {
            Logger2.debug("{}", "not supportNewInterface");
        }
        Logger2.debug("max mKey idx {}", KeyIndexHelper.MAX_PIN_LENGTH);
        keySource = KeySource.INTERNAL;
    }

    /**
     * Maps algorithm and key length to the code used by update_mk, update_mk_cipher and update_wk.
     * DES with 8 bytes gives 0, with 16 bytes gives 1, and with any other length (24, for example)
     * gives 2. SM4 gives 3 whatever the length. AES and DUKPT fall through to 0.
     */
    private byte algorithmCode(EncryptAlgorithm algorithm, int keyLength) {
        if (algorithm == EncryptAlgorithm.DES) {
            if (keyLength == 8) return (byte) 0x00;
            if (keyLength == 16) return (byte) 0x01;
            return (byte) 0x02;
        }

        if (algorithm == EncryptAlgorithm.SM4) {
            return (byte) 0x03;
        }

        return (byte) 0x00;
    }

    /**
     * Gives 1 for CBC and 0 for ECB. These are the mode flags in the native update and decrypt
     * calls.
     */
    private byte pinBlockModeCode(PinBlockMode mode) {
        return mode == PinBlockMode.CBC ? (byte) 1 : (byte) 0;
    }

    /**
     * Encrypts or decrypts with a DES working key under logical index keyIdx. The key type picks
     * which device slot of the KeyRecord is used. Input is zero-padded to 8 bytes and processed in
     * 512-byte chunks. With the new interface this.cipherMode chooses ECB or CBC, where CBC chains
     * iv across chunks; the old interface uses a single call per chunk. The result is null for bad
     * input, a missing record, any native failure or a thrown error.
     */
    private byte[] cryptInnerKey(int keyIdx, KeyUsage keyType, byte[] data, int len, CipherMode cipherMode) {

        // For an external pad the request goes through as it is, always with KEY_ALL, so no
        // padding or database lookup is done here.
        if (keySource == KeySource.EXTERNAL) {
            return externalHandler.desByWorkKey(keyIdx, keyType, data, len, KeyRange.KEY_ALL, cipherMode);
        }
        try {
            String hexData = HexConverter.toHexString(data);
            Logger2.debug("data {}", hexData);
            // An empty array or len larger than the array ends here. len 0 passes, but then
            // byteLen is 0, no chunk runs, ret stays -1 and the result is null.
            if (data == null || data.length == 0) {
                return null;
            }
            if (len > data.length) {
                return null;
            }
            int i;
            int ret = -1;
            int readIdx;
            // Rounds up to whole 8-byte DES blocks; the extra bytes stay zero. For example, len 13
            // gives byteLen 16, with bytes 13 to 15 set to 0.
            int byteLen = (len + 7) / 8 * 8;
            byte[] inData = new byte[byteLen];
            System.arraycopy(data, 0, inData, 0, len);

            // The session is closed before any native call, so the database is not held open
            // during device I/O.
            KeyDatabaseSession keyDatabaseSession = new KeyDatabaseSession();
            KeyRecord keyRecord = keyDatabaseSession.findRecord(keyIdx);
            keyDatabaseSession.close();

            // No record means nothing was ever written under this master index, so no slot can be
            // looked up.
            if (keyRecord == null) {
                return null;
            }

            // Key存在，继续逻辑
            byte[] desResult = new byte[byteLen];
            // MAC, TD and PIN keys have their own slots. Every other usage, including
            // ENCRYPTIONKEY, reads the encryption key slot that writeWorkKey set.
            if (keyType == KeyUsage.MACKEY) {
                readIdx = keyRecord.getMacKeyIndex();
            } else if (keyType == KeyUsage.TDKEY) {
                readIdx = keyRecord.getTdKeyIndex();
            } else if (keyType == KeyUsage.PINKEY) {
                readIdx = keyRecord.getPinKeyIndex();
            } else {
                readIdx = keyRecord.getEncryptionKeyIndex();
            }
            Logger2.debug("realIdx {}", readIdx);

            // The newer des_encrypt/des_decrypt calls take a mode flag (0 ECB, 1 CBC) and an IV.
            // The first argument 1 selects the working key table, as in the delete and check
            // calls.
            if (innerKeyEnabled) {
                Ddi.ddi_innerkey_open();

                // If this.cipherMode is neither ECB nor CBC, neither loop runs, ret stays -1 and
                // the method returns null once the device is closed.
                if (this.cipherMode == PinBlockMode.ECB) {
                    Logger2.debug("ECB mode");
                    // The chunk count is a ceiling division. With byteLen 1040 it is
                    // (1040+511)/512 = 3 chunks of 512, 512 and 16 bytes, and the last chunk is
                    // cut by the check below.
                    for (i = 0; i < (byteLen + BUFFER_SIZE - 1) / BUFFER_SIZE; i++) {
                        int subLen = BUFFER_SIZE;
                        int off = i * subLen;                               // 偏移量
                        if ((off + BUFFER_SIZE) > byteLen) {                // 最后一段不足BUFFER_SIZE，取剩余长度
                            subLen = byteLen - off;
                        }
                        byte[] sourceData = Arrays.copyOfRange(inData, off, off + subLen);
                        byte[] processedData = new byte[subLen];
                        String data2 = HexConverter.toHexString(sourceData);
                        Logger2.debug("data {}, byteLen {}", data2, subLen);
                        if (cipherMode == CipherMode.ENCRYPT) {
                            ret = Ddi.ddi_innerkey_des_encrypt(1, readIdx, 0, null, sourceData, subLen, processedData);
                        } else {
                            ret = Ddi.ddi_innerkey_des_decrypt(1, readIdx, 0, 0, null, sourceData, subLen, processedData);
                        }
                        // Stopping at the first failure leaves ret non-zero. The partly filled
                        // desResult is then dropped by the check after the close.
                        if (ret != 0) {
                            break;
                        }
                        System.arraycopy(processedData, 0, desResult, off, subLen);
                    }
                } else if (this.cipherMode == PinBlockMode.CBC) {
                    String hexIv = HexConverter.toHexString(iv);
                    Logger2.debug("CBC mode, IV:{}", hexIv);
                    // The first chunk uses the caller's iv; each later chunk uses the chaining
                    // value carried over from the chunk before, so the chunks together give the
                    // same result as one CBC pass.
                    byte[] tempVector = iv;
                    for (i = 0; i < (byteLen + BUFFER_SIZE - 1) / BUFFER_SIZE; i++) {
                        int subLen = BUFFER_SIZE;
                        int off = i * subLen;                               // 偏移量
                        if ((off + BUFFER_SIZE) > byteLen) {                // 最后一段不足BUFFER_SIZE，取剩余长度
                            subLen = byteLen - off;
                        }
                        byte[] sourceData = Arrays.copyOfRange(inData, off, off + subLen);
                        byte[] processedData = new byte[subLen];
                        if (cipherMode == CipherMode.ENCRYPT) {
                            ret = Ddi.ddi_innerkey_des_encrypt(1, readIdx, 1, tempVector, sourceData, subLen, processedData);
                        } else {
                            ret = Ddi.ddi_innerkey_des_decrypt(1, readIdx, 0, 1, tempVector, sourceData, subLen, processedData);
                        }
                        if (ret != 0) {
                            break;
                        }
                        System.arraycopy(processedData, 0, desResult, off, subLen);
                        // 更新iv
                        if (cipherMode == CipherMode.ENCRYPT) {
                            // The next IV is the last ciphertext block: the output for encryption
                            // and the input for decryption. Either way it is the block that
                            // standard CBC feeds into the following block.
                            tempVector = Arrays.copyOfRange(processedData, subLen - 8, subLen);
                        } else {
                            tempVector = Arrays.copyOfRange(sourceData, subLen - 8, subLen);
                        }
                    }
                    // The IV is spent here. A later CBC call without a new setIv passes null to
                    // the device.
                    iv = null;
                }

                // The close comes before the status check, so the inner key device is released on
                // success and on failure alike.
                Ddi.ddi_innerkey_close();

                if (ret != 0) {
                    return null;
                }

                String desResult2 = HexConverter.toHexString(desResult);
                Logger2.debug("desResult {}", desResult2);
                return desResult;
            }

            // Without innerKeyEnabled, cipherMode and iv are ignored and
            // ddi_innerkey_encrypt/decrypt run on each chunk.
            Ddi.ddi_innerkey_open();
            // Old interface: one encrypt or decrypt call per 512-byte chunk, with no mode or IV
            // argument.
            for (i = 0; i < (byteLen + BUFFER_SIZE - 1) / BUFFER_SIZE; i++) {
                int subLen = BUFFER_SIZE;
                int off = i * subLen;                   // 偏移量
                if ((off + BUFFER_SIZE) > byteLen) {   // 最后一段不足BUFFER_SIZE，取剩余长度
                    subLen = byteLen - off;
                }

                byte[] sourceData = Arrays.copyOfRange(inData, off, off + subLen);

                byte[] processedData = new byte[subLen];
                if (cipherMode == CipherMode.ENCRYPT) {
                    ret = Ddi.ddi_innerkey_encrypt(1, readIdx, subLen, sourceData, processedData);
                } else {
                    ret = Ddi.ddi_innerkey_decrypt(1, readIdx, subLen, sourceData, processedData);
                }

                if (ret != 0) {
                    break;
                }

                System.arraycopy(processedData, 0, desResult, off, subLen);
            }
            Ddi.ddi_innerkey_close();

            if (ret != 0) {
                return null;
            }
            return desResult;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
            return null;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * SM4 version of cryptInnerKey. Data is padded to 16-byte blocks, the new interface is
     * required, and the SM4 native calls are used through an error code array. The mode test is
     * different here: anything other than CBC is treated as ECB.
     */
    private byte[] cryptSm4InnerKey(int keyIdx, KeyUsage keyType, byte[] data, int len, CipherMode cipherMode) {

        if (keySource == KeySource.EXTERNAL) {
            return externalHandler.sm4ByWorkKey(keyIdx, keyType, data, len, cipherMode);
        }

        // The old interface has no SM4 working key support, so null comes back before the data is
        // even checked.
        if (!innerKeyEnabled) {
            return null;
        }

        if (data == null || data.length == 0) {
            return null;
        }

        if (len > data.length) {
            return null;
        }

        // SM4是16字节的分组加密
        int byteLen = (len + 15) / 16 * 16;
        // Example: len 20 rounds up to byteLen 32, with the last 12 bytes zero.
        byte[] inData = new byte[byteLen];
        System.arraycopy(data, 0, inData, 0, len);

        KeyDatabaseSession keyDatabaseSession = new KeyDatabaseSession();
        KeyRecord keyRecord = keyDatabaseSession.findRecord(keyIdx);
        keyDatabaseSession.close();

        if (keyRecord == null) {
            return null;
        }
        // Key存在，继续逻辑
        byte[] desResult = new byte[byteLen];
        int realIdx;
        if (keyType == KeyUsage.MACKEY) {
            realIdx = keyRecord.getMacKeyIndex();
        } else if (keyType == KeyUsage.TDKEY) {
            realIdx = keyRecord.getTdKeyIndex();
        } else if (keyType == KeyUsage.PINKEY) {
            realIdx = keyRecord.getPinKeyIndex();
        } else {
            realIdx = keyRecord.getEncryptionKeyIndex();
        }
        Logger2.debug("readIdx {}", realIdx);

        int[] errCode = new int[1];
        int ret = -1;

        Ddi.ddi_innerkey_open();

        // Unlike the DES helper, every non-CBC mode uses the ECB call with mode byte 0 and a null
        // IV.
        if (this.cipherMode != PinBlockMode.CBC) {
            int i;
            for (i = 0; i < (byteLen + BUFFER_SIZE - 1) / BUFFER_SIZE; i++) {
                int subLen = BUFFER_SIZE;
                int off = i * subLen;                               // 偏移量
                if ((off + BUFFER_SIZE) > byteLen) {                // 最后一段不足BUFFER_SIZE，取剩余长度
                    subLen = byteLen - off;
                }

                byte[] sourceData = Arrays.copyOfRange(inData, off, off + subLen);
                byte[] processedData = new byte[subLen];
                if (cipherMode == CipherMode.ENCRYPT) {
                    ret = Ddi.ddi_innerkey_nes_sm4_encrypt(1, realIdx, (byte) 0, null,
                            sourceData, subLen, processedData, errCode);
                } else {
                    ret = Ddi.ddi_innerkey_nes_sm4_decrypt(1, realIdx, 0, (byte) 0, null,
                            sourceData, subLen, processedData, errCode);
                }
                if (ret != 0) {
                    break;
                }
                System.arraycopy(processedData, 0, desResult, off, subLen);
            }
        } else { // PinBlockMode.CBC
            // CBC uses iv for the first chunk and then the last 16 ciphertext bytes of the
            // previous chunk.
            byte[] tempVector = iv;
            for (int i = 0; i < (byteLen + BUFFER_SIZE - 1) / BUFFER_SIZE; i++) {
                int subLen = BUFFER_SIZE;
                int off = i * subLen;                               // 偏移量
                if ((off + BUFFER_SIZE) > byteLen) {                // 最后一段不足BUFFER_SIZE，取剩余长度
                    subLen = byteLen - off;
                }
                byte[] sourceData = Arrays.copyOfRange(inData, off, off + subLen);
                byte[] processedData = new byte[subLen];
                if (cipherMode == CipherMode.ENCRYPT) {
                    ret = Ddi.ddi_innerkey_nes_sm4_encrypt(1, realIdx, (byte) 1, tempVector,
                            sourceData, subLen, processedData, errCode);
                } else {
                    ret = Ddi.ddi_innerkey_nes_sm4_decrypt(1, realIdx, 0, (byte) 1, tempVector,
                            sourceData, subLen, processedData, errCode);
                }
                if (ret != 0) {
                    break;
                }
                System.arraycopy(processedData, 0, desResult, off, subLen);
                // 更新iv
                if (cipherMode == CipherMode.ENCRYPT) {
                    // SM4 blocks are 16 bytes, so the chaining value is the last 16 ciphertext
                    // bytes of the chunk.
                    tempVector = Arrays.copyOfRange(processedData, subLen - 16, subLen);
                } else {
                    tempVector = Arrays.copyOfRange(sourceData, subLen - 16, subLen);
                }
            }
            // The IV is used once, as in the DES path.
            iv = null;
        }
        Ddi.ddi_innerkey_close();

        if (ret != 0) {
            return null;
        }

        return desResult;
    }

    /**
     * Encrypts data directly under master key mKeyIdx with DES and returns the padded ciphertext,
     * or null. If the database has no record but the device reports the key present, a record
     * (mKeyIdx, mKeyIdx, flag 0) is saved first, so later lookups find it. The record's flag picks
     * the first argument of the native call, and the new interface also follows this.cipherMode.
     */
    private byte[] encryptByMasterKey(int mKeyIdx, byte[] data, int len) {
        if (null == data) {
            return null;
        }

        try {
            if (data.length == 0) {
                return null;
            }

            if (len > data.length) {
                return null;
            }

            // A local chunk size of 512 bytes, the same as BUFFER_SIZE.
            int BUFFER_SIZE_PIN = 512;
            int byteLen = (len + 7) / 8 * 8;
            byte[] inData = new byte[byteLen];
            System.arraycopy(data, 0, inData, 0, len);

            Logger2.debug("encryptByMKey mKeyIdx {}", mKeyIdx);
            KeyDatabaseSession keyDatabaseSession = new KeyDatabaseSession();
            KeyRecord keyRecord = keyDatabaseSession.findRecord(mKeyIdx);

            // A record with flag 1 sends 1 as the native table selector instead of 0. Records
            // saved in this class all use flag 0.
            boolean useIdx2 = false;
            if (keyRecord == null) {
                if (!innerKeyEnabled) {
                    keyDatabaseSession.close();
                    return null;
                }

                // checkInnerKey(0, idx) asks the device whether master slot idx is loaded. Only a
                // 0 result lets the method go on and record it.
                Ddi.ddi_innerkey_open();
                int ret = Ddi.checkInnerKey(0, mKeyIdx);
                Ddi.ddi_innerkey_close();
                if (ret != 0) {
                    keyDatabaseSession.close();
                    return null;
                }

                Logger2.debug("底层存在索引为{}的主密钥，插入数据库", mKeyIdx);
                // The real index equals the logical one here, because the new interface addresses
                // master keys by their logical index.
                keyRecord = new KeyRecord(mKeyIdx, mKeyIdx, 0);
                keyDatabaseSession.saveRecord(keyRecord);
            }
            keyDatabaseSession.close();

            // The flag is read after the possible save. A new record has flag 0, so useIdx2 stays
            // false.
            if (keyRecord.getFlag() == 1) {
                useIdx2 = true;
            }

            Logger2.debug("encryptByMKey mKeyRealIdx {}", keyRecord.getRealIndex());
            byte[] desResult = new byte[byteLen];
            int ret = -1;

            // Older interface: cipherMode and iv have no effect here, and every chunk goes through
            // ddi_innerkey_encrypt.
            if (!innerKeyEnabled) {
                Ddi.ddi_innerkey_open();

                for (int i = 0; i < (byteLen + BUFFER_SIZE_PIN - 1) / BUFFER_SIZE_PIN; i++) {
                    int subLen = BUFFER_SIZE_PIN;
                    int off = i * subLen;                               // 偏移量
                    if ((off + BUFFER_SIZE_PIN) > byteLen) {                // 最后一段不足BUFFER_SIZE_PIN，取剩余长度
                        subLen = byteLen - off;
                    }
                    byte[] sourceData = Arrays.copyOfRange(inData, off, off + subLen);
                    byte[] processedData = new byte[subLen];
                    // Only encryption exists on this path; there is no decrypt branch for master
                    // keys.
                    ret = Ddi.ddi_innerkey_encrypt(useIdx2 ? 1 : 0, keyRecord.getRealIndex(), subLen, sourceData, processedData);

                    if (ret != 0) {
                        break;
                    }

                    System.arraycopy(processedData, 0, desResult, off, subLen);
                }

                Ddi.ddi_innerkey_close();
            } else {
                Ddi.ddi_innerkey_open();
                // Any mode other than CBC runs as ECB with mode flag 0 and no IV.
                if (cipherMode != PinBlockMode.CBC) {
                    for (int i = 0; i < (byteLen + BUFFER_SIZE_PIN - 1) / BUFFER_SIZE_PIN; i++) {
                        int subLen = BUFFER_SIZE_PIN;
                        int off = i * subLen;                               // 偏移量
                        if ((off + BUFFER_SIZE_PIN) > byteLen) {                // 最后一段不足BUFFER_SIZE_PIN，取剩余长度
                            subLen = byteLen - off;
                        }
                        byte[] sourceData = Arrays.copyOfRange(inData, off, off + subLen);
                        byte[] processedData = new byte[subLen];
                        //ecb加密
                        ret = Ddi.ddi_innerkey_des_encrypt(useIdx2 ? 1 : 0, keyRecord.getRealIndex(), 0, null, sourceData, subLen, processedData);
                        if (ret != 0) {
                            break;
                        }
                        System.arraycopy(processedData, 0, desResult, off, subLen);
                    }

                } else { // PinBlockMode.CBC
                    byte[] tempVector = iv;
                    for (int i = 0; i < (byteLen + BUFFER_SIZE_PIN - 1) / BUFFER_SIZE_PIN; i++) {
                        int subLen = BUFFER_SIZE_PIN;
                        int off = i * subLen;                               // 偏移量
                        if ((off + BUFFER_SIZE_PIN) > byteLen) {                // 最后一段不足BUFFER_SIZE_PIN，取剩余长度
                            subLen = byteLen - off;
                        }
                        byte[] sourceData = Arrays.copyOfRange(inData, off, off + subLen);
                        byte[] processedData = new byte[subLen];
                        // CBC chaining as in cryptInnerKey: the first chunk uses iv, and each
                        // later chunk uses the last 8 output bytes of the chunk before.
                        ret = Ddi.ddi_innerkey_des_encrypt(useIdx2 ? 1 : 0, keyRecord.getRealIndex(), 1, tempVector, sourceData, subLen, processedData);
                        if (ret != 0) {
                            break;
                        }
                        System.arraycopy(processedData, 0, desResult, off, subLen);
                        // 更新iv
                        tempVector = Arrays.copyOfRange(processedData, subLen - 8, subLen);
                    }
                    // The IV is cleared here only on the CBC branch; an ECB call leaves iv as it
                    // was.
                    iv = null;
                }
                Ddi.ddi_innerkey_close();
            }

            if (ret != 0) {
                return null;
            }

            return desResult;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
            return null;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * SM4 counterpart of encryptByMasterKey, which needs the new interface. It pads to 16 bytes,
     * can add the database record the same way, and always passes table selector 0, ignoring the
     * record flag.
     */
    private byte[] encryptByMasterKeySm4(int mKeyIdx, byte[] data, int len) {
        try {
            if (!innerKeyEnabled) {
                return null;
            }

            if (data == null) {
                return null;
            }

            if (data.length == 0) {
                return null;
            }

            if (len > data.length) {
                return null;
            }

            int BUFFER_SIZE_SM4 = 512;
            // SM4是16字节的分组加密
            int byteLen = (len + 15) / 16 * 16;
            byte[] inData = new byte[byteLen];
            System.arraycopy(data, 0, inData, 0, len);

            Logger2.debug("encryptByMKey mKeyIdx {}", mKeyIdx);
            KeyDatabaseSession keyDatabaseSession = new KeyDatabaseSession();
            KeyRecord keyRecord = keyDatabaseSession.findRecord(mKeyIdx);

            // innerKeyEnabled was already checked at the top, so only the device presence check
            // decides whether the record is created.
            if (keyRecord == null) {
                if (!innerKeyEnabled) {
                    keyDatabaseSession.close();
                    return null;
                }

                Ddi.ddi_innerkey_open();
                int ret = Ddi.checkInnerKey(0, mKeyIdx);
                Logger2.debug("ddi_innerkey_ioctl_key_check {}", ret);
                Ddi.ddi_innerkey_close();
                if (ret != 0) {
                    return null;
                }

                Logger2.debug("底层存在索引为{}的主密钥，插入数据库", mKeyIdx);
                // Saving the record lets later calls such as writeWorkKey find this master key
                // without asking the device again.
                keyRecord = new KeyRecord(mKeyIdx, mKeyIdx, 0);
                keyDatabaseSession.saveRecord(keyRecord);
                keyDatabaseSession.close();
            }

            Logger2.debug("encryptByMKey mKeyRealIdx {}", keyRecord.getRealIndex());
            int ret = -1;
            byte[] desResult = new byte[byteLen];
            int[] errCode = new int[1];

            Ddi.ddi_innerkey_open();

            // Only ECB and CBC are handled here. Any other mode leaves ret at -1, and the result
            // is null.
            if (cipherMode == PinBlockMode.ECB) {
                for (int i = 0; i < (byteLen + BUFFER_SIZE_SM4 - 1) / BUFFER_SIZE_SM4; i++) {
                    int subLen = BUFFER_SIZE_SM4;
                    int off = i * subLen;                               // 偏移量
                    if ((off + BUFFER_SIZE_SM4) > byteLen) {                // 最后一段不足BUFFER_SIZE_SM4，取剩余长度
                        subLen = byteLen - off;
                    }

                    byte[] sourceData = Arrays.copyOfRange(inData, off, off + subLen);
                    byte[] processedData = new byte[subLen];
                    // The errCode array receives the device's detailed error. Only ret is checked.
                    ret = Ddi.ddi_innerkey_nes_sm4_encrypt(0, keyRecord.getRealIndex(), (byte) 0, null,
                            sourceData, subLen, processedData, errCode);

                    if (ret != 0) {
                        break;
                    }
                    System.arraycopy(processedData, 0, desResult, off, subLen);
                }
            } else if (cipherMode == PinBlockMode.CBC) {
                byte[] tempVector = iv;
                for (int i = 0; i < (byteLen + BUFFER_SIZE_SM4 - 1) / BUFFER_SIZE_SM4; i++) {
                    int subLen = BUFFER_SIZE_SM4;
                    int off = i * subLen;                               // 偏移量
                    if ((off + BUFFER_SIZE_SM4) > byteLen) {                // 最后一段不足BUFFER_SIZE_SM4，取剩余长度
                        subLen = byteLen - off;
                    }
                    byte[] sourceData = Arrays.copyOfRange(inData, off, off + subLen);
                    byte[] processedData = new byte[subLen];
                    ret = Ddi.ddi_innerkey_nes_sm4_encrypt(0, keyRecord.getRealIndex(), (byte) 1, tempVector,
                            sourceData, subLen, processedData, errCode);
                    if (ret != 0) {
                        break;
                    }
                    System.arraycopy(processedData, 0, desResult, off, subLen);
                    // 更新iv
                    tempVector = Arrays.copyOfRange(processedData, subLen - 16, subLen);
                }
                iv = null;
            }

            Ddi.ddi_innerkey_close();

            if (ret != 0) {
                return null;
            }

            return desResult;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
            return null;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Prepares the plain keypad read that the public startPinInput uses. It clears pending key
     * events and starts an empty buffer before the poll task begins.
     */
    private void openKeypad() {
        Ddi.ddi_key_open();
        Ddi.ddi_key_clear();
        pinBuffer = new PinBuffer();
    }

    /**
     * Ends keypad input. Reading timer into a local first means the null check and the cancel act
     * on the same Timer even if the field changes between them.
     */
    private void closeKeypad() {
        Ddi.ddi_key_close();
        Timer currentTimer = timer;
        if (currentTimer != null) {
            currentTimer.cancel();
            timer = null;
        }
    }

    /**
     * The synchronized block ensures only one BeeperImpl is created when poll threads call beep at
     * the same time. The beep itself (40) runs outside the lock, using a snapshot of the field.
     */
    private void beep() {
        synchronized (this) {
            if (beeper == null && FeatureSwitch.isBeeperSupported()) {
                beeper = new BeeperImpl();
            }
        }
        // A null beeper means the feature switch is off, and the key press goes on without a
        // sound.
        BeeperImpl currentBeeper = beeper;
        if (currentBeeper != null) {
            currentBeeper.beep(40);
        }
    }

    /**
     * Central PIN entry engine. It checks the lengths, rejects a second entry while one runs,
     * starts device input and schedules a 200 ms poll. The poll turns key events into callback
     * calls, and onError(0) comes only when confirm is pressed with a buffer length found in
     * supportPinLen. The first return value (0 started, -1 busy, -2 bad argument, -1 after a
     * thrown error) tells only whether polling began.
     */
    private int inputPin2(int[] supportPinLen, int timeout, InputCallback callback) {
        try {
            com.dorvovan.common.Logger2.debug("call inputPin, timeout:{}", (Integer)timeout);
            // Arrays.sort changes the caller's array in place, so after the call the largest
            // allowed length is the last element.
            Arrays.sort(supportPinLen);
            // Example: lengths {4, 6} pass with a maximum of 6, and {4, 13} are rejected with -2
            // because the maximum is 13. An empty array reads index 0 and throws, which the catch
            // below turns into onError(-7999).
            if(supportPinLen[Math.max(0,supportPinLen.length-1)] > 12){
                stopPinInput();
                return -2;
            }

            if (callback == null) {
                stopPinInput();
                return -2;
            }


            // isAvailable returns true while another entry is running. Starting again would
            // replace callback and timer, so -1 is returned instead.
            if (isAvailable()) {
                return -1;
            }

            // The callback is stored before polling starts, because the first poll run can fire
            // immediately (delay 0).
            this.callback = callback;
            startPinInput(supportPinLen, timeout);
            timer = new Timer();
            TimerTask timerTask;
            // After setLayout (initialized), or when PinControl is not supported, key presses are
            // read from Ddi. Otherwise the second task reads the PinControl surface's events.
            if (!FeatureSwitch.isPinControlSupported() || initialized) {
                timerTask = new TimerTask() {
                    int ret;
                    byte[] key = new byte[2];

                    @Override
                    public void run() {
                        // The key array is reused on every run, so it is zeroed first. A poll that
                        // returns no key then cannot show the last key again.
                        Arrays.fill(key, (byte) 0x00);
                        ret = Ddi.ddi_pin_input_press(key);
                        com.dorvovan.common.Logger2.debug("ddi_pin_input_press ret:{}", (Integer) ret);
                        // Result codes: 0 means a key is in key[0], -5 gives cancel (-7004), -2
                        // and 1 give -7009, -3 means no key yet, so the task just waits for the
                        // next run. Any other code ends entry with -7999.
                        switch (ret) {
                            case 0:
                                beep();
                                switch (key[0]) {
                                    // Confirm completes only when the current length is in the
                                    // allowed list. For example, with {0, 4, 6} an empty confirm
                                    // gives -7003, four digits give 0, and five digits are ignored
                                    // while entry goes on.
                                    case 0x0D:
                                        for (int sPin : supportPinLen) {
                                            if (sPin == pinBuffer.getBytes().length) {
                                                stopPinInput();
                                                callback.onError(pinBuffer.getBytes().length > 0 ? 0 : -7003);
                                                return;
                                            }
                                        }
                                        break;
                                    // 0x18 is the cancel key, reported the same way as a cancel
                                    // coming from the device.
                                    case 0x18:
                                        stopPinInput();
                                        callback.onError(-7004);
                                        break;
                                    // With BACKSPACE the last byte is removed and 8 is echoed. In
                                    // clear mode the whole buffer is emptied and KEYB_BUTTON_DOWN
                                    // is echoed, so the listener knows which edit happened.
                                    case KEYB_BUTTON_DOWN:
                                        if (EditKey.BACKSPACE.equals(deviceConfig)) {
                                            pinBuffer.deleteLast();
                                            callback.onSendKey((byte) 8);
                                        } else {
                                            pinBuffer.clear();
                                            callback.onSendKey(KEYB_BUTTON_DOWN);
                                        }
                                        break;
                                    default:
                                        pinBuffer.append(key[0]);
                                        callback.onSendKey(key[0]);
                                        break;
                                }
                                break;
                            // -5 from the device is reported as -7004, the same as the cancel key,
                            // with a beep first.
                            case -5:
                                beep();
                                stopPinInput();
                                callback.onError(-7004);
                                break;
                            // -2 and 1 both end entry with -7009.
                            case -2:
                            case 1:
                                stopPinInput();
                                callback.onError(-7009);
                                break;
                            // No key pending: nothing happens until the next 200 ms tick.
                            case -3:
                                break;
                            default:
                                stopPinInput();
                                callback.onError(-7999);
                                break;
                        }
                    }
                };
            } else {
                // PinControl task: an event count of 0 or less means no event yet. Otherwise
                // type[0] gives the event kind, and every event that ends entry hides and closes
                // the surface first.
                timerTask = new TimerTask() {
                    int count;
                    int[] type = new int[1];
                    int[] len = new int[1];
                    byte[] data = new byte[1024];

                    @Override
                    public void run() {
                        // The type, len and data arrays are reused on every run, and only type[0]
                        // is read.
                        count = pinControl.get_next_event(type, len, data);

                        if(count <= 0) {
                            return;
                        }

                        // Event kinds: 1 is cancel (-7004), 2 and 3 are confirm, 6 ends with
                        // -7009, 4 is a digit, 5 is the edit key, and anything else ends with
                        // -7999.
                        switch (type[0]){
                            case 1:
                                beep();
                                pinControl.exit_check();
                                pinControl.hide_surface();
                                stopPinInput();
                                callback.onError(-7004);
                                return;
                            // Confirm follows the same length rule as the Ddi task. A confirm at a
                            // length that is not allowed returns without stopping, so entry goes
                            // on.
                            case 2:
                            case 3:
                                beep();
                                if(supportPinLen == null){
                                    pinControl.exit_check();
                                    pinControl.hide_surface();
                                    stopPinInput();
                                    callback.onError(pinBuffer.getBytes().length>0 ? 0 : -7003);
                                    return;
                                }
                                // The surface is hidden before stopPinInput runs, and the callback
                                // comes after, so the listener sees the pad already torn down.
                                for(int sPin : supportPinLen) {
                                    if(sPin == pinBuffer.getBytes().length) {
                                        pinControl.exit_check();
                                        pinControl.hide_surface();
                                        com.dorvovan.common.Logger2.debug("上报确认按键",new Object[0]);
                                        stopPinInput();
                                        callback.onError(pinBuffer.getBytes().length>0 ? 0 : -7003);
                                        return;
                                    }
                                }
                                return;
                            // Event 6 ends entry with -7009, like codes -2 and 1 in the Ddi task.
                            case 6:
                                pinControl.exit_check();
                                pinControl.hide_surface();
                                stopPinInput();
                                callback.onError(-7009);
                                return;
                            // A digit event stores byte 42 ('*') rather than the digit, so the
                            // buffer only counts keys. The surface redraws that many asterisks
                            // when DisplayMode is VISIBLE.
                            case 4:
                            case 5:
                                beep();
                                // An edit event is handled as in the Ddi task: BACKSPACE removes
                                // one byte and clear empties the buffer, and the asterisk display
                                // follows the new length.
                                if(type[0] == 4) {
                                    pinBuffer.append((byte) 42);
                                    if(DisplayMode.VISIBLE.equals(displayMode))
                                        pinControl.display_asterisk(pinBuffer.getBytes().length);
                                    callback.onSendKey((byte) 42);
                                } else if(EditKey.BACKSPACE.equals(deviceConfig)){
                                    pinBuffer.deleteLast();
                                    if(DisplayMode.VISIBLE.equals(displayMode))
                                        pinControl.display_asterisk(pinBuffer.getBytes().length);
                                    callback.onSendKey((byte) 8);
                                } else {
                                    pinBuffer.clear();
                                    if(DisplayMode.VISIBLE.equals(displayMode))
                                        pinControl.display_asterisk(pinBuffer.getBytes().length);
                                    callback.onSendKey(KEYB_BUTTON_DOWN);
                                }
                                return;
                            default:
                                pinControl.exit_check();
                                pinControl.hide_surface();
                                stopPinInput();
                                callback.onError(-7999);
                                break;
                        }
                    }
                };
            }

            // Polling starts at once and repeats every 200 ms on the Timer thread, so all
            // callbacks run there and not on the caller's thread.
            timer.schedule(timerTask, 0, 200);
            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            stopPinInput();
            if (callback != null) {
                callback.onError(-7999);
            }
            e.printStackTrace();
        }
        // 0xFFFFFFFF is -1 as an int, the same code as the other start failures.
        return 0xFFFFFFFF;
    }

    /**
     * Builds an online PIN block through the pinpad device handle. A device mode word is made from
     * algorithm and format, and the card number is passed as ASCII bytes. pinBlock is filled in
     * place, and the device status is returned, or -7010 when the device cannot be opened.
     */
    private int calculatePinBlock(EncryptAlgorithm algMode, PinFormat pinFormat, int keyIndex, String cardNo, byte[] pinBlock) {
        com.dorvovan.common.Logger2.debug("calculatePinBlock AlgorithmMode:{} PinMode:{} keyIndex:{}", algMode, pinFormat, (Integer) keyIndex);
        com.dorvovan.common.Logger2.debug("calculatePinBlock cardNumber:{}", maskCardNo(cardNo));
        int ret;

        int[] handle = new int[10];

        // Slot 0 of the 10-int handle array receives the device handle that getPinBlock and
        // closedevice use.
        ret = Ddi.ddi_pinpad_opendevice(0, handle);
        com.dorvovan.common.Logger2.debug("ddi_pinpad_opendevice ret:{}", (Integer) ret);
        if (ret != 0) {
            return -7010;
        }

        // Device algorithm codes: DES 0, SM4 3, AES 4. DUKPT and other values return -2.
        int iAlgorithmMode = 0;
        switch (algMode) {
            case DES:
                iAlgorithmMode = 0;
                break;
            case SM4:
                iAlgorithmMode = 3;
                break;
            case AES:
                iAlgorithmMode = 4;
                break;
            default:
                return -2;
        }

        // The format is placed in bits 8 and up: format 1 gives 256, 2 gives 512, 3 gives 768 and
        // 4 gives 1024. Format 0 and null keep 0.
        int iPinMode = 0;
        if(pinFormat != null) {
            switch (pinFormat) {
                case ISO9564FMT1:
                    iPinMode = 256;
                    break;
                case ISO9564FMT2:
                    iPinMode = 512;
                    break;
                case ISO9564FMT3:
                    iPinMode = 768;
                    break;
                case ISO9564FMT4:
                    iPinMode = 1024;
                    break;
                default:
                    break;
            }
        }

        // Worked value: SM4 with ISO9564FMT3 gives 3 | 768 | 0x80000000 = 0x80000303.
        iAlgorithmMode |= iPinMode;
        // The top bit is always set on the mode word that goes to getPinBlock.
        iAlgorithmMode |= 0x80000000;

        // iPinBlockLen starts as the buffer capacity (8 or 16 from the callers), and the native
        // call receives it as an in/out length.
        int[] iPinBlockLen = new int[1];
        iPinBlockLen[0] = pinBlock.length;
        byte[] cardNumber = cardNo.getBytes();
        ret = PinBlockApi.getPinBlock(handle[0], iAlgorithmMode, 0x00, keyIndex, cardNumber.length, cardNumber, iPinBlockLen, pinBlock);
        com.dorvovan.common.Logger2.debug("ddi_pinpad_getpinblock ret:{}", (Integer) ret);

        // The device is closed whatever getPinBlock returned, and its result is passed back
        // unchanged.
        Ddi.ddi_pinpad_closedevice(0, handle);
        return ret;
    }

    /**
     * Masks a card number for logging. It returns null for null and keeps characters only when the
     * number is longer than 10.
     */
    private static String maskCardNo(String cardNo) {
        if (cardNo == null) {
            return null;
        }
        int len = cardNo.length();
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            // For lengths above 10, the first 6 and last 4 characters are kept. For example,
            // 1234567890123456 becomes 123456******3456. A 10-character number is fully starred.
            boolean keep = len > 10 && (i < 6 || i >= len - 4);
            sb.append(keep ? cardNo.charAt(i) : '*');
        }
        return sb.toString();
    }

    /**
     * Reads an optional integer "mode" from the /assets/pinpad.properties class path resource. The
     * result is 0 when the file or key is missing or empty, or when reading fails. The stream is
     * closed in finally on every path.
     */
    private int loadPinModeConfig() {
        InputStream is = null;
        try {
            is = getClass().getResourceAsStream("/assets/pinpad.properties");
            if (is != null) {
                Properties properties = new Properties();
                properties.load(is);
                String mode = properties.getProperty("mode");
                // Only a non-empty value is parsed. Integer.valueOf gives the number, auto-unboxed
                // to int.
                if (!TextUtils.isEmpty(mode))
                    return Integer.valueOf(mode);
            }
        } catch (IOException | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // 0 means "no configured mode", and startPinInput then falls back to padMode.
        return 0;
    }

    /**
     * Ends any running entry and resets the state that inputPin2 and setLayout set up. It is safe
     * to call when nothing is running, because each step checks its own state first.
     */
    private void stopPinInput() {
        // The timer is cancelled first, so no further poll run can fire callbacks while the rest
        // is torn down.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // The PinControl surface exists only on the non-initialized path, so it is closed only
        // there.
        if (FeatureSwitch.isPinControlSupported()) {
            if (!initialized && pinControl != null) {
                pinControl.exit_check();
                pinControl.hide_surface();
                pinControl.close_pincontrol();
            }
        }
        // The setLayout mode is left and initialized is cleared. The next entry uses PinControl
        // again unless setLayout is called again.
        if (initialized) {
            Ddi.ddi_exit_pinMode();
            Ddi.ddi_key_close();
            initialized = false;
        }
        // An input that ended has nothing left to cancel.
        callback = null;
    }

    /**
     * Starts device PIN input with the smallest and largest allowed lengths. It applies the random
     * key order, and then either reopens the keypad (layout mode) or opens and shows a PinControl
     * pad.
     */
    private void startPinInput(int[] supportPinLen, int timeout) {
        // It sorts a copy, so this method never reorders the caller's array (inputPin2 has already
        // sorted it).
        int[] len = Arrays.copyOf(supportPinLen, supportPinLen.length);
        Arrays.sort(len);
        int minLen = len[0];
        int maxLen = len[Math.max(0,len.length-1)];
        com.dorvovan.common.Logger2.debug("doOnStartGetPinPress min {}", minLen);
        com.dorvovan.common.Logger2.debug("doOnStartGetPinPress max {}", maxLen);
        // Arguments are the minimum and maximum length, the timeout and 1. The return value is
        // only logged.
        Object result = Ddi.ddi_pin_input(minLen, maxLen, timeout, 1);
        com.dorvovan.common.Logger2.debug("ddi_pin_input return {}", result);
        try {
            // A null randomMode leaves the device setting untouched. RANDOM gives 1 and any other
            // value gives 0, and firmware without this call is tolerated.
            if(randomMode!=null)
                switch (randomMode){
                    case RANDOM:
                        Ddi.ddi_pin_set_random_mode(1);
                        break;
                    default:
                        Ddi.ddi_pin_set_random_mode(0);
                        break;
                }
        } catch (NoSuchMethodError | UnsatisfiedLinkError e) {
            com.dorvovan.common.Logger2.debug("ddi_pin_set_random_mode error: {}", e);
        }
        // In layout mode the key device is reopened here, because the Ddi poll task reads from it.
        if (initialized) {
            Ddi.ddi_key_open();
        }

        pinBuffer = new com.dorvovan.common.PinBuffer();

        // The PinControl surface is built only when setLayout has not switched to layout mode.
        if (FeatureSwitch.isPinControlSupported()) {
            if (!initialized) {
                pinControl = new PinControl();
                pinControl.open_pincontrol();
                pinControl.set_asterisk_count(minLen, maxLen);
                // A non-zero configured mode takes priority over padMode. Only 0 lets
                // padMode.ordinal() decide, and with a null padMode the mode stays 0.
                int mode = loadPinModeConfig();

                // no mode configured in the properties file: fall back to the pad mode setting
                if(mode == 0 && padMode != null){
                    mode = padMode.ordinal();
                }
                // show_new_pad comes after the mode and asterisk count are set, so the pad appears
                // already configured.
                pinControl.set_pinmode(mode);
                pinControl.show_new_pad();
            }
        }
    }

    /**
     * ECB-style DES MAC. All 8-byte blocks are XORed together, the result is written as uppercase
     * hex text through ByteUtil.toAscii, and the two 8-byte halves of that text are folded through
     * two encryptions with the MAC key. The result is the first 8 bytes of the hex text of the
     * final block.
     */
    private byte[] calculateEcbMac8(int keyIndex, byte[] data, KeyRange keyRange) {
        if (data == null) {
            return null;
        }

        byte[] byteData = data;
        // Zero padding to a multiple of 8. For example, 10 bytes become 16, and the XOR covers two
        // blocks.
        int alignedLen = ((byteData.length + 7) / 8) * 8;
        byte[] alignedData = new byte[alignedLen];
        System.arraycopy(byteData, 0, alignedData, 0, byteData.length);
        byteData = alignedData;

        com.dorvovan.common.Logger2.debug("ecb srcData len:{}", (Integer) byteData.length);
        byte[] xor = new byte[8];
        // Running XOR starting from 8 zero bytes. Empty data leaves it all zeros, so the hex text
        // becomes 16 '0' characters.
        for (int i = 0; i < (byteData.length / 8); i++) {
            xor = com.dorvovan.common.ByteUtil.xor8(xor,Arrays.copyOfRange(byteData, i * 8, i * 8 + 8));
            if(xor == null){
                return null;
            }
        }
        com.dorvovan.common.Logger2.debug("final Xor8 result {}", HexConverter.toHexString(xor));
        // The XOR result becomes 16 hex characters as bytes. The first 8 and the last 8 of these
        // are used separately below.
        byte[] xorAsc = com.dorvovan.common.ByteUtil.toAscii(HexConverter.toHexString(xor).toUpperCase());
        com.dorvovan.common.Logger2.debug("to asc {}", HexConverter.toHexString(xorAsc));

        // The first hex half is encrypted with the MAC key over the given key range.
        byte[] calcMacResult = cryptWithKey(keyIndex, KeyUsage.MACKEY, Arrays.copyOfRange(xorAsc, 0, 8), 8, keyRange, CipherMode.ENCRYPT);
        if(calcMacResult != null) {
            com.dorvovan.common.Logger2.debug("first 8 byte encrypt {}",HexConverter.toHexString(calcMacResult));

            // The encrypted first half is XORed with the second hex half, and the XOR result is
            // encrypted again.
            byte[] temp = com.dorvovan.common.ByteUtil.xor8(calcMacResult,Arrays.copyOfRange(xorAsc, 8, 16));
            if(temp == null){
                return null;
            }
            com.dorvovan.common.Logger2.debug("xor last 8 byte {}", HexConverter.toHexString(temp));
            Arrays.fill(calcMacResult,(byte)0x00);
            // calcMacResult is zeroed before being replaced, so the intermediate value is
            // overwritten rather than just dropped.
            calcMacResult = cryptWithKey(keyIndex, KeyUsage.MACKEY, temp, 8, keyRange, CipherMode.ENCRYPT);
        }
        if (calcMacResult != null) {
            com.dorvovan.common.Logger2.debug("last 8 byte encrypt {}", HexConverter.toHexString(calcMacResult));
            byte[] resultAsc = com.dorvovan.common.ByteUtil.toAscii(HexConverter.toHexString(calcMacResult).toUpperCase());
            com.dorvovan.common.Logger2.debug("to asc {}", HexConverter.toHexString(resultAsc));

            // Only the first 8 of the 16 hex characters are returned, as ASCII bytes.
            byte[] result = Arrays.copyOfRange(resultAsc, 0, 8);
            com.dorvovan.common.Logger2.debug("ecb {}", HexConverter.toHexString(result));
            return result;
        } else {
            return null;
        }
    }

    /**
     * SM4 version of calculateEcbMac8. It uses 16-byte blocks and cryptByAlgMode, so the
     * configured algorithm picks the cipher, and the two 16-byte halves of the 32-character hex
     * text are folded the same way.
     */
    private byte[] calculateEcbMac16(int keyIndex, byte[] data) {
        if (data == null) {
            return null;
        }

        byte[] byteData = data;
        int alignedLen = ((byteData.length + 15) / 16) * 16;
        byte[] alignedData = new byte[alignedLen];
        System.arraycopy(byteData, 0, alignedData, 0, byteData.length);
        byteData = alignedData;

        com.dorvovan.common.Logger2.debug("ecb srcData len:{}", (Integer) byteData.length);
        byte[] xor = new byte[16];
        for (int i = 0; i < (byteData.length / 16); i++) {
            xor = com.dorvovan.common.ByteUtil.xor16(xor,Arrays.copyOfRange(byteData, i * 16, i * 16 + 16));
            if(xor == null){
                return null;
            }
        }
        com.dorvovan.common.Logger2.debug("final Xor16 result {}", HexConverter.toHexString(xor));
        byte[] xorAsc = com.dorvovan.common.ByteUtil.toAscii(HexConverter.toHexString(xor).toUpperCase());
        com.dorvovan.common.Logger2.debug("to asc {}", HexConverter.toHexString(xorAsc));

        byte[] calcMacResult = cryptByAlgMode(keyIndex, KeyUsage.MACKEY, Arrays.copyOfRange(xorAsc, 0, 16), 16, CipherMode.ENCRYPT);
        if(calcMacResult != null) {
            com.dorvovan.common.Logger2.debug("first 16 byte encrypt {}",HexConverter.toHexString(calcMacResult));

            byte[] temp = com.dorvovan.common.ByteUtil.xor16(calcMacResult,Arrays.copyOfRange(xorAsc, 16, 32));
            if(temp == null){
                return null;
            }
            com.dorvovan.common.Logger2.debug("xor last 16 byte {}", HexConverter.toHexString(temp));
            Arrays.fill(calcMacResult,(byte)0x00);
            calcMacResult = cryptByAlgMode(keyIndex, KeyUsage.MACKEY, temp, 16, CipherMode.ENCRYPT);
        }
        if (calcMacResult != null) {
            com.dorvovan.common.Logger2.debug("last 16 byte encrypt {}", HexConverter.toHexString(calcMacResult));
            byte[] resultAsc = com.dorvovan.common.ByteUtil.toAscii(HexConverter.toHexString(calcMacResult).toUpperCase());
            com.dorvovan.common.Logger2.debug("to asc {}", HexConverter.toHexString(resultAsc));

            // The result is again 8 ASCII hex characters: the first half of the last block's first
            // 8 bytes written as hex.
            byte[] result = Arrays.copyOfRange(resultAsc, 0, 8);
            com.dorvovan.common.Logger2.debug("ecb {}", HexConverter.toHexString(result));
            return result;
        } else {
            return null;
        }
    }

    /**
     * CBC DES MAC over zero-padded data. An external pad computes it itself. Internally the device
     * MAC command is tried first on the unpadded data, and software CBC with cryptWithKey runs
     * only when that command fails.
     */
    private byte[] calculateCbcMac8(int keyIndex, byte[] data, KeyRange keyRange) {
        if (data == null) {
            return null;
        }
        byte[] byteData = data;

        int alignedLen = ((byteData.length + 7) / 8) * 8;
        byte[] alignedData = new byte[alignedLen];
        System.arraycopy(byteData, 0, alignedData, 0, byteData.length);
        byteData = alignedData;

        // The external handler gets the padded data and its padded length.
        if(keySource == KeySource.EXTERNAL){
            com.dorvovan.common.Logger2.debug("cbc srcData len:{}", (Integer) byteData.length);
            return externalHandler.calcMacE99(keyIndex, KeyUsage.MACKEY, byteData, byteData.length);
        } else {
            byte[] calcMacResult = new byte[8];
            // The device command receives the original data, not the padded copy, and does its own
            // padding.
            int ret = invokeMacIoctl(MacModeEnum.CBC, keyIndex, KeyUsage.MACKEY, data, calcMacResult);
            com.dorvovan.common.Logger2.debug("ddi_innerkey_ioctl_calc_mac cbc ret:{}", (Integer)ret);
            if (ret == 0) {
                return calcMacResult;
            }

            // Software fallback: each block is XORed with the previous ciphertext and encrypted,
            // so the last encryption is the MAC.
            com.dorvovan.common.Logger2.debug("cbc srcData len:{}", (Integer) byteData.length);
            byte[] xor;
            // chaining value: starts at zero, then holds the encrypted result of each block
            calcMacResult = new byte[8];
            for (int i = 0; i < byteData.length / 8; i++) {
                xor = com.dorvovan.common.ByteUtil.xor8(calcMacResult,Arrays.copyOfRange(byteData, i * 8, i * 8 + 8));
                if(xor == null){
                    return null;
                }
                Arrays.fill(calcMacResult,(byte)0x00);
                calcMacResult = cryptWithKey(keyIndex, KeyUsage.MACKEY, xor, 8, keyRange, CipherMode.ENCRYPT);
            }
            if (calcMacResult != null) {
                com.dorvovan.common.Logger2.debug("cbc {}", HexConverter.toHexString(calcMacResult));
                return calcMacResult;
            } else {
                return null;
            }
        }
    }

    /**
     * SM4 CBC MAC done fully in software with cryptByAlgMode over 16-byte zero-padded blocks. It
     * returns the first 8 bytes of the last ciphertext block.
     */
    private byte[] calculateCbcMac16(int keyIndex, byte[] data) {
        if (data == null) {
            return null;
        }
        byte[] byteData = data;

        int alignedLen = ((byteData.length + 15) / 16) * 16;
        byte[] alignedData = new byte[alignedLen];
        System.arraycopy(byteData, 0, alignedData, 0, byteData.length);
        byteData = alignedData;

        com.dorvovan.common.Logger2.debug("cbc srcData len:{}", (Integer) byteData.length);
        byte[] xor;
        // chaining value: starts at zero, then holds the encrypted result of each block
        byte[] calcMacResult = new byte[16];
        for (int i = 0; i < byteData.length / 16; i++) {
            xor = com.dorvovan.common.ByteUtil.xor16(calcMacResult,Arrays.copyOfRange(byteData, i * 16, i * 16 + 16));
            if(xor == null){
                return null;
            }

            Arrays.fill(calcMacResult,(byte)0x00);
            calcMacResult = cryptByAlgMode(keyIndex, KeyUsage.MACKEY, xor, 16, CipherMode.ENCRYPT);
        }
        if (calcMacResult != null) {
            // The 16-byte final block is cut to 8 bytes, so the MAC length matches the DES
            // versions.
            byte[] result = Arrays.copyOfRange(calcMacResult, 0, 8);
            com.dorvovan.common.Logger2.debug("cbc {}", HexConverter.toHexString(result));
            return result;
        } else {
            return null;
        }
    }

    /**
     * Switches between the built-in and an external pad, and resets the entry settings to their
     * defaults each time. Returns -2 for null and 0 otherwise.
     */
    @Override
    public int setKeySource(KeySource keySource) {
        if (keySource == null) {
            return -2;
        }
        // The defaults are: layout mode off, random keys, clear-style edit key and invisible echo.
        // Earlier setRandomMode, setPinMode and setDisplayMode calls are lost.
        initialized = false;
        randomMode = RandomMode.RANDOM;
        deviceConfig = EditKey.CLEAR; // erase
        displayMode = DisplayMode.INVISIBLE;
        this.keySource = keySource;
        // An existing handler is kept. A new one uses the comm channel from setExternalComm when
        // there is one.
        if (keySource == KeySource.EXTERNAL && externalHandler == null) {
            if (externalComm != null) {
                externalHandler = new PinPadKeyManager(externalComm);
            } else {
                externalHandler = new PinPadKeyManager();
            }
        }
        return 0;
    }

    /**
     * Always replaces the handler, with or without a comm channel. It remembers the channel so
     * that setKeySource(EXTERNAL) can reuse it later.
     */
    @Override
    public int setExternalComm(com.dorvovan.external.comm.CommInterface commInterface) {
        if (commInterface != null) {
            externalHandler = new PinPadKeyManager(commInterface);
        } else {
            externalHandler = new PinPadKeyManager();
        }
        externalComm = commInterface;
        return 0;
    }

    /**
     * Replaces the handler with one bound to the given serial port. externalComm is not changed.
     */
    @Override
    public int setSerialPort(int i, SerialPortConfig serialPortConfig) {
        externalHandler = new PinPadKeyManager(i, serialPortConfig);
        return 0;
    }

    /**
     * Loads a plaintext master key. Arguments are checked first: -2 for a bad buffer or negative
     * values, -7002 for an index out of range, and -7008 for a length that is not a positive
     * multiple of 8 within the buffer. Then the key goes to the external pad, the old inject call
     * or the new update_mk call, and a database record is saved on success.
     */
    @Override
    public int writeMasterKey(int mKeyIdx, byte[] keyBuffer, int len) {
        //check param
        if (null == keyBuffer || keyBuffer.length <= 0) {
            return -2;
        }

        if (mKeyIdx < 0 || len < 0) {
            return -2;
        }

        if (mKeyIdx >= KeyIndexHelper.MAX_PIN_LENGTH) {
            return -7002;
        }

        // Valid lengths are 8, 16, 24 and so on, and never more than keyBuffer holds. For example,
        // len 12 gives -7008.
        if (len > keyBuffer.length || len < 8 || len % 8 > 0) {
            return -7008;
        }

        // The external pad receives only the first len bytes.
        if (keySource == KeySource.EXTERNAL) {
            int result = externalHandler.initMasterKey(mKeyIdx, Arrays.copyOf(keyBuffer, len));
            Logger2.debug("writeMasterKey mKeyIdx = {} result = {}", new Object[]{mKeyIdx, result});
            return result;
        }

        try {
            // The old interface can only load DES keys, so SM4 is refused with -1.
            if (!innerKeyEnabled) {
                if (algorithm == EncryptAlgorithm.SM4) {
                    return -1;
                }
                int mKeyRealIdx;
                // An 8-byte key is type 0, and every longer key is type 1. KeyIndexHelper uses
                // this type to pick the device slot.
                int mAppType = len == 8 ? 0 : 1;
                int ret = Ddi.ddi_innerkey_open();
                if (ret != 0) {
                    Logger2.debug("ddi_innerkey_open {}", ret);
                    return -1;
                }
                // The device slot differs from the logical index on this path. The database record
                // stores the pair, so later lookups use the slot.
                mKeyRealIdx = KeyIndexHelper.getRealIndex(0, mAppType, mKeyIdx);
                Logger2.debug("writeMKey mKeyIdx {} mKeyRealIdx {}", mKeyIdx, mKeyRealIdx);
                // inject receives the whole keyBuffer array, not a copy cut to len.
                ret = Ddi.ddi_innerkey_inject(0, mKeyRealIdx, keyBuffer);
                Ddi.ddi_innerkey_close();
                if (0 == ret) {
                    KeyDatabaseSession session = new KeyDatabaseSession();
                    KeyRecord record = new KeyRecord(mKeyIdx, mKeyRealIdx, 0);
                    session.saveRecord(record);
                    session.close();
                    return 0;
                } else {
                    return -1;
                }
            }
            // New interface: the device addresses master keys by their logical index, so the
            // record maps mKeyIdx to itself.
            int ret = Ddi.ddi_innerkey_open();
            Logger2.debug("open result:{}", ret);
            if (ret != 0) {
                Logger2.debug("ddi_innerkey_open {}", ret);
                return -1;
            }
            // The algorithm code is derived from the field and len. For example, DES with 16 bytes
            // gives 1.
            ret = Ddi.ddi_innerkey_update_mk(algorithmCode(algorithm, len), mKeyIdx, keyBuffer, len);
            Logger2.debug("inject mk result:{}", ret);
            Ddi.ddi_innerkey_close();
            if (ret != 0) {
                return -1;
            } else {
                KeyDatabaseSession session = new KeyDatabaseSession();
                // The record is saved only after the device accepted the key, so the database
                // never names a slot that failed.
                KeyRecord record = new KeyRecord(mKeyIdx, mKeyIdx, 0);
                session.saveRecord(record);
                session.close();
                return 0;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * MAC9606-style DES MAC. The zero-padded 8-byte blocks are XORed together, and the result is
     * encrypted once with the MAC key. Unlike calculateEcbMac8, no hex text is involved.
     */
    private byte[] calcEcbMac(int mCurrWkIdx, byte[] inData, KeyRange keyRange) {
        if (null == inData) {
            return null;
        }

        // Example: 10 input bytes become 16, so two blocks are XORed.
        int finalLen = (inData.length + 7) / 8 * 8;
        byte[] new_inData = new byte[finalLen];
        System.arraycopy(inData, 0, new_inData, 0, inData.length);

        String hexString = HexConverter.toHex(new_inData);
        Logger2.debug("ecb srcData \n{}", new Object[]{hexString});


        byte[] mac = new byte[8];
        // A null from xor8 ends the method with null.
        for (int i = 0; i < finalLen / 8; i++) {
            mac = ByteUtil.xor8(mac, Arrays.copyOfRange(new_inData, i * 8, i * 8 + 8));
            if (null == mac) {
                return null;
            }
        }
        hexString = HexConverter.toHex(mac);
        Logger2.debug("final Xor8 result {}", new Object[]{hexString});
        // One encryption of the XOR result is the whole MAC, over the caller's key range.
        mac = cryptWithKey(mCurrWkIdx, KeyUsage.MACKEY, mac, 8, keyRange, CipherMode.ENCRYPT);
        if (null != mac) {

            hexString = HexConverter.toHex(mac);
            Logger2.debug("ecb {}", new Object[]{hexString});

            return mac;

        }

        return null;
    }

    /**
     * X9.19 retail MAC. Inside, the device MAC command is tried first. The software fallback does
     * CBC with the first key half over all blocks, then decrypts with the last half and encrypts
     * again with the first half. An external pad gets the padded data for its own E919
     * computation.
     */
    private byte[] calcX919Mac(int mCurrWkIdx, byte[] inData) {
        if (null == inData) {
            return null;
        }
        // Internal path only, because the device MAC command reads the local database record.
        if (keySource != KeySource.EXTERNAL) {
            byte[] out = new byte[8];
            int ret = invokeMacIoctl(MacModeEnum.X919, mCurrWkIdx, KeyUsage.MACKEY, inData, out);
            Logger2.debug("ddi_innerkey_ioctl_calc_mac x919 ret:{}", new Object[]{ret});
            if (ret == 0) {
                return out;
            }

            // Fallback after a non-zero device result. Data is zero-padded to 8-byte blocks as in
            // the other software MACs.
            int finalLen = (inData.length + 7) / 8 * 8;
            byte[] new_inData = new byte[finalLen];
            System.arraycopy(inData, 0, new_inData, 0, inData.length);

            String hexString = HexConverter.toHex(new_inData);
            Logger2.debug("x919 srcData \n{}", new Object[]{hexString});

            byte[] mac = new byte[8];
            for (int i = 0; i < finalLen / 8; i++) {
                byte[] xorData = ByteUtil.xor8(mac, Arrays.copyOfRange(new_inData, i * 8, i * 8 + 8));
                if (null == xorData) {
                    return null;
                }
                Arrays.fill(mac, (byte) 0);
                // Each chained block is encrypted with KEY_FIRST only, the single-length part of
                // the X9.19 process.
                mac = cryptWithKey(mCurrWkIdx, KeyUsage.MACKEY, xorData, xorData.length, KeyRange.KEY_FIRST, CipherMode.ENCRYPT);
                if (null == mac) {
                    return null;
                }
            }
            KeyUsage keyType2 = KeyUsage.MACKEY;
            // Last step: decrypt with KEY_LAST and encrypt with KEY_FIRST. With a double-length
            // key this gives a triple-DES operation on the final block only.
            mac = cryptWithKey(mCurrWkIdx, keyType2, mac, mac.length, KeyRange.KEY_LAST, CipherMode.DECRYPT);
            if (null != mac) {
                mac = cryptWithKey(mCurrWkIdx, keyType2, mac, mac.length, KeyRange.KEY_FIRST, CipherMode.ENCRYPT);
            }

            hexString = HexConverter.toHex(mac);
            Logger2.debug("cbc {}", new Object[]{hexString});
            return mac;
        } else {
            // Padding is done here before the external call, so the external pad always receives
            // whole blocks.
            int finalLen = (inData.length + 7) / 8 * 8;
            byte[] new_inData = new byte[finalLen];
            System.arraycopy(inData, 0, new_inData, 0, inData.length);

            String hexString = HexConverter.toHex(new_inData);
            Logger2.debug("E919 srcData \n{}", new Object[]{hexString});

            return externalHandler.calcMacE919(mCurrWkIdx, KeyUsage.MACKEY, new_inData, finalLen);
        }
    }

    /**
     * SM4 MAC9606 version. The 16-byte zero-padded blocks are XORed, the result is encrypted once
     * with cryptByAlgMode, and the first 8 bytes are kept.
     */
    private byte[] calcMac16(int mCurrWkIdx, byte[] inData) {
        if (null == inData) {
            return null;
        }

        int finalLen = (inData.length + 15) / 16 * 16;
        byte[] new_inData = new byte[finalLen];
        System.arraycopy(inData, 0, new_inData, 0, inData.length);

        String hexString = HexConverter.toHex(new_inData);
        Logger2.debug("ecb srcData \n{}", new Object[]{hexString});

        byte[] mac = new byte[16];
        for (int i = 0; i < finalLen / 16; i++) {
            mac = ByteUtil.xor16(mac, Arrays.copyOfRange(new_inData, i * 16, i * 16 + 16));
            if (null == mac) {
                return null;
            }
        }
        hexString = HexConverter.toHex(mac);
        Logger2.debug("final Xor16 result {}", new Object[]{hexString});

        // cryptByAlgMode uses the configured algorithm, so this call is SM4 only while algorithm
        // is SM4, as getMacByMode requires.
        mac = cryptByAlgMode(mCurrWkIdx, KeyUsage.MACKEY, mac, 16, CipherMode.ENCRYPT);

        if (null != mac) {
            hexString = HexConverter.toHex(mac);
            Logger2.debug("last 16 byte encrypt {}", new Object[]{hexString});

            // The 16-byte result is cut to 8 bytes.
            mac = Arrays.copyOfRange(mac, 0, 8);
            hexString = HexConverter.toHex(mac);
            Logger2.debug("ecb {}", new Object[]{hexString});
            return mac;

        }

        return null;

    }

    /**
     * Builds the device MAC command buffer and sends it as ioctl 9. Byte 0 holds the mode, bytes 1
     * to 4 are zero, bytes 5 to 8 hold the working key slot, bytes 9 to 12 hold the data length,
     * and the data follows from byte 13. Returns the device status, -6 for an unsupported mode, or
     * -1 with no record.
     */
    private int invokeMacIoctl(MacModeEnum macMode, int mKeyIdx, KeyUsage keyType, byte[] data, byte[] result) {

        int[] readLen = new int[1];
        // The buffer gets 64 spare bytes beyond the data, but only 13 + data.length of them are
        // sent.
        byte[] macBuf = new byte[64 + data.length];
        // mac mode
        switch (macMode) {
            case X919:
                // Device MAC modes: 4 for X9.19 and 5 for CBC.
                macBuf[0] = 0x04;
                break;
            case CBC:
                macBuf[0] = 0x05;
                break;
            default:
                return -6;
        }
        macBuf[1] = 0x00;
        macBuf[2] = 0x00;
        macBuf[3] = 0x00;
        macBuf[4] = 0x00;

        // The logical master index is looked up, and the key type then picks which of its working
        // slots is used.
        KeyDatabaseSession session = new KeyDatabaseSession();
        KeyRecord record = session.findRecord(mKeyIdx);
        session.close();
        if (record == null) {
            return -1;
        }
        int readIdx;
        if (keyType == KeyUsage.MACKEY) {
            readIdx = record.getMacKeyIndex();
        } else if (keyType == KeyUsage.TDKEY) {
            readIdx = record.getTdKeyIndex();
        } else if (keyType == KeyUsage.PINKEY) {
            readIdx = record.getPinKeyIndex();
        } else {
            readIdx = record.getEncryptionKeyIndex();
        }
        Logger2.debug("readIdx {}", new Object[]{readIdx});
        // The slot and the length are written as 4-byte values from ByteUtil.intToBytes, at the
        // fixed offsets 5 and 9.
        byte[] inidx = ByteUtil.intToBytes(readIdx);
        byte[] datalen = ByteUtil.intToBytes(data.length);
        // key index, data length and data follow the 5 header bytes
        System.arraycopy(inidx, 0, macBuf, 5, 4);
        System.arraycopy(datalen, 0, macBuf, 9, 4);
        System.arraycopy(data, 0, macBuf, 13, data.length);
        // Example: 20 data bytes give listLen 33 (13 header bytes plus 20).
        int listLen = 13 + data.length;

        Ddi.ddi_innerkey_open();

        // The MAC is written into result, whose size the caller sets (8 bytes). readLen only goes
        // to the log.
        int ret = Ddi.ddi_innerkey_ioctl_for_java(9, listLen, macBuf, readLen, result);
        Ddi.ddi_innerkey_close();
        Logger2.debug("ddi_innerkey_ioctl_for_java ret:{} wlen:{}", new Object[]{ret, readLen[0]});
        return ret;
    }

    /**
     * AES working-key crypt in one native call. Data is zero-padded to 8 bytes, and iv is replaced
     * with 16 zero bytes when missing or short. The ordinal of this.cipherMode is the mode byte,
     * and iv is cleared afterwards.
     */
    private byte[] aesProcess(int mCurrWkIdx, KeyUsage keyType, byte[] data, int len, CipherMode mode) {
        // There is no AES path for an external pad.
        if (keySource == KeySource.EXTERNAL) {
            return null;
        }
        try {
            String hexString = HexConverter.toHex(data);
            Logger2.debug("data {}", hexString);

            if (null == data) {
                return null;
            }
            if (0 == data.length || len > data.length) {
                return null;
            }

            // The padding unit here is 8, not 16. For example, len 20 gives 24 bytes to the native
            // call.
            int finalLen = (len + 7) / 8 * 8;
            byte[] new_inData = new byte[finalLen];
            System.arraycopy(data, 0, new_inData, 0, len);


            int readIdx;
            KeyDatabaseSession session = new KeyDatabaseSession();
            KeyRecord record = session.findRecord(mCurrWkIdx);
            session.close();
            if (record == null) {
                return null;
            }

            if (keyType == KeyUsage.MACKEY) {
                readIdx = record.getMacKeyIndex();
            } else if (keyType == KeyUsage.TDKEY) {
                readIdx = record.getTdKeyIndex();
            } else if (keyType == KeyUsage.PINKEY) {
                readIdx = record.getPinKeyIndex();
            } else {
                readIdx = record.getEncryptionKeyIndex();
            }
            Logger2.debug("realIdx {}", readIdx);

            byte[] out = new byte[finalLen];
            // A short or missing IV is replaced, so CBC without setIv runs with an all-zero IV.
            if (null == iv || iv.length < 16) {
                iv = new byte[16];
                Arrays.fill(iv, (byte) 0x00);
            }
            Ddi.ddi_innerkey_open();
            hexString = HexConverter.toHex(new_inData);
            Logger2.debug("fixData {}", hexString);

            int ret;
            if (mode == CipherMode.ENCRYPT) {
                // cipherMode.ordinal() is cast to a byte and passed as the mode, so the order of
                // the PinBlockMode constants is part of the device contract.
                ret = Ddi.ddi_innerkey_aes_encrypt(1, readIdx, (byte) cipherMode.ordinal(), iv, new_inData, finalLen, out);
            } else {
                ret = Ddi.ddi_innerkey_aes_decrypt(1, readIdx, 0, (byte) cipherMode.ordinal(), iv, new_inData, finalLen, out);
            }
            Ddi.ddi_innerkey_close();

            // iv is cleared whatever the result.
            iv = null;
            if (0 == ret) {

                hexString = HexConverter.toHex(out);
                Logger2.debug("aesResult {}", hexString);

                return out;
            }

            return null;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Loads a master key sent as ciphertext under master key decMKeyIdx. Checks give -2, -7002 and
     * -7008 as in the plain version, and -7001 when the decrypting key is unknown. The old
     * interface decrypts and then stores the result in a derived slot. The new interface has the
     * device decrypt straight into mKeyIdx.
     */
    @Override
    public int writeMasterKey(int mKeyIdx, byte[] keyData, int keyDataLen, int decMKeyIdx) {

        if (keyData == null)
            return -2;

        try {
            if (keyData.length <= 0 || mKeyIdx < 0 || decMKeyIdx < 0)
                return -2;
            if (mKeyIdx >= KeyIndexHelper.MAX_PIN_LENGTH || decMKeyIdx >= KeyIndexHelper.MAX_PIN_LENGTH)
                return -7002;

            // The same length rule as the plain load: a positive multiple of 8, no longer than
            // keyData.
            if(keyDataLen < 8)
                return -7008;
            if(keyDataLen%8 >0)
                return -7008;
            if(keyDataLen > keyData.length)
                return -7008;

            Logger2.debug("writeMKey cipher keyDataLen {}", keyDataLen);

            // The external pad receives only the first keyDataLen bytes and the current algorithm.
            if(keySource == KeySource.EXTERNAL) {

                return externalHandler.updateMasterKeyByCipher(mKeyIdx, Arrays.copyOf(keyData, keyDataLen), decMKeyIdx, algorithm);
            }

            KeyDatabaseSession session = new KeyDatabaseSession();

            //缓存的密钥信息
            KeyRecord record = session.findRecord(decMKeyIdx);

            int ret = -1;

            byte[] outdata = null;
            int decMKeyRealIdx = -1;
            // An unknown decrypting key is first looked for on the device. When found, it is
            // recorded with real index = decMKeyIdx.
            if(record == null){
                if(!innerKeyEnabled)
                {
                    session.close();
                    return -7001;
                }

                Ddi.ddi_innerkey_open();
                ret = Ddi.checkInnerKey(0, decMKeyIdx);
                Ddi.ddi_innerkey_close();
                if(ret != 0){
                    session.close();
                    return -7001;
                }
                else
                {
                    //将真实索引插入数据库
                    Logger2.debug("底层存在索引为{}的主密钥，插入数据库", decMKeyIdx);
                    decMKeyRealIdx = decMKeyIdx;
                }


                // decMKeyRealIdx is always decMKeyIdx here, because any other outcome has already
                // returned -7001.
                record = new KeyRecord(decMKeyIdx, decMKeyRealIdx, 0);
                session.saveRecord(record);
            }

            // The old interface cannot take SM4, so it returns -1.
            if(!innerKeyEnabled)
            {

                //不支持新接口，调用老接口
                if(algorithm == EncryptAlgorithm.SM4){
                    return -1;
                }

                // Receives the plaintext key from the decrypt call below.
                outdata = new byte[keyDataLen];

                int keyType= 0;
                if(keyDataLen == 8){
                    keyType=0;
                }
                else{
                    keyType=1;
                }
                Logger2.debug("writeMKey decMKeyIdx {} decMKeyRealIdx {}", decMKeyIdx, record.getRealIndex());

                Ddi.ddi_innerkey_open();

                // The decrypting record's flag picks the table argument, as in encryptByMasterKey.
                ret = Ddi.ddi_innerkey_decrypt(record.getFlag() == 1 ? 1 : 0, record.getRealIndex(), keyDataLen, keyData,outdata);

                if(ret == 0){
                    //写主密钥到底层
                    int mKeyRealIdx = KeyIndexHelper.getRealIndex(0, keyType, mKeyIdx);
                    Logger2.debug("writeMKey mKeyRealIdx {}", mKeyRealIdx);

                    // saveKey receives only the slot, not outdata, so the slot is taken from
                    // KeyIndexHelper, with type 0 for 8-byte keys and type 1 for longer ones.
                    ret = Ddi.saveKey(0, mKeyRealIdx);
                    if(ret == 0){
                        //底层写入成功，更新数据库
                        session.saveRecord(new KeyRecord(mKeyIdx, mKeyRealIdx, 0));
                    }
                }
                session.close();
            }
            else{

                // New interface: outdata receives the device's output, which is not read later.
                outdata = new byte[keyDataLen];

                int[] cmdIdx = new int[1];
                ret=-1;

                Ddi.ddi_innerkey_open();
                // Only DES and SM4 are handled. For AES or DUKPT, ret stays -1 and the method
                // returns -1.
                switch (algorithm) {
                    case DES:
                        // The third argument is mKeyIdx here, where the data crypt calls pass 0.
                        // CBC uses the current iv, which is cleared right after.
                        ret = Ddi.ddi_innerkey_des_decrypt(0, record.getRealIndex(), mKeyIdx, pinBlockModeCode(cipherMode), iv, keyData, keyDataLen, outdata);
                        iv = null;
                        break;
                    case SM4:
                        ret = Ddi.ddi_innerkey_nes_sm4_decrypt(0, record.getRealIndex(), mKeyIdx, pinBlockModeCode(cipherMode), iv, keyData, keyDataLen, outdata, cmdIdx);
                        iv = null;
                        break;
                }

                // The record is saved only on success.
                if(ret == 0){
                    //底层写入成功，更新数据库
                    session.saveRecord(new KeyRecord(mKeyIdx, mKeyIdx, 0));
                    session.close();
                }
            }

            // Closes the device session opened by whichever branch ran, before the final status is
            // returned.
            Ddi.ddi_innerkey_close();

            // Any non-zero device code becomes -1.
            return ret == 0 ? 0 : -1;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError ex) {
            ex.printStackTrace();
            return -1;
        }
    }


    /**
     * Loads a KEK through PinpadKeyHelper.sendOwfCommand, decrypted under master key decMKeyIdx.
     * The OneWayFunction parameter is also named algorithm and hides the field inside this method.
     * The new interface is required, and success saves the record (kekIdx, kekIdx, 0).
     */
    @Override
    public int writeKek(int kekIdx, byte[] keyData, int keyDataLen, int decMKeyIdx, OneWayFunction algorithm) {

        if (keyData == null)
            return -2;

        try {
            if (keyData.length <= 0 || kekIdx < 0 || decMKeyIdx < 0)
                return -2;
            // The KEK and the decrypting key must be different slots, and equal indexes give
            // -7002.
            if (kekIdx >= KeyIndexHelper.MAX_PIN_LENGTH || decMKeyIdx >= KeyIndexHelper.MAX_PIN_LENGTH || kekIdx == decMKeyIdx)
                return -7002;

            if(keyDataLen < 8)
                return -7008;
            if(keyDataLen%8 >0)
                return -7008;
            if(keyDataLen > keyData.length)
                return -7008;

            Logger2.debug("writeKek, kekIdx:{} keyDataLen:{} decMKeyIdx:{} algorithmEnum:{}",
                    kekIdx, keyDataLen, decMKeyIdx, algorithm);


            // No KEK support for external pads, so the result is -5.
            if(keySource == KeySource.EXTERNAL) {
                return -5;
            }

            KeyDatabaseSession session = new KeyDatabaseSession();

            //缓存的密钥信息
            KeyRecord record = session.findRecord(decMKeyIdx);

            int ret = -1;

            int decMKeyRealIdx = -1;
            if(record == null){
                if(!innerKeyEnabled)
                {
                    session.close();
                    return -7001;
                }

                Ddi.ddi_innerkey_open();
                ret = Ddi.checkInnerKey(0, decMKeyIdx);
                Ddi.ddi_innerkey_close();
                if(ret != 0){
                    session.close();
                    return -7001;
                }
                else
                {
                    //将真实索引插入数据库
                    Logger2.debug("底层存在索引为{}的主密钥，插入数据库", decMKeyIdx);
                    decMKeyRealIdx = decMKeyIdx;
                }


                record = new KeyRecord(decMKeyIdx, decMKeyRealIdx, 0);
                session.saveRecord(record);
            }

            // The decrypting key record may already have been created above, but without the new
            // interface the KEK itself cannot be loaded.
            if(!innerKeyEnabled)
            {
                Logger2.warn("不支持新接口");
                session.close();
                return -1;
            }
            else
            {
                // The decrypting key is identified by its stored real index, not by the logical
                // decMKeyIdx.
                if(PinpadKeyHelper.sendOwfCommand(kekIdx, keyData, keyDataLen, record.getRealIndex(), algorithm) != 0) {
                    session.close();
                    return -1;
                }

                //底层写入成功，更新数据库
                session.saveRecord(new KeyRecord(kekIdx, kekIdx, 0));
                session.close();
            }

            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError ex) {
            ex.printStackTrace();
            return -1;
        }
    }





    /**
     * Loads a base seed key under KEK kekIdx through PinpadKeyHelper. It has the same checks as
     * writeKek (different indexes, lengths in multiples of 8), refuses external pads with -5, and
     * consumes iv.
     */
    @Override
    public int writeBseedKey(int bSeedKeyIdx, byte[] keyData, int keyDataLen, int kekIdx) {
        if (keyData == null)
            return -2;

        try {
            if (keyData.length <= 0 || bSeedKeyIdx < 0 || kekIdx < 0)
                return -2;
            if (bSeedKeyIdx >= KeyIndexHelper.MAX_PIN_LENGTH || kekIdx >= KeyIndexHelper.MAX_PIN_LENGTH || bSeedKeyIdx == kekIdx)
                return -7002;

            if(keyDataLen < 8)
                return -7008;
            if(keyDataLen%8 >0)
                return -7008;
            if(keyDataLen > keyData.length)
                return -7008;

            Logger2.debug("writeBseedKey, bseedKeyIndex:{} bseedKeyDataLen:{} kekIndex:{}",
                    bSeedKeyIdx, keyDataLen, kekIdx);

            if(keySource == KeySource.EXTERNAL) {
                return -5;
            }

            // keyDataLen is checked but not passed on. The helper receives the whole keyData array
            // and the current iv.
            int ret = PinpadKeyHelper.writeBseedKey(kekIdx, bSeedKeyIdx, keyData, iv);
            iv = null;
            return ret;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    /**
     * Like writeBseedKey, but for the GKM key slot. It uses the same checks and also consumes iv.
     */
    @Override
    public int writeGkmKey(int gkmKeyIdx, byte[] keyData, int keyDataLen, int kekIdx) {
        if (keyData == null)
            return -2;

        try {
            if (keyData.length <= 0 || gkmKeyIdx < 0 || kekIdx < 0)
                return -2;
            if (gkmKeyIdx >= KeyIndexHelper.MAX_PIN_LENGTH || kekIdx >= KeyIndexHelper.MAX_PIN_LENGTH || gkmKeyIdx == kekIdx)
                return -7002;

            if(keyDataLen < 8)
                return -7008;
            if(keyDataLen%8 >0)
                return -7008;
            if(keyDataLen > keyData.length)
                return -7008;

            Logger2.debug("writeGkmKey, gkmKeyIndex:{} gkmKeyDataLen:{} kekIndex:{}",
                    gkmKeyIdx, keyDataLen, kekIdx);

            if(keySource == KeySource.EXTERNAL) {
                return -5;
            }

            // As with the seed key, the helper receives the full array and the iv, and iv is
            // cleared after the call whatever the result.
            int ret = PinpadKeyHelper.writeGkmKey(kekIdx, gkmKeyIdx, keyData, iv);
            iv = null;
            return ret;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    /**
     * Derives a session key into sessionKeyIdx from the GKM and base seed keys. CSN and CAN must
     * be 8 bytes and the TRN/CRN 16, or the result is -7008. The current cipherMode and iv go to
     * PinpadKeyHelper, and iv is spent.
     */
    @Override
    public int generateSessionKey(int sessionKeyIdx, KeyUsage wKeyType, byte[] csn, byte[] can, byte[] trnCrn, int gkmKeyIdx, int bSeedKeyIdx, CipherMode cryptMode) {

        if(csn == null || can == null || trnCrn == null || wKeyType == null || sessionKeyIdx < 0 || gkmKeyIdx < 0 || bSeedKeyIdx < 0)
            return -2;

        try {
            // cipherMode here is the field (ECB/CBC), while cryptMode is the encrypt or decrypt
            // argument. Both must be set.
            if(cipherMode == null || cryptMode == null)
                return -2;
            // Fixed input sizes: CSN 8 bytes, CAN 8 bytes, TRN/CRN 16 bytes.
            if(csn.length != 8)
                return -7008;
            if(can.length != 8)
                return -7008;
            if(trnCrn.length != 16)
                return -7008;
            if(sessionKeyIdx >= KeyIndexHelper.MAX_PIN_LENGTH || gkmKeyIdx >= KeyIndexHelper.MAX_PIN_LENGTH)
                return -7002;

            Logger2.debug("generateSessionKey, sessionKeyIndex:{} wKeyType:{} gkmKeyIndex:{} bseedKeyIndex:{}",
                    sessionKeyIdx, wKeyType, gkmKeyIdx, bSeedKeyIdx);
            Logger2.debug("CipherMode:{} CalcMode:{}", cipherMode, cryptMode);

            if(keySource == KeySource.EXTERNAL) {
                return -5;
            }

            // The helper's return code is passed back unchanged.
            int ret = PinpadKeyHelper.generateSessionKey(gkmKeyIdx, bSeedKeyIdx, csn, can, trnCrn, iv, wKeyType, sessionKeyIdx, cipherMode, cryptMode);
            iv = null;
            return ret;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError ex) {
            ex.printStackTrace();
            return -1;
        }
    }



    /**
     * Replaces master key mKeyIdx with ciphertext decrypted by the device, within key group
     * keyGroup (0 to 9). An external pad gets the first keyLen bytes. Success saves the record
     * (mKeyIdx, mKeyIdx, 0).
     */
    @Override
    public int updateMasterKey(int mKeyIdx, byte[] keyData, int keyLen, int keyGroup) {
        if(keyData == null)
            return -2;

        try {
            if(keyData.length <= 0 || mKeyIdx < 0 || keyGroup < 0 )
                return -2;

            // Groups above 9 give -7002, like an index out of range.
            if(mKeyIdx >= KeyIndexHelper.MAX_PIN_LENGTH || keyGroup > 9)
                return -7002;

            if(keyLen < 8)
                return -7008;
            if(keyLen%8 >0)
                return -7008;
            if(keyLen > keyData.length)
                return -7008;


            if(keySource == KeySource.EXTERNAL) {

                return externalHandler.updateMasterKey(mKeyIdx, Arrays.copyOf(keyData, keyLen));
            }

            Ddi.ddi_innerkey_open();
            // The index and group are cast to bytes, and the call gets a new output buffer that is
            // never read. The mode and iv come from the fields.
            int ret = Ddi.ddi_innerkey_update_mk_cipher(algorithmCode(algorithm,keyLen), (byte) keyGroup, (byte) mKeyIdx, pinBlockModeCode(cipherMode), iv, keyData, keyLen, (byte) 0x00, new byte[keyLen]);
            iv = null;
            Ddi.ddi_innerkey_close();

            if (ret != 0)
                return -1;

            // The database is written only after the device accepted the key.
            KeyDatabaseSession session = new KeyDatabaseSession();
            session.saveRecord(new KeyRecord(mKeyIdx, mKeyIdx, 0));
            session.close();

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError ex) {
            ex.printStackTrace();
            return -1;
        }
        return 0;
    }

    /**
     * Sends master key data to the pinpad device with the loadmkdata command. SM4 is device
     * algorithm 3 and everything else, AES included, is 0. A negative device result becomes -1,
     * and 0 or a positive result is passed through.
     */
    @Override
    public int loadMasterKey(int groupIdx, EncryptAlgorithm algorithm, int keyId, int keyType, int padding, byte[] keyData, int length) {
        int[] fd = new int[1];
        if (Ddi.ddi_pinpad_opendevice(0, fd) != 0)
            return -1;

        // Only SM4 has its own code here, unlike calculatePinBlock, which also maps AES.
        int keyAlgorithm = 0;
        switch (algorithm) {
            case SM4:
                keyAlgorithm = 3;
                break;
            default:
                keyAlgorithm = 0;
                break;
        }
        int ret = Ddi.ddi_pinpad_loadmkdata(fd[0], keyId, (byte) keyAlgorithm, groupIdx, keyType, padding, length, keyData);
        Ddi.ddi_pinpad_closedevice(0, fd);

        // A non-negative return is passed through unchanged, so callers may get positive values.
        if(ret < 0)
            return -1;

        return ret;
    }

    /**
     * Starts a SessionCrypto for the current algorithm (SM4 or not) and translates its codes: 0
     * stays 0, -2 becomes -3, -3 becomes -7004, and anything else becomes -1.
     */
    @Override
    public int initSession(int macKeyIdx, int pinKeyIdx) {

        if(macKeyIdx < 0 || pinKeyIdx < 0)
            return -2;

        try {

            // A new session replaces the old reference without closing it.
            session = new SessionCrypto(algorithm == EncryptAlgorithm.SM4);

            // Only pinKeyIdx reaches start. macKeyIdx is checked for being non-negative and then
            // not used.
            int ret = session.start(0, pinKeyIdx);

            // Example: start returning -3 gives -7004 to the caller.
            if(ret == 0)
                return 0;
            else if(ret == -2)
                return -3;
            else if(ret == -3)
                return -7004;
            else
                return -1;

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError ex) {
            ex.printStackTrace();
            return -1;
        }
    }


    /**
     * Closes and drops the session. It does nothing when none is open.
     */
    @Override
    public void closeSession() {
        if(session != null) {
            session.close();
            session = null;
        }
    }

    /**
     * 写加密密钥
     */
    @Override
    public int writeWorkKey(int mKeyIdx, KeyUsage wKeyType,byte[] keyData, int keyDataLen) {

        // Parameters are checked in this order: null data gives -2, then empty data or a negative
        // index gives -2, then a bad length gives -7008, then an index out of range gives -7002.
        if(keyData == null)
            return -2;

        try {
            if(keyData.length <= 0 || mKeyIdx < 0)
                return -2;
            if(keyDataLen < 8)
                return -7008;
            if(keyDataLen % 8 > 0)
                return -7008;
            if(keyDataLen > keyData.length)
                return -7008;
            if(mKeyIdx >= KeyIndexHelper.MAX_PIN_LENGTH)
                return -7002;

            Logger2.debug("writeWKey keyDataLen {},keyType {}", keyDataLen, wKeyType);

            // The external pad receives the first keyDataLen bytes and the algorithm, and its
            // result is passed back as it is.
            if(keySource == KeySource.EXTERNAL) {

                int result = externalHandler.updateWorkKey(mKeyIdx, wKeyType, Arrays.copyOf(keyData, keyDataLen), algorithm);
                Logger2.debug("writeWorkKey mKeyIdx = {}; result = {} ", mKeyIdx, result);

                return result;
            }

            KeyDatabaseSession session = new KeyDatabaseSession();

            //缓存的密钥信息
            KeyRecord record = session.findRecord(mKeyIdx);

            int ret = -1;
            int decMKeyRealIdx = -1;
            byte[] outdata = null;

            // An unknown master key is taken from the device when it is present there, and
            // recorded with real index = mKeyIdx.
            if(record == null){
                if(!innerKeyEnabled)
                {
                    session.close();
                    return -7001;
                }

                Ddi.ddi_innerkey_open();
                ret = Ddi.checkInnerKey(0, mKeyIdx);
                Ddi.ddi_innerkey_close();
                if(ret != 0){
                    session.close();
                    return -7001;
                }
                else
                {
                    //将真实索引插入数据库
                    Logger2.debug("底层存在索引为{}的主密钥，插入数据库",mKeyIdx);
                    decMKeyRealIdx = mKeyIdx;
                }


                // The new record has no working slots yet. The branch below fills the one for
                // wKeyType.
                record = new KeyRecord(mKeyIdx, decMKeyRealIdx, 0);
                session.saveRecord(record);
            }

            Logger2.debug("writeWKey mKeyIdx {} realmKeyIdx {}", mKeyIdx, record.getRealIndex());

            // New interface: the device decrypts the working key under the master key and stores
            // it in the slot computed below.
            if(innerKeyEnabled)
            {
                //使用新接口加载工作密钥
                Ddi.ddi_innerkey_open();

                // 每个主密钥占四个工作密钥位置：tak、tpk、tdk、tek
                int realIdx = mKeyIdx * 4;
                // Slot layout: mKeyIdx*4 plus 0 for MAC, 1 for PIN, 2 for TD and 3 for any other
                // usage. For example, mKeyIdx 3 with PINKEY gives slot 13.
                if (wKeyType == KeyUsage.MACKEY) {
                    //MAC密钥
                    record.setMacKeyIndex(realIdx);
                    Logger2.debug("wKey is tak,idx {}", realIdx);
                } else if (wKeyType == KeyUsage.PINKEY) {
                    //PIN密钥
                    record.setPinKeyIndex(++realIdx);
                    Logger2.debug("wKey is tpk,idx {}", realIdx);
                } else if(wKeyType == KeyUsage.TDKEY){
                    //数据加密密钥
                    record.setTdKeyIndex(realIdx += 2);
                    Logger2.debug("wKey is tdk,idx {}", realIdx);
                }else{
                    //保护加密密钥
                    record.setEncryptionKeyIndex(realIdx += 3);
                    Logger2.debug("wKey is tek,idx {}", realIdx);
                }

                byte[] checkValue = new byte[16];
                // The master key is named by the record's real index. checkValue receives 16 bytes
                // from the device, which only go to the log.
                ret = Ddi.ddi_innerkey_update_wk(algorithmCode(algorithm,keyDataLen), record.getRealIndex(), realIdx, pinBlockModeCode(cipherMode), iv, keyData, keyDataLen,checkValue, 16);
                iv = null;
                Logger2.debug("checkValue:{}",HexConverter.toHexString(checkValue));
                Ddi.ddi_innerkey_close();

                // The record, now holding the new slot, is saved only on success. On failure the
                // slot setting stays in memory only.
                if(ret == 0){
                    //底层写入成功，更新数据库
                    session.saveRecord(record);
                }
                session.close();

            }
            else
            {

                //不支持新接口，调用老接口
                if(algorithm == EncryptAlgorithm.SM4){
                    return -1;
                }

                // The old interface decrypts in software first, into outdata.
                outdata = new byte[keyDataLen];

                Ddi.ddi_innerkey_open();
                // The master record's flag picks the table, as in the other old-interface calls.
                ret = Ddi.ddi_innerkey_decrypt(record.getFlag() == 1 ? 1 : 0, record.getRealIndex(), keyDataLen, keyData,outdata);

                if(ret == 0){
                    // As for master keys, 8-byte keys are type 0 and longer keys type 1.
                    int keyType= 0;
                    if(keyDataLen == 8){
                        keyType=0;
                    }
                    else{
                        keyType=1;
                    }

                    //下载工作密钥到底层
                    int wKeyRealIdx = KeyIndexHelper.getRealIndex(1, keyType, mKeyIdx * 4);
                    // The same slot offsets (+0, +1, +2, +3), applied to the base from
                    // KeyIndexHelper for working key type 1.
                    if (wKeyType == KeyUsage.MACKEY) {
                        //MAC密钥
                        record.setMacKeyIndex(wKeyRealIdx);
                        Logger2.debug("wKey is tak,idx {}", wKeyRealIdx);
                    } else if (wKeyType == KeyUsage.PINKEY) {
                        //PIN加密密钥
                        record.setPinKeyIndex(++wKeyRealIdx);
                        Logger2.debug("wKey is tpk,idx {}", wKeyRealIdx);
                    } else if(wKeyType == KeyUsage.TDKEY){
                        //数据加密密钥
                        record.setTdKeyIndex(wKeyRealIdx += 2);
                        Logger2.debug("wKey is tdk,idx {}", wKeyRealIdx);
                    }else{
                        //保护加密密钥
                        record.setEncryptionKeyIndex(wKeyRealIdx += 3);
                        Logger2.debug("wKey is tek,idx {}", wKeyRealIdx);
                    }

                    Logger2.debug("loadWKey realwKeyIdx {}", wKeyRealIdx);

                    // Flag 1 records inject the decrypted bytes. Other records use saveKey with
                    // only the slot.
                    ret = record.getFlag() == 1 ? Ddi.ddi_innerkey_inject(1, wKeyRealIdx, outdata):Ddi.saveKey(1, wKeyRealIdx);


                    if(ret == 0){
                        //底层写入成功，更新数据库
                        session.saveRecord(record);
                    }
                }

                Ddi.ddi_innerkey_close();
                session.close();
            }

            // The result is 0 or -1. Earlier returns give -2, -7008, -7002, -7001 or the external
            // handler's code.
            return ret == 0 ? 0 : -1;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    /**
     * 密钥写入接口函数实现
     *
     * @param kekIndex       KEK索引
     * @param keyData        写入密钥的密文数据
     * @param keyDataLen     写入密钥的密文数据长度
     * @param mKeyIndex      主密钥索引
     * @param keyTypeEnum    密钥类型标识
     * @param algorithmEnum  写入密钥时算法标识
     * @return 0成功，其余为错误码
     */
    @Override
    public int writeWorkKey(int kekIndex, byte[] keyData, int keyDataLen, int mKeyIndex, KeyUsage keyTypeEnum, WorkKeyAlgorithmEnum algorithmEnum) {
        // Checks happen before the try, so these return codes are never masked by the catch.
        if (keyData == null || keyData.length <= 0 || mKeyIndex < 0 || kekIndex < 0) {
            return -2;
        }

        if(keyDataLen < 8) {
            return -7008;
        }

        if((keyDataLen % 8) > 0) {
            return -7008;
        }

        if(keyDataLen > keyData.length) {
            return -7008;
        }

        if (mKeyIndex >= KeyIndexHelper.MAX_PIN_LENGTH) {
            return -7002;
        }

        // The KEK and the master key must be different indexes, or the result is -7002.
        if (kekIndex == mKeyIndex) {
            return -7002;
        }

        try {
            Logger2.debug("writeWKeyByKek, kekIdx:{} keyData:{} keyDataLen:{} tmkIndex:{} keyType:{} algorithmEnum:{}"
                    , kekIndex, HexConverter.toHexString(keyData), keyDataLen, mKeyIndex, keyTypeEnum, algorithmEnum);

            // If needed, the master record is created from the device check, just like in the
            // other writeWorkKey.
            KeyDatabaseSession dbSession = new KeyDatabaseSession();
            KeyRecord keyRecord = dbSession.findRecord(mKeyIndex);
            if(keyRecord == null) {
                if(!innerKeyEnabled) {
                    dbSession.close();
                    return -7001;
                }
                Ddi.ddi_innerkey_open();
                int re = Ddi.checkInnerKey(0, mKeyIndex);
                Ddi.ddi_innerkey_close();
                if(re != 0) {
                    dbSession.close();
                    return -7001;
                }
                Logger2.debug("底层存在索引为{}的主密钥，插入数据库", mKeyIndex);
                keyRecord = new KeyRecord(mKeyIndex, mKeyIndex, 0);
                dbSession.saveRecord(keyRecord);
            }

            Logger2.debug("writeWKey mKeyIdx {} realmKeyIdx {}", mKeyIndex, keyRecord.getRealIndex());
            int res;
            // Only the new interface supports loading a working key under a KEK.
            if(!innerKeyEnabled) {
                Logger2.error("不支持新接口");
                return -1;
            }
            // Slot numbers follow the same four-per-master layout as the other writeWorkKey. For
            // example, mKeyIndex 2 with TDKEY gives slot 10.
            int idx = mKeyIndex * 4;
            if (keyTypeEnum == KeyUsage.MACKEY) {
                keyRecord.setMacKeyIndex(idx);
                Logger2.debug("wKey is tak,idx {}", idx);
            } else if (keyTypeEnum == KeyUsage.PINKEY) {
                idx++;
                keyRecord.setPinKeyIndex(idx);
                Logger2.debug("wKey is tpk,idx {}", idx);
            } else if (keyTypeEnum == KeyUsage.TDKEY) {
                idx = idx + 2;
                keyRecord.setTdKeyIndex(idx);
                Logger2.debug("wKey is tdk,idx {}", idx);
            } else {
                idx = idx + 3;
                keyRecord.setEncryptionKeyIndex(idx);
                Logger2.debug("wKey is tek,idx {}", idx);
            }

            // KekKeyLoader decrypts with KEK kekIndex and writes slot idx. The master key's own
            // slot is not used in this call.
            res = KekKeyLoader.loadWorkKey(kekIndex, keyData, keyDataLen, idx, algorithmEnum);

            if (res == 0) {
                dbSession.saveRecord(keyRecord);
                //返回成功
                dbSession.close();
               return 0;
            } else {
                //返回失败
                dbSession.close();
                return -1;
            }
        } catch (Exception |NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 获取KCV
     */
    @Override
    public byte[] getKeyCheckValue(int mKeyIndex, KeyUsage keyTypeEnum) {
        // Returns the first 4 bytes of encrypting 16 zero bytes with the chosen working key, or
        // null on any failure.
        if (mKeyIndex < 0 || keyTypeEnum == null) {
            return null;
        }

        try {
            //校验KEY索引
            if (mKeyIndex >= KeyIndexHelper.MAX_PIN_LENGTH) {
                return null;
            }

            // With DES these 16 bytes are two identical zero blocks in ECB, so the first 4 bytes
            // come from the first block.
            byte[] buf = new byte[16];

            //加密16字节全零数据，取前4字节作为KCV
            byte[] checkValue = cryptByAlgMode(mKeyIndex, keyTypeEnum, buf, buf.length, CipherMode.ENCRYPT);
            if (checkValue == null) {
                return null;
            }

            // The KCV length is fixed at 4 bytes.
            byte[] kcv = Arrays.copyOfRange(checkValue, 0, 4);

            return kcv;
        } catch (Exception |NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 使用密钥信息获取密钥并且加解密数据
     *
     * @param keyIndex   密钥索引
     * @param keyTypeEnum  密钥类型枚举
     * @param indata     待加解密数据
     * @param nDatalen   待加解密数据长度
     * @param cipherModeEnum  加解密方式
     */
    @Override
    public byte[] cryptByAlgMode(int keyIndex, KeyUsage keyTypeEnum, byte[] indata, int nDatalen, CipherMode cipherModeEnum) {
        // cryptByAlgMode sends the work to the helper for the current algorithm. Neither iv nor
        // cipherMode is checked here; the helpers read them.
        Logger2.debug("algMode {}", algorithm);
        // DES, SM4 and AES each have a helper.
        switch (algorithm) {
            case DES:
                return cryptInnerKey(keyIndex, keyTypeEnum, indata, nDatalen, cipherModeEnum);
            case SM4:
                return cryptSm4InnerKey(keyIndex, keyTypeEnum, indata, nDatalen, cipherModeEnum);
            case AES:
                return aesProcess(keyIndex, keyTypeEnum, indata, nDatalen, cipherModeEnum);

        }
        // DUKPT, or any algorithm without a helper, returns null.
        return null;
    }

    /**
     * Crypts data with the device's auk data process on key index 0 to 9. Data is padded to 8
     * bytes. CBC uses one call with iv, and ECB uses 512-byte chunks. Only DES (0) and SM4 (3) are
     * supported.
     */
    @Override
    public byte[] cryptData(int keyIdx, byte[] data, int dataSize, KeyRange keyRangeEnum, CipherMode cipherModeEnum) {
        // Indexes above 9 are refused here.
        if (keyIdx > 9 || data == null || data.length < dataSize || dataSize <= 0 ||
                keyRangeEnum == null || cipherModeEnum == null)
            return null;
        // Example: dataSize 1100 gives len 1104, which ECB splits into chunks of 512, 512 and 80.
        int len = ((dataSize + 7) / 8) * 8;
        byte[] buf = new byte[len];
        System.arraycopy(data, 0, buf, 0, dataSize);
        // The native direction flag is 1 for encrypt and 0 for decrypt.
        int mode = cipherModeEnum == CipherMode.ENCRYPT ? 1 : 0;  //0:解密,1:加密
        int algMode;
        switch (algorithm) {
            case DES:
                algMode = 0;
                break;
            case SM4:
                algMode = 3;    //3:SM4通用数据处理
                break;
            default:
                return null;
        }

        // Key range flags: KEY_ALL is 0, KEY_FIRST is 1, and any other range is 2.
        int pinFlag;
        switch (keyRangeEnum) {
            case KEY_ALL:
                pinFlag = 0;
                break;
            case KEY_FIRST:
                pinFlag = 1;
                break;
            default:
                pinFlag = 2;
                break;
        }

        int ret;
        byte[] out = new byte[len];
        Ddi.ddi_innerkey_open();
        // CBC sends the whole buffer in one call with iv, and iv is spent afterwards.
        if (cipherMode == PinBlockMode.CBC) {
            ret = Ddi.ddi_auk_data_process((byte) mode, (byte) algMode, (byte) keyIdx,
                    pinFlag, pinBlockModeCode(cipherMode), iv, buf, len, out);
            iv = null;
        } else {
            ret = -1;
            //分块处理
            for (int i = 0; i < (len + 511) / 512; i++) {
                // The last chunk is cut to what remains, as in the other chunk loops.
                int offset = i * 512;
                int size = offset + 512 > len ? len - offset : 512;
                byte[] temp = Arrays.copyOfRange(buf, offset, offset + size);
                byte[] tempOut = new byte[size];
                ret = Ddi.ddi_auk_data_process((byte) mode, (byte) algMode, (byte) keyIdx,
                        pinFlag, (byte) 0, null, temp, size, tempOut);
                // The first failing chunk stops the loop, and the result is null.
                if (ret != 0)
                    break;
                System.arraycopy(tempOut, 0, out, offset, size);
            }
        }
        Ddi.ddi_innerkey_close();
        if (ret != 0) {
            return null;
        }
        return out;
    }

    /**
     * 使用工作密钥加解密
     *
     * @param keyIndex   密钥索引
     * @param keyTypeEnum  密钥类型
     * @param indata     待加解密数据
     * @param nDatalen   待加解密数据长度
     * @param keyRangeEnum  密钥范围标志
     * @param cipherModeEnum  加解密方式
     */
    @Override
    public byte[] cryptWithKey(int keyIndex, KeyUsage keyTypeEnum, byte[] indata, int nDatalen, KeyRange keyRangeEnum, CipherMode cipherModeEnum) {
        // Crypts with a working key over a whole or partial key range. External pads get the
        // request as it is. KEY_ALL goes to cryptInnerKey, which follows cipherMode and iv.
        // Partial ranges use aukEncrypt/aukDecrypt on 512-byte chunks with the record's slot.
        if (keySource == KeySource.EXTERNAL) {
            return externalHandler.desByWorkKey(keyIndex, keyTypeEnum, indata, nDatalen, keyRangeEnum, cipherModeEnum);
        }
        // KEY_ALL is sent on before the null checks below, so cryptInnerKey does its own checking.
        if (keyRangeEnum == KeyRange.KEY_ALL) {
            return cryptInnerKey(keyIndex, keyTypeEnum, indata, nDatalen, cipherModeEnum);
        }
        // These checks apply only to KEY_FIRST and KEY_LAST requests.
        if (indata == null || indata.length == 0 || keyIndex < 0 || keyRangeEnum == null || cipherModeEnum == null) {
            return null;
        }
        if (nDatalen > indata.length) {
            return null;
        }
        //补齐为8的倍数
        int len = ((nDatalen + 7) / 8) * 8;
        byte[] buf = new byte[len];
        System.arraycopy(indata, 0, buf, 0, nDatalen);
        KeyRecord record;
        // The logical index becomes a record, and the usage picks its slot, with ENCRYPTIONKEY as
        // the default.
        KeyDatabaseSession dbSession = new KeyDatabaseSession();
        record = dbSession.findRecord(keyIndex);
        dbSession.close();
        if (record == null) {
            return null;
        }

        int ret;
        byte[] out = new byte[len];
        int realIdx;
        //默认使用加密密钥
        if (keyTypeEnum == KeyUsage.MACKEY) {
            realIdx = record.getMacKeyIndex();
        } else if (keyTypeEnum == KeyUsage.TDKEY) {
            realIdx = record.getTdKeyIndex();
        } else if (keyTypeEnum == KeyUsage.PINKEY) {
            realIdx = record.getPinKeyIndex();
        } else {
            realIdx = record.getEncryptionKeyIndex();
        }
        Logger2.debug("realIdx {}", realIdx);
        ret = -1;
        // The device stays open for all the chunks and is closed once after the loop.
        Ddi.ddi_innerkey_open();

        //分块处理
        for (int i = 0; i < (len + 511) / 512; i++) {
            int offset = i * 512;
            int size = offset + 512 > len ? len - offset : 512;
            byte[] temp = Arrays.copyOfRange(buf, offset, offset + size);
            AukDataParam param = new AukDataParam();
            param.setData(temp);
            param.setDataLength(size);
            // The range flag is 0 for KEY_FIRST and 1 for anything else (KEY_LAST). This coding is
            // different from cryptData.
            param.setKeyRange(keyRangeEnum == KeyRange.KEY_FIRST ? 0 : 1);
            // The key type is always 1, so the working key table is used.
            param.setKeyType(1);
            param.setKeyIndex(realIdx);
            if (cipherModeEnum == CipherMode.ENCRYPT) {
                ret = Ddi.aukEncrypt(param);
            } else {
                ret = Ddi.aukDecrypt(param);
            }
            if (ret != 0)
                break;
            // The result for each chunk is copied from the param object into the same offset of
            // out.
            System.arraycopy(param.getResult(), 0, out, offset, size);
        }
        Ddi.ddi_innerkey_close();

        if (ret != 0) {
            return null;
        }

        return out;
    }

    /**
     * Chooses the MAC path by algorithm. DES and SM4 use getMacByMode with KEY_ALL, DUKPT uses the
     * request direction, and AES returns null.
     */
    @Override
    public byte[] getMac(int keyIdx, MacModeEnum modeEnum, byte[] data) {
        switch (algorithm) {
            case DES:
                return getMacByMode(keyIdx, modeEnum, KeyRange.KEY_ALL, data);
            case SM4:
                return getMacByMode(keyIdx, modeEnum, KeyRange.KEY_ALL, data);
            case DUKPT:
                return getDukptMac(keyIdx, modeEnum, MessageDirection.REQUEST, data);
            default:
                return null;
        }
    }

    /**
     * Returns the MAC for a mode and algorithm pair. MAC9606 uses XOR-then-encrypt. X919 exists
     * only for DES. ECB and CBC have 8-byte DES and 16-byte SM4 versions, the SM4 ones needing the
     * new interface. The DUKPT cases go to getDukptMac.
     */
    @Override
    public byte[] getMacByMode(int mKeyIndex, MacModeEnum macModeEnum, KeyRange keyTypeEnum, byte[] data) {
        if (data == null || data.length == 0 || mKeyIndex < 0 || keyTypeEnum == null || macModeEnum == null)
            return null;
        try {
            Logger2.debug("getMac mKeyIdx {} dataLength {}", mKeyIndex, data.length);
            // No inner switch has an AES case, so AES always returns null.
            switch (macModeEnum) {
                case MAC9606:
                    switch (algorithm) {
                        case DES:
                            return calcEcbMac(mKeyIndex, data, keyTypeEnum);
                        case SM4:
                            return calcMac16(mKeyIndex, data);
                        default:
                            return null;
                    }

                // X9.19 is refused for SM4. A DUKPT algorithm goes to the device DUKPT MAC.
                case X919:
                    switch (algorithm) {
                        case DES:
                            return calcX919Mac(mKeyIndex, data);
                        case SM4:
                            Logger2.debug("SM4 not support x919");
                            return null;
                        case DUKPT:
                            return getDukptMac(mKeyIndex, macModeEnum, MessageDirection.REQUEST, data);
                        default:
                            return null;
                    }
                // The DES ECB MAC folds the hex text (calculateEcbMac8), while MAC9606 uses the
                // plain XOR.
                case ECB:
                    switch (algorithm) {
                        case DES:
                            return calculateEcbMac8(mKeyIndex, data, keyTypeEnum);
                        case SM4:
                            if (!innerKeyEnabled)
                                return null;
                            return calculateEcbMac16(mKeyIndex, data);
                        case DUKPT:
                            return getDukptMac(mKeyIndex, macModeEnum, MessageDirection.REQUEST, data);
                        default:
                            return null;
                    }

                // An external key source is checked inside calculateCbcMac8, not here.
                case CBC:
                    switch (algorithm) {
                        case DES:
                            return calculateCbcMac8(mKeyIndex, data, keyTypeEnum);
                        case SM4:
                            if (!innerKeyEnabled)
                                return null;
                            return calculateCbcMac16(mKeyIndex, data);
                        case DUKPT:
                            return getDukptMac(mKeyIndex, macModeEnum, MessageDirection.REQUEST, data);
                        default:
                            return null;
                    }
                default:
                    return null;
            }
        } catch (Exception |NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * DUKPT MAC for key index 0 to 19. AES DUKPT goes to DukptCrypto with the original index. DES
     * DUKPT uses the native call with a group, an index within the group, a mode and a direction.
     */
    @Override
    public byte[] getDukptMac(int dukptKeyIdx, MacModeEnum macModeEnum, MessageDirection messageDirectionEnum, byte[] data) {
        if (!innerKeyEnabled)
            return null;
        if (dukptKeyIdx > 19 || data == null || dukptKeyIdx < 0
                || macModeEnum == null || messageDirectionEnum == null) {
            return null;
        }

        // Indexes 10 to 19 are group 1. For example, 13 becomes type 1, index 3, and 7 stays type
        // 0, index 7.
        int type = 0;
        int index = dukptKeyIdx;
        if (dukptKeyIdx >= 10) {
            type = 1;
            index -= 10;
        }

        // The AES branch needs a key type from setAesKeyType, and null gives null.
        if (dukptAlgorithm == KeyAlgorithm.AES) {    //aes环境
            DukptAesKeyType keyType = dukptKeyType;
            if (keyType != null) {
                return DukptCrypto.calculateMac(dukptKeyIdx, messageDirectionEnum, data, macModeEnum, keyType);
            } else {
                Logger2.debug("dukptAESGenerateKeyTypeEnum is null");
                return null;
            }
        }

        //MAC类型:4:CBC计算 5:X9.19计算 其余为3
        int mode = 3;
        // Native modes: CBC is 4 and X919 is 5. Any other mode keeps 3, as the existing comment
        // lists.
        switch (macModeEnum) {
            case CBC:
                mode = 4;
                break;
            case X919:
                mode = 5;
                break;
        }
        // Direction flag: RESPONSE is 1, REQUEST and anything else 0.
        int io = messageDirectionEnum == MessageDirection.RESPONSE ? 1 : 0;
        byte[] mac = new byte[8];
        Ddi.ddi_dukpt_open();
        Logger2.debug("alg {},mode {}", mode, io);
        // The MAC buffer is fixed at 8 bytes, and any non-zero device status gives null.
        int ret = Ddi.ddi_dukpt_get_mac((byte) type, index, mode, io, data, data.length, mac);
        Ddi.ddi_dukpt_close();
        if (ret != 0) {
            return null;
        }
        return mac;
    }

    /**
     * Encrypts under a master key. External pads get the current algorithm and an encrypt request.
     * Internally DES and SM4 have helpers, and everything else returns null.
     */
    @Override
    public byte[] encryptData(int mKeyIndex, byte[] data, int dataLength) {
        if (keySource == KeySource.EXTERNAL) {
            return externalHandler.cryptWithMasterKey(mKeyIndex, data, dataLength, algorithm, CipherMode.ENCRYPT);
        }
        switch (algorithm) {
            case DES:
                return encryptByMasterKey(mKeyIndex, data, dataLength);
            case SM4:
                return encryptByMasterKeySm4(mKeyIndex, data, dataLength);
            default:
                return null;
        }
    }

    /**
     * 删除主密钥
     *
     * @param mKeyIndex 主密钥索引
     */
    @Override
    public boolean deleteMasterKey(int mKeyIndex) {
        // Negative indexes are refused before any database or device access.
        if (mKeyIndex < 0)
            return false;
        try {
            // The database row is always deleted first, even when the device delete below fails.
            KeyDatabaseSession dbSession = new KeyDatabaseSession();
            int res = dbSession.delete(mKeyIndex);
            dbSession.close();
            boolean ret;
            // With the new interface, the answer is the device delete result, and the row count is
            // not used.
            if (innerKeyEnabled) {
                Ddi.ddi_innerkey_open();
                ret = Ddi.ddi_innerkey_delete_key(0, mKeyIndex) == 0;
                Ddi.ddi_innerkey_close();
                return ret;
            }
            // The old interface reports whether a database row was removed.
            return res > 0;
        } catch (Exception |NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Deletes one working key slot of a master key, with the new interface only. Any usage other
     * than the four known ones leaves ret false.
     */
    @Override
    public boolean deleteKey(int keyIdx, KeyUsage keyTypeEnum) {
        if (keyIdx < 0)
            return false;
        try {
            // The slot comes from the stored record, so a key never written through this class has
            // no slot to delete.
            KeyDatabaseSession dbSession = new KeyDatabaseSession();
            KeyRecord record = dbSession.findRecord(keyIdx);
            boolean ret = false;
            // The result is false without the new interface, before any device access.
            if (!innerKeyEnabled)
                return false;
            Ddi.ddi_innerkey_open();
            if (keyTypeEnum == KeyUsage.MACKEY) {
                ret = Ddi.ddi_innerkey_delete_key(1, record.getMacKeyIndex()) == 0;
            } else if (keyTypeEnum == KeyUsage.PINKEY) {
                ret = Ddi.ddi_innerkey_delete_key(1, record.getPinKeyIndex()) == 0;
            } else if (keyTypeEnum == KeyUsage.ENCRYPTIONKEY) {
                ret = Ddi.ddi_innerkey_delete_key(1, record.getEncryptionKeyIndex()) == 0;
            } else if (keyTypeEnum == KeyUsage.TDKEY) {
                ret = Ddi.ddi_innerkey_delete_key(1, record.getTdKeyIndex()) == 0;
            }
            dbSession.close();
            Ddi.ddi_innerkey_close();
            return ret;
        } catch (Exception |NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 判断相应密钥是否存在。
     *
     * @param mKeyIndex 主密钥索引
     */
    @Override
    public boolean hasKey(int mKeyIndex) {
        // Reports whether master key mKeyIndex exists. Internally the database is checked first,
        // then the device, and a key found on the device gets a record. An external pad is probed
        // by encrypting 16 zero bytes with DES.
        if (mKeyIndex < 0) {
            return false;
        }
        try {
            // The internal path reads the database and falls back to the device.
            if (keySource != KeySource.EXTERNAL) {
                KeyDatabaseSession dbSession = new KeyDatabaseSession();
                KeyRecord keyRecord = dbSession.findRecord(mKeyIndex);

                if (keyRecord != null) {
                    dbSession.close();
                    return true;
                }
                // The old interface has no device presence check, so the database alone decides.
                if (!innerKeyEnabled) {
                    dbSession.close();
                    return false;
                }
                Ddi.ddi_innerkey_open();
                int re = Ddi.checkInnerKey(0, mKeyIndex);
                Ddi.ddi_innerkey_close();
                if (re != 0) {
                    dbSession.close();
                    return false;
                }
                // A key found on the device is recorded, so later calls find it in the database.
                keyRecord = new KeyRecord(mKeyIndex, mKeyIndex, 0);
                dbSession.saveRecord(keyRecord);
                dbSession.close();
                return true;
            } else {
                // The external probe counts the key as present when the handler returns any
                // ciphertext.
                byte[] buf = new byte[16];
                byte[] out = externalHandler.cryptWithMasterKey(mKeyIndex, buf, buf.length, EncryptAlgorithm.DES, CipherMode.ENCRYPT);
                return out != null;
            }
        } catch (Exception |NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reports whether one working key slot is loaded. External pads are probed by a 16-byte
     * KEY_ALL encryption. Internally the record's slot is checked on the device (table 1), and a
     * missing record gives false.
     */
    @Override
    public boolean hasKeyOfType(int keyIdx, KeyUsage keyTypeEnum) {
        if (keyIdx < 0 || keyTypeEnum == null)
            return false;
        try {
            // The probe uses the external handler's DES working-key call whatever the algorithm.
            if (keySource == KeySource.EXTERNAL) {
                byte[] buf = new byte[16];
                byte[] out = externalHandler.desByWorkKey(keyIdx, keyTypeEnum, buf, buf.length, KeyRange.KEY_ALL, CipherMode.ENCRYPT);
                return out != null;
            }
            int ret = -1;
            KeyDatabaseSession dbSession = new KeyDatabaseSession();
            KeyRecord record = dbSession.findRecord(keyIdx);
            dbSession.close();
            // The record lookup does not fall back to the device here, so a working key needs a
            // database record.
            if (record == null) {
                return false;
            }
            Ddi.ddi_innerkey_open();
            // A usage outside the four cases leaves ret at -1, so the answer is false.
            switch (keyTypeEnum) {
                case PINKEY:
                    //校验pin密钥
                    ret = Ddi.checkInnerKey(1, record.getPinKeyIndex());
                    break;

                case MACKEY:
                    //校验mac密钥
                    ret = Ddi.checkInnerKey(1, record.getMacKeyIndex());
                    break;

                case TDKEY:
                    //校验td密钥
                    ret = Ddi.checkInnerKey(1, record.getTdKeyIndex());
                    break;

                case ENCRYPTIONKEY:
                    //校验ENCRYPTION密钥
                    ret = Ddi.checkInnerKey(1, record.getEncryptionKeyIndex());
                    break;
            }
            Ddi.ddi_innerkey_close();
            // Only a device result of 0 counts as present.
            if (ret == 0)
                return true;
        } catch (Exception |NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Deletes every key known to the database, then empties the database. With the new interface,
     * each record's master index, real index and four working slots are deleted on the device. The
     * old interface only clears the database. The device results are not checked.
     */
    @Override
    public boolean format() {
        try {
            KeyDatabaseSession dbSession = new KeyDatabaseSession();
            // Device slots are deleted only with the new interface. Either way the database is
            // cleared below.
            if (innerKeyEnabled) {
                List<KeyRecord> keyRecords = dbSession.queryAll();
                if (keyRecords != null) {
                    Ddi.ddi_innerkey_open();
                    for (KeyRecord i : keyRecords) {
                        Logger2.debug("del mkey idx {},{}", i.getMasterKeyIndex(), i.getRealIndex());
                        // Both the logical and the real master index are deleted, and they can
                        // differ for old-interface records.
                        Ddi.ddi_innerkey_delete_key(0, i.getMasterKeyIndex());
                        Ddi.ddi_innerkey_delete_key(0, i.getRealIndex());
                        Ddi.ddi_innerkey_delete_key(1, i.getMacKeyIndex());
                        Ddi.ddi_innerkey_delete_key(1, i.getTdKeyIndex());
                        Ddi.ddi_innerkey_delete_key(1, i.getEncryptionKeyIndex());
                        Ddi.ddi_innerkey_delete_key(1, i.getPinKeyIndex());
                    }
                    Ddi.ddi_innerkey_close();
                }
            }
            // Clearing the database comes last, after the device deletes have used its records.
            dbSession.clear();
            dbSession.close();
            return true;
        } catch (Exception |NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return false;
    }
    
    // ========== 公共方法 ==========
    @Override
    public int startPinInput(int pinMinLen, ExtInputListener listener, PinInputType pinInputType) {
        // Plain keypad entry without encryption. It polls ddi_key_read every 200 ms and reports
        // key echoes and the final buffer through the listener. Returns -2 for bad arguments, -1
        // when busy or blocked, -5 for an external pad, and 0 when polling starts.
        if (listener == null || pinMinLen < 0 || pinInputType == null) {
            return -2;
        }
        try {
            // The busy check uses the same state as inputPin2.
            if (isAvailable()) {
                return -1;
            }
            // FeatureSwitch.isBlocked() refuses entry with -1.
            if (FeatureSwitch.isBlocked()) {
                return -1;
            }
            if (keySource == KeySource.EXTERNAL) {
                return -5;
            }
            
            // openKeypad resets the buffer and clears pending keys before the first poll runs.
            openKeypad();
            // This task sets no callback, so stopPinInput and cancelInput are not needed to end
            // it; closeKeypad cancels it when a result is sent.
            timer = new Timer();

            // The task keeps the last key and the read status between runs in its own fields.
            TimerTask task = new TimerTask() {
                int[] pipNumber = new int[2];
                byte tempKey = 0;
                int ret = 0;

                @Override
                public void run() {
                    // Status codes: 0 means no key, 1 means a key in pipNumber[0], -2 gives -7009,
                    // -5 gives -7004, and anything else gives -7999.
                    ret = Ddi.ddi_key_read(pipNumber);
                    // 0 表示暂无按键
                    if (ret != 0) {
                        if (ret == 1) {
                            // KeyIndexHelper turns the raw key number into a key code byte: 13 is
                            // confirm, 24 is cancel and -2 is clear.
                            byte key = KeyIndexHelper.toKeyCode(pipNumber[0]);
                            tempKey = key;
                            if (key == 13) {// 确认键
                                // A confirm with fewer than pinMinLen bytes is ignored, and entry
                                // goes on. The result then carries the buffer's bytes.
                                if (pinBuffer.getBytes().length < pinMinLen) {
                                    return;
                                }
                                listener.onInputResult(0, pinBuffer.getBytes());
                                closeKeypad();
                            } else if (key == 24) {// 取消键
                                listener.onInputResult(-7004, null);
                                closeKeypad();
                            } else {
                                // Clear empties the whole buffer. Every other key, edit keys
                                // included, is appended as it is.
                                if (key == -2) {// 清除键
                                    pinBuffer.clear();
                                } else {
                                    pinBuffer.append(tempKey);
                                }
                                // 密码模式下数字键回显为 '*'
                                if ((pinInputType == PinInputType.PASSWORD) && (tempKey >= '0' && tempKey <= '9')) {
                                    tempKey = '*';
                                }
                                listener.onSendKey(tempKey);
                            }
                        } else if (ret == -2) {
                            // On every failure code, the result comes before closeKeypad stops the
                            // timer.
                            listener.onInputResult(-7009, null);
                            closeKeypad();
                        } else if (ret == -5) {
                            listener.onInputResult(-7004, null);
                            closeKeypad();
                        } else {
                            listener.onInputResult(-7999, null);
                            closeKeypad();
                        }
                    }
                }
            };
            // Polling starts at once and repeats every 200 ms on the Timer thread.
            timer.schedule(task, 0, 200);
            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Enters the device pin mode with a custom on-screen key layout. It returns a 10-byte key
     * random from the device and sets initialized. After that, PIN entry polls Ddi key presses
     * instead of showing a PinControl pad.
     */
    @Override
    public byte[] setLayout(PinpadLayout nPinPadLayoutData ) {
        try {
            if(keySource == KeySource.EXTERNAL){
                return null;
            }
            if (nPinPadLayoutData == null) {
                return null;
            }
            // 15 zones of 4 ints each (left, top, right, bottom). Zones 1 to 13 are written in the
            // order 1, 2, 3, 11, 4, 5, 6, 13, 7, 8, 9, unused, 10, unused, 12.
            int[] layout = new int[60];

            Logger2.info("setPinpadLayout===A");

            // A zone getter that returns null throws a NullPointerException, which the
            // UnsatisfiedLinkError catch does not catch.
            layout[0] = nPinPadLayoutData.getZone1().left;
            layout[1] = nPinPadLayoutData.getZone1().top;
            layout[2] = nPinPadLayoutData.getZone1().right;
            layout[3] = nPinPadLayoutData.getZone1().bottom;

            layout[4] = nPinPadLayoutData.getZone2().left;
            layout[5] = nPinPadLayoutData.getZone2().top;
            layout[6] = nPinPadLayoutData.getZone2().right;
            layout[7] = nPinPadLayoutData.getZone2().bottom;

            layout[8] = nPinPadLayoutData.getZone3().left;
            layout[9] = nPinPadLayoutData.getZone3().top;
            layout[10] = nPinPadLayoutData.getZone3().right;
            layout[11] = nPinPadLayoutData.getZone3().bottom;

            layout[12] = nPinPadLayoutData.getZone11().left;
            layout[13] = nPinPadLayoutData.getZone11().top;
            layout[14] = nPinPadLayoutData.getZone11().right;
            layout[15] = nPinPadLayoutData.getZone11().bottom;

            layout[16] = nPinPadLayoutData.getZone4().left;
            layout[17] = nPinPadLayoutData.getZone4().top;
            layout[18] = nPinPadLayoutData.getZone4().right;
            layout[19] = nPinPadLayoutData.getZone4().bottom;

            layout[20] = nPinPadLayoutData.getZone5().left;
            layout[21] = nPinPadLayoutData.getZone5().top;
            layout[22] = nPinPadLayoutData.getZone5().right;
            layout[23] = nPinPadLayoutData.getZone5().bottom;

            layout[24] = nPinPadLayoutData.getZone6().left;
            layout[25] = nPinPadLayoutData.getZone6().top;
            layout[26] = nPinPadLayoutData.getZone6().right;
            layout[27] = nPinPadLayoutData.getZone6().bottom;

            layout[28] = nPinPadLayoutData.getZone13().left;
            layout[29] = nPinPadLayoutData.getZone13().top;
            layout[30] = nPinPadLayoutData.getZone13().right;
            layout[31] = nPinPadLayoutData.getZone13().bottom;

            layout[32] = nPinPadLayoutData.getZone7().left;
            layout[33] = nPinPadLayoutData.getZone7().top;
            layout[34] = nPinPadLayoutData.getZone7().right;
            layout[35] = nPinPadLayoutData.getZone7().bottom;

            layout[36] = nPinPadLayoutData.getZone8().left;
            layout[37] = nPinPadLayoutData.getZone8().top;
            layout[38] = nPinPadLayoutData.getZone8().right;
            layout[39] = nPinPadLayoutData.getZone8().bottom;

            layout[40] = nPinPadLayoutData.getZone9().left;
            layout[41] = nPinPadLayoutData.getZone9().top;
            layout[42] = nPinPadLayoutData.getZone9().right;
            layout[43] = nPinPadLayoutData.getZone9().bottom;

            // The twelfth zone position (ints 44 to 47) is filled with -1.
            layout[44] = -1;
            layout[45] = -1;
            layout[46] = -1;
            layout[47] = -1;

            layout[48] = nPinPadLayoutData.getZone10().left;
            layout[49] = nPinPadLayoutData.getZone10().top;
            layout[50] = nPinPadLayoutData.getZone10().right;
            layout[51] = nPinPadLayoutData.getZone10().bottom;

            // The fourteenth zone position (ints 52 to 55) is also filled with -1.
            layout[52] = -1;
            layout[53] = -1;
            layout[54] = -1;
            layout[55] = -1;

            layout[56] = nPinPadLayoutData.getZone12().left;
            layout[57] = nPinPadLayoutData.getZone12().top;
            layout[58] = nPinPadLayoutData.getZone12().right;
            layout[59] = nPinPadLayoutData.getZone12().bottom;

            Logger2.info("setPinpadLayout===B");
            // Mode 2 with the layout array. On failure the method returns null without setting
            // initialized.
            int ret = Ddi.ddi_enter_pinMode(2, layout);
            if (ret != 0) {
                return null;
            }

            Logger2.info("setPinpadLayout===C");

            try {
                /*
                 * 设置密码键盘随机键值
                 */
                if (null != randomMode) {
                    switch (randomMode) {
                        case RANDOM:// 逐键随机
                            Ddi.ddi_pin_set_random_mode(1);
                            break;
                        default:
                            Ddi.ddi_pin_set_random_mode(0);
                            break;
                    }
                }
            } catch (NoSuchMethodError | UnsatisfiedLinkError error) {
                Logger2.info("ddi_pin_set_random_mode error: {}", error);
            }

            Logger2.info("setPinpadLayout===D");

            // 获取键盘随机数
            byte[] pinrandom = new byte[10];
            // The random is read after pin mode is entered and the random key order is set.
            ret = Ddi.ddi_pin_getPinRandom(pinrandom);
            if (ret != 0) {
                return null;
            }
            Logger2.info("setPinpadLayout===E");

            // Set only at the very end, so a failure at any step leaves the pad in PinControl
            // mode.
            initialized = true;
            return pinrandom;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * PIN entry that ends in an online PIN block built with a PAN taken from ASCII digits. After a
     * confirmed entry the key record is looked up, the PAN block is built, and the block is
     * computed for the current algorithm. The device input is then cancelled and a block or error
     * code goes to the listener.
     */
    @Override
    public int inputPinBlockByPan(int[] nOfflineMode, int nTimeout, byte[] in_pan_block, int nOnlineKeyIndex,
                                  PinFormat pinFormat, ExtInputListener listener) {
        try {
            // A PAN shorter than 13 characters is refused, since the 12-digit window below needs
            // 13.
            if (in_pan_block == null || in_pan_block.length < 13 || nOfflineMode == null || nOfflineMode.length == 0
                    || nTimeout < 0 || nOnlineKeyIndex < 0 || pinFormat == null || listener == null) {
                Logger2.error("panBlock error");
                stopPinInput();
                return -2;
            }

            // The return value is only inputPin2's start status. The PIN block arrives later
            // through listener.onInputResult.
            return inputPin2(nOfflineMode, nTimeout, new InputCallback() {

                @Override
                public void onError(int retCode) {
                    Logger2.info("onInputResult retCode:{}", retCode);
                    // Only a successful confirm builds a block. Every other code is passed on with
                    // 8 zero bytes after the input is cancelled.
                    if (retCode == 0) {
                        int ret = -1;
                        byte[] pinBlock = new byte[8];
                        byte[] inOut_aIndatastream = pinBlock;

                        KeyDatabaseSession session = new KeyDatabaseSession();
                        KeyRecord record = session.findRecord(nOnlineKeyIndex);
                        session.close();
                        // DUKPT does not need a TPK record, so a missing record is an error only
                        // for the other algorithms.
                        if (record == null && !EncryptAlgorithm.DUKPT.equals(algorithm)) {
                            Logger2.error("没有tpk密钥");
                            ret = -7001;
                        } else {
                            int nKeyIdx = 0;// tpk 密钥索引从0开始
                            if (record != null) {
                                nKeyIdx = record.getPinKeyIndex();
                                Logger2.info("tpkIdx {}", nKeyIdx);
                            }

                            // The 8-byte PAN block: bytes 0 and 1 stay zero and bytes 2 to 7 take
                            // the 6 BCD bytes.
                            byte[] panBlock = new byte[8];

                            if (in_pan_block != null) {
                                Logger2.info("panBlock {}", HexConverter.toHex(in_pan_block));
                                byte[] in_pan = null;
                                String pan = ByteUtil.bytesToAscii(in_pan_block);
                                // in_pan_block holds the PAN as ASCII digits. The 12 digits left of
                                // the check digit become 6 BCD bytes at panBlock[2..7], the ISO
                                // 9564 PAN field. The length check above (at least 13 bytes) keeps
                                // the substring in range.
                                in_pan = HexConverter.hexToBytes(pan.substring(pan.length() - 13, pan.length() - 1));
                                // Example: PAN 1234567890123456 gives substring(3, 15) =
                                // 456789012345, so panBlock becomes 00 00 45 67 89 01 23 45.
                                System.arraycopy(in_pan, 0, panBlock, 2, 6);// 将in_pan
                                // 复制到我们设定的位置
                                Logger2.info("pan {}", HexConverter.toHex(panBlock));
                            }

                            // The new interface supports DES, AES and DUKPT. SM4 falls into
                            // default, leaving ret at -1, so the result is -7999.
                            if (innerKeyEnabled) {
                                int[] pinCounter = new int[1];
                                Ddi.ddi_innerkey_open();
                                // 获取 PIN 密文
                                switch (algorithm) {
                                    // The DES block uses code 0 with an 8-byte PAN block and the
                                    // current mode and iv. iv is spent afterwards.
                                    case DES:
                                        ret = Ddi.ddi_innerkey_get_pinblock_encrypt((byte) 0, nKeyIdx,
                                                (byte) (cipherMode == PinBlockMode.CBC ? 1 : 0), iv, 8, panBlock,
                                                pinCounter, inOut_aIndatastream);
                                        iv = null;
                                        break;
                                    // AES needs 16-byte blocks: the 8-byte PAN block goes into the
                                    // second half of a zeroed 16-byte block, and the output buffer
                                    // grows to 16.
                                    case AES:
                                        byte[] panBlock1 = new byte[16];
                                        inOut_aIndatastream = new byte[16];
                                        System.arraycopy(panBlock, 0, panBlock1, 8, 8);

                                        ret = Ddi.ddi_innerkey_get_pinblock_encrypt((byte) 3, nKeyIdx,
                                                (byte) (cipherMode == PinBlockMode.CBC ? 1 : 0), iv, 16, panBlock1,
                                                pinCounter, inOut_aIndatastream);
                                        iv = null;
                                        break;
                                    // DUKPT indexes 10 and up are group 1. For example, key index
                                    // 12 becomes group 1, index 2.
                                    case DUKPT:
                                        int groupIndex = 0;
                                        int keyIndex = nOnlineKeyIndex;
                                        // 索引10及以上属于第二组
                                        if (keyIndex < 10) {
                                            groupIndex = 0;
                                        } else {
                                            groupIndex = 1;
                                            keyIndex -= 10;
                                        }

                                        // 这里需要额外传入算法类型和密钥类型
                                        if (dukptAlgorithm == KeyAlgorithm.AES) {
                                            // AES DUKPT needs a key type. Without one, ret is -1,
                                            // and the listener gets -7999.
                                            if (dukptKeyType != null) {
                                                ret = DukptCrypto.getPinBlock(groupIndex, keyIndex, pinFormat,
                                                        dukptKeyType, KeyAlgorithm.AES, panBlock,
                                                        inOut_aIndatastream);
                                            } else {
                                                Logger2.error("dukptAESGenerateKeyTypeEnum is null");
                                                ret = -1;
                                            }
                                        } else {
                                            // DES DUKPT takes the 6 BCD PAN bytes alone, without
                                            // the 2 leading zero bytes.
                                            byte[] panBlock2 = new byte[6];

                                            if (in_pan_block != null) {
                                                Logger2.info("panBlock {}", HexConverter.toHex(in_pan_block));
                                                byte[] in_pan = null;
                                                String pan = ByteUtil.bytesToAscii(in_pan_block);
                                                in_pan = HexConverter.hexToBytes(pan.substring(pan.length() - 13, pan.length() - 1));
                                                System.arraycopy(in_pan, 0, panBlock2, 0, 6);// 将in_pan复制到我们设定的位置
                                                Logger2.info("pan {}", HexConverter.toHex(panBlock2));
                                            }
                                            Ddi.ddi_dukpt_open();
                                            ret = Ddi.ddi_dukpt_get_pin((byte) groupIndex, keyIndex, 0,
                                                    panBlock2, inOut_aIndatastream);
                                            Ddi.ddi_dukpt_close();

                                        }
                                        break;
                                    // Any other algorithm leaves ret at -1.
                                    default:
                                        break;
                                }
                                Ddi.ddi_innerkey_close();
                            } else {
                                // （１）获取 PIN 密文
                                switch (algorithm) {
                                    // The old interface can only produce a DES block. AES and
                                    // DUKPT give -1, and SM4 matches no case, so ret also stays
                                    // -1.
                                    case DES:
                                        ret = Ddi.ddi_pin_getonlinepinblock(0, nKeyIdx, 8, panBlock,
                                                inOut_aIndatastream);
                                        break;
                                    case AES:
                                    case DUKPT:
                                        // 这两个模式不支持
                                        ret = -1;
                                        break;
                                }
                            }

                            Logger2.info("ddi_pin_getonlinepinblock return {}", ret);
                            Logger2.info("pinblock {}", HexConverter.toHex(inOut_aIndatastream));
                        }
                        // Device input is cancelled after the block is computed, whatever its
                        // status. The cancel result replaces retCode and only goes to the log.
                        retCode = Ddi.ddi_pin_input_cancel();
                        Logger2.info("ddi_pin_input_cancel result:{}", retCode);
                        // Only three outcomes reach the listener: 0 with the block, -7001 for a
                        // missing TPK, and -7999 for everything else.
                        if (ret == 0) {
                            listener.onInputResult(0, inOut_aIndatastream);
                        } else if (ret == -7001) {
                            listener.onInputResult(-7001, new byte[8]);
                        } else {
                            listener.onInputResult(-7999, new byte[8]);
                        }
                    } else {
                        // A non-zero entry result: the input is cancelled and the code goes on
                        // with 8 zero bytes.
                        Ddi.ddi_pin_input_cancel();
                        listener.onInputResult(retCode, new byte[8]);
                    }
                }

                @Override
                public void onSendKey(byte key) {
                    listener.onSendKey(key);
                }

            });
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Like inputPinBlockByPan, but the card number comes as a string. Non-DUKPT algorithms get
     * their block from calculatePinBlock, which takes the format and card number itself. The PAN
     * block built here is only used by DUKPT and by the old interface.
     */
    @Override
    public int inputOnlinePin(int[] offlineMode, int timeout, String cardNo, int pinKeyIndex, PinFormat pinFormat,
                              ExtInputListener listener) {
        try {
            if (offlineMode == null || offlineMode.length == 0 || timeout < 0 || pinKeyIndex < 0 || pinFormat == null
                    || listener == null) {
                Logger2.error("inputOnlinePin parameters error");
                stopPinInput();
                return -2;
            }

            // Formats 0, 3 and 4 include the card number, so an empty one is refused with -2
            // before entry starts.
            if ((pinFormat == PinFormat.ISO9564FMT0 || pinFormat == PinFormat.ISO9564FMT3
                    || pinFormat == PinFormat.ISO9564FMT4) && TextUtils.isEmpty(cardNo)) {
                Logger2.error("CardNumber need non-null");
                return -2;
            }
            // Formats 1 and 2 take no card number, so a null one is read as empty.
            final String cardNumber = cardNo == null ? "" : cardNo;

            // As with the other entry methods, the block arrives later through the listener.
            return inputPin2(offlineMode, timeout, new InputCallback() {
                @Override
                public void onError(int retCode) {
                    Logger2.info("onInputResult retCode:{}", retCode);
                    // Only a successful confirm goes on to the key lookup and block computation.
                    if (retCode == 0) {
                        int ret = -1;
                        byte[] pinBlock = new byte[8];
                        byte[] inOut_aIndatastream = pinBlock;

                        KeyDatabaseSession session = new KeyDatabaseSession();
                        KeyRecord record = session.findRecord(pinKeyIndex);
                        session.close();
                        if (record == null && !EncryptAlgorithm.DUKPT.equals(algorithm)) {
                            Logger2.error("没有tpk密钥");
                            ret = -7001;
                        } else {
                            int nKeyIdx = 0;// tpk 密钥索引从0开始
                            if (record != null) {
                                nKeyIdx = record.getPinKeyIndex();
                                Logger2.info("tpkIdx {}", nKeyIdx);
                            }
                            byte[] panBlock = new byte[8];
                            Logger2.info("panBlock {}", HexConverter.toHex(cardNumber.getBytes()));
                            byte[] in_pan = null;
                            String pan = ByteUtil.bytesToAscii(cardNumber.getBytes());
                            // Same 12-digit window over the card number; a shorter one leaves
                            // the PAN part of the block zero.
                            if (pan.length() >= 13) {
                                // This uses the same 12-digit window as inputPinBlockByPan, placed
                                // at bytes 2 to 7 of the PAN block.
                                in_pan = HexConverter.hexToBytes(pan.substring(pan.length() - 13, pan.length() - 1));
                                System.arraycopy(in_pan, 0, panBlock, 2, 6);// 将in_pan
                            }
                            // 复制到我们设定的位置
                            Logger2.info("pan {}", HexConverter.toHex(panBlock));

                            // With the new interface, DES, SM4 and AES use the device pinpad
                            // handle through calculatePinBlock.
                            if (innerKeyEnabled) {
                                Ddi.ddi_innerkey_open();
                                // 获取 PIN 密文
                                switch (algorithm) {
                                    // SM4 and AES fall through into the DES case after switching
                                    // to a 16-byte output buffer.
                                    case SM4:
                                    case AES:
                                        inOut_aIndatastream = new byte[16];
                                    case DES:
                                        // Format 4 also needs a 16-byte output, even with DES.
                                        if (pinFormat == PinFormat.ISO9564FMT4) {
                                            inOut_aIndatastream = new byte[16];
                                        }
                                        // calculatePinBlock opens and closes its own pinpad
                                        // handle, inside the innerkey session opened above.
                                        ret = calculatePinBlock(algorithm, pinFormat, nKeyIdx, cardNumber,
                                                inOut_aIndatastream);
                                        iv = null;
                                        break;
                                    // DUKPT uses the group split (10 and up is group 1) and builds
                                    // its block through DukptCrypto.
                                    case DUKPT:
                                        int groupIndex = 0;
                                        int keyIndex = pinKeyIndex;
                                        // 索引10及以上属于第二组
                                        if (keyIndex < 10) {
                                            groupIndex = 0;
                                        } else {
                                            groupIndex = 1;
                                            keyIndex -= 10;
                                        }

                                        // 这里需要额外传入算法类型和密钥类型
                                        if (dukptAlgorithm == KeyAlgorithm.AES) {
                                            if (dukptKeyType != null) {
                                                ret = DukptCrypto.getPinBlock(groupIndex, keyIndex, pinFormat,
                                                        dukptKeyType, KeyAlgorithm.AES, panBlock,
                                                        inOut_aIndatastream);
                                            } else {
                                                Logger2.error("dukptAESGenerateKeyTypeEnum is null");
                                                ret = -1;
                                            }
                                        } else {
                                            // A missing key type is set to 2TDEA here and stays in
                                            // the field for later calls.
                                            if (dukptKeyType == null) {
                                                dukptKeyType = DukptAesKeyType.DUKPT_AES_MODE_KEY_TYPE_2TDEA;
                                            }
                                            ret = DukptCrypto.getPinBlock(groupIndex, keyIndex, pinFormat,
                                                    dukptKeyType, KeyAlgorithm.DES, panBlock, inOut_aIndatastream);
                                        }
                                        break;
                                }
                                Ddi.ddi_innerkey_close();
                            } else {
                                // （１）获取 PIN 密文
                                switch (algorithm) {
                                    // The old interface has only the DES online block call.
                                    case DES:
                                        ret = Ddi.ddi_pin_getonlinepinblock(0, nKeyIdx, 8, panBlock,
                                                inOut_aIndatastream);
                                        break;
                                    case AES:
                                    case DUKPT:
                                        // 这两个模式不支持
                                        ret = -1;
                                        break;
                                }
                            }

                            Logger2.info("ddi_pin_getonlinepinblock return {}", ret);
                            Logger2.info("pinblock {}", HexConverter.toHex(inOut_aIndatastream));
                        }

                        // The input is cancelled after the block is computed. The listener then
                        // gets 0 with the block, -7001, or -7999.
                        retCode = Ddi.ddi_pin_input_cancel();
                        Logger2.info("ddi_pin_input_cancel result:{}", retCode);
                        if (ret == 0) {
                            listener.onInputResult(0, inOut_aIndatastream);
                        } else if (ret == -7001) {
                            listener.onInputResult(-7001, new byte[8]);
                        } else {
                            listener.onInputResult(-7999, new byte[8]);
                        }
                    } else {
                        // A failed or cancelled entry goes to the listener with 8 zero bytes.
                        Ddi.ddi_pin_input_cancel();
                        listener.onInputResult(retCode, new byte[8]);
                    }
                }

                @Override
                public void onSendKey(byte key) {
                    listener.onSendKey(key);
                }

            });
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * PIN entry without a PIN block. The listener gets the end code with 8 zero bytes and never
     * the PIN.
     */
    @Override
    public int inputPin(int[] nOfflineMode,
                        int nTimeout, final ExtInputListener listener) {
        try {
            // Invalid arguments stop any running entry before -2 is returned.
            if (listener == null || nOfflineMode == null || nOfflineMode.length == 0 || nTimeout < 0) {
                stopPinInput();
                return -2;
            }
            if (keySource == KeySource.EXTERNAL) {
                // Only the first and last elements of nOfflineMode are passed on, as the length
                // bounds (there is no key index here). Key echoes from the external handler are
                // dropped.
                return externalHandler.inputOfflinePin(0, nOfflineMode[0], nOfflineMode[nOfflineMode.length - 1], nTimeout, new ExtInputListener() {
                    @Override
                    public void onSendKey(byte key) {

                    }

                    @Override
                    public void onInputResult(int retCode, byte[] data) {
                        Logger2.info("retCode:{} data:{}", retCode, HexConverter.toHex(data));
                        listener.onInputResult(retCode, new byte[8]);
                    }
                });
            } else {
                // Internally the generic engine runs, and its end code is passed on as the result.
                return inputPin2(nOfflineMode, nTimeout, new InputCallback() {
                    @Override
                    public void onError(int retCode) {
                        // Every end code, 0 included, comes with 8 zero bytes, since this method
                        // builds no block.
                        listener.onInputResult(retCode, new byte[8]);
                    }

                    @Override
                    public void onSendKey(byte key) {
                        listener.onSendKey(key);
                    }
                });

            }

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * PIN entry on the external handler, with a type, a minimum and maximum length, and a PAN
     * block made from the last digits of pan. It does not check keySource. The listener result
     * maps -6 to -7004 and clears extInputListener.
     */
    @Override
    public int inputPinExt(int type, int min, int len, String pan, int timeOut, ExtInputListener listener) {
        byte[] cardNum = new byte[8];
        // min must be at least 4 and len at most 12. len is passed on as the maximum.
        if (min < 4 || len > 12) {
            Logger2.error("inputPinExt pan err");
            return -2;
        }

        // At least 13 characters are needed for the 12-digit window.
        if (pan == null || pan.length() < 13) {
            Logger2.error("inputPinExt pan err");
            return -2;
        }

        // DUKPT is refused, so only the plain algorithms reach the handler.
        if (algorithm == EncryptAlgorithm.DUKPT) {
            Logger2.error("Not support dukpt");
            return -2;
        }

        // A wrapper is kept in the field, so isAvailable reports busy and cancelInput can finish
        // it. Key echoes are dropped.
        extInputListener = new ExtInputListener() {
            @Override
            public void onInputResult(int retCode, byte[] pinData) {
                // report the device's -6 as -7004, the same code cancelInput sends
                if (retCode == -6) {
                    retCode = -7004;
                }
                listener.onInputResult(retCode, pinData);
                // The wrapper clears itself once a result is delivered, so a later cancel does not
                // send a second result.
                extInputListener = null;
            }

            @Override
            public void onSendKey(byte b) {

            }
        };

        // Bytes 2 to 7 of the 8-byte block take the 12 digits before the last character. For
        // example, pan 1234567890123456 gives 00 00 45 67 89 01 23 45.
        System.arraycopy(HexConverter.hexToBytes(pan.substring(pan.length() - 13, pan.length() - 1)), 0, cardNum, 2, 6);

        // The handler's start code is returned, and the result comes later through the wrapper.
        int ret = externalHandler.inputPin(type, algorithm, min, len, cardNum, timeOut, extInputListener);
        Logger2.debug("inputPinExt {}", ret);
        return ret;
    }

    /**
     * Despite the name, true means an entry is running: either a poll is active with a callback,
     * or an external entry is waiting.
     */
    @Override
    public boolean isAvailable() {
        try {
            // Both callback and timer must be set. After stopPinInput clears them, the pad reports
            // free.
            if ((callback != null && timer != null) || extInputListener != null) {
                return true;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Stops any running entry, reports -7004 to the listener that was active, and for an external
     * pad also cancels the handler and its pending listener. Returns false only when something
     * throws.
     */
    @Override
    public boolean cancelInput() {
        try {
            // Only an input still running is reported as cancelled; one that already gave its
            // result has no callback left.
            InputCallback running = callback;
            // stopPinInput sets callback to null, which is why the local copy was taken first.
            stopPinInput();

            if (running != null) {
                running.onError(-7004);
            }

            // Only external pads cancel the handler. inputPinExt's wrapper then reports -7004 and
            // clears itself.
            if (keySource == KeySource.EXTERNAL) {
                Logger2.debug("cancel ext pin pad");
                externalHandler.cancel();
                if (extInputListener != null) {
                    extInputListener.onInputResult(-7004, null);
                }
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Fills bytes in place with device random bytes over its whole length. Returns -2 for null or
     * empty, -1 for a device failure, and 0 otherwise.
     */
    @Override
    public int generateRandom(byte[] bytes) {
        try {
            if (bytes == null || bytes.length == 0) {
                return (-2);
            }

            // Any non-zero device status gives -1, and the array contents are not reset.
            if (Ddi.ddi_security_rand(bytes.length, bytes) != 0) {
                return (-1);
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return (-1);
        }

        return (0);
    }

    /**
     * Encrypts the block just before the last byte of a key with the TD working key and returns
     * the key with that block replaced. DES needs at least 9 bytes. AES keys shorter than 17 bytes
     * are padded with 0xFF into one block, and a 17-byte result is returned.
     */
    @Override
    public byte[] wrapWorkKey(int index, byte[] tk, int keyLen) {
        try {
            byte[] waitEncryptData = null;
            byte[] srcKey = null;
            boolean isAddZero = false;
            // where the encrypted block is written back into srcKey
            int encryptOffset = 0;

            // index, tk and keyLen are checked before any copy, and tk must hold at least keyLen
            // bytes.
            if (index < 0 || tk == null) {
                return null;
            }

            if (tk.length == 0) {
                return null;
            } else if (tk.length < keyLen) {
                return null;
            }

            if (keyLen <= 0) {
                return null;
            }

            // the block just before the key's last byte is encrypted with the TD key
            switch (algorithm) {
                // The DES case needs a 9-byte minimum: 8 bytes to encrypt plus the trailing byte.
                case DES: {
                    if (tk.length < 9 || keyLen < 9) {
                        return null;
                    }

                    if (tk.length < keyLen) {
                        return null;
                    }

                    // Only the first keyLen bytes are used, and the copy is what comes back, so tk
                    // is not changed.
                    srcKey = Arrays.copyOfRange(tk, 0, keyLen);
                    // Example: keyLen 17 gives offset 8, so bytes 8 to 15 are encrypted and byte
                    // 16 is kept.
                    encryptOffset = srcKey.length - 9;
                    waitEncryptData = Arrays.copyOfRange(srcKey, encryptOffset, srcKey.length - 1);
                    break;
                }
                // AES encrypts one 16-byte block, taken from the tail of the key or built by
                // padding.
                case AES: {
                    srcKey = Arrays.copyOfRange(tk, 0, keyLen);
                    // Short keys: the first keyLen-1 bytes go into a 0xFF-filled block. For
                    // example, keyLen 9 gives 8 key bytes followed by 8 bytes of 0xFF.
                    if (srcKey.length < 17) {
                        isAddZero = true;
                        waitEncryptData = new byte[16];
                        Arrays.fill(waitEncryptData, (byte) 0xff);
                        System.arraycopy(srcKey, 0, waitEncryptData, 0, srcKey.length - 1);
                    } else {
                        // Example: keyLen 33 gives offset 16, so bytes 16 to 31 are encrypted and
                        // byte 32 is kept.
                        encryptOffset = srcKey.length - 17;
                        waitEncryptData = Arrays.copyOfRange(srcKey, encryptOffset, srcKey.length - 1);
                    }
                    break;
                }
                default: {
                    return null;
                }
            }

            // cryptByAlgMode uses the configured algorithm, so the DES and AES cases rely on
            // setKeyAlgorithm being set to match.
            byte[] result = cryptByAlgMode(index, KeyUsage.TDKEY, waitEncryptData, waitEncryptData.length, CipherMode.ENCRYPT);
            if (result != null) {
                // The padded case returns 17 bytes: the encrypted block followed by the original
                // last key byte.
                if (isAddZero) {
                    byte[] nativeBytes = new byte[17];
                    System.arraycopy(result, 0, nativeBytes, 0, result.length);
                    nativeBytes[nativeBytes.length - 1] = srcKey[srcKey.length - 1];
                    return nativeBytes;
                } else {
                    // The block is written back at its offset, and all other bytes of the copy
                    // stay as they were.
                    System.arraycopy(result, 0, srcKey, encryptOffset, result.length);
                    return srcKey;
                }
            } else {
                return null;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A null algorithm is ignored, and the current one is kept.
     */
    @Override
    public void setKeyAlgorithm(EncryptAlgorithm encryptAlgorithm) {

        if (encryptAlgorithm == null) {
            return;
        }

        algorithm = encryptAlgorithm;
    }

    @Override
    public void setCipherMode(PinBlockMode pinBlockMode) {
        if (pinBlockMode == null) {
            return;
        }

        cipherMode = pinBlockMode;
    }

    @Override
    public void setIv(byte[] iv) {

        if (iv == null) {
            return;
        }

        // Stores the caller's array itself, so changing it before the next crypt call changes the
        // IV used.
        this.iv = iv;
    }

    @Override
    public void setRandomMode(RandomMode randomMode) {

        if (randomMode == null) {
            return;
        }

        this.randomMode = randomMode;
    }

    /**
     * Stores the edit key behaviour for the poll tasks and tells the device: CLEAR gives 0,
     * anything else 1. Firmware without the call is tolerated.
     */
    @Override
    public void setPinMode(EditKey editKey) {

        if (editKey == null) {
            return;
        }

        deviceConfig = editKey;

        try {
            // deviceConfig is set before the native call, so the Java side follows the new mode
            // even when the call fails.
            Ddi.ddi_pin_set_clear_mode(EditKey.CLEAR.equals(editKey) ? 0 : 1);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setDisplayMode(DisplayMode displayMode) {
        if (displayMode == null) {
            return;
        }

        this.displayMode = displayMode;
    }

    @Override
    public void setPadMode(PadMode padMode) {
        if (padMode == null) {
            return;
        }

        this.padMode = padMode;
    }

    @Override
    public void setDukptAlgorithm(KeyAlgorithm algorithm) {
        if (algorithm == null) {
            return;
        }
        dukptAlgorithm = algorithm;
    }

    @Override
    public void setAesKeyType(DukptAesKeyType keyType) {
        // Unlike the other setters this accepts null, which then makes every AES DUKPT path fail.
        dukptKeyType = keyType;
    }

    /**
     * Injects a DUKPT key and KSN into slot 0 to 19. AES DUKPT goes to DukptCrypto with the
     * caller's KSN. DES DUKPT gets a KSN made to 10 bytes, and BDK is sent as type 2, any other
     * key type as 1. The result is -2, -7002, -1 or 0.
     */
    @Override
    public int injectDukptKey(int index, DukptKeyType type, byte[] dukptKey, int keyLen, byte[] ksn) {
        if (index < 0 || type == null || dukptKey == null) {
            return -2;
        }

        int ret;
        try {
            if (dukptKey.length == 0) {
                return -2;
            } else if (dukptKey.length < keyLen) {
                return -2;
            }

            if (ksn == null) {
                return -2;
            }

            // DUKPT needs the new interface.
            if (!innerKeyEnabled) {
                return -1;
            }

            if (index > 19) {
                return -7002;
            }

            int groupIndex;
            int dukptIndex;

            // Slots 0 to 9 are group 0 and slots 10 to 19 are group 1, with the index taken modulo
            // ten.
            if (index < 10) {
                groupIndex = 0;
                dukptIndex = index;
            } else {
                groupIndex = 1;
                dukptIndex = index - 10;
            }

            // KSN length: 10 bytes for DES DUKPT, 12 for AES.
            int ksnCopyLen = 10;

            if (dukptAlgorithm == KeyAlgorithm.AES) {
                ksnCopyLen = 12;
            }

            // A long KSN keeps its first bytes, and a short one is right-aligned behind 0xFF fill.
            // For example, an 8-byte KSN with DES becomes FF FF followed by the 8 bytes.
            byte[] nativeKsn = new byte[ksnCopyLen];
            if (ksn.length >= ksnCopyLen) {
                System.arraycopy(ksn, 0, nativeKsn, 0, ksnCopyLen);
            } else {
                Arrays.fill(nativeKsn, (byte) 0xff);
                System.arraycopy(ksn, 0, nativeKsn, ksnCopyLen - ksn.length, ksn.length);
            }

            Logger2.debug("dukptAlgorithmModeEnum:{}", dukptAlgorithm);
            if (dukptAlgorithm == KeyAlgorithm.AES) {

                if (dukptKeyType == null) {
                    Logger2.error("DukptAESGenerateKeyTypeEnum is null");
                    return -1;
                }

                // The AES path receives the caller's original ksn, not nativeKsn.
                ret = DukptCrypto.injectKey(groupIndex, dukptIndex, type, dukptKey, keyLen, ksn, dukptKeyType);
            } else {
                Ddi.ddi_dukpt_open();
                // Only the first keyLen key bytes are sent, with the length cast to a byte.
                ret = Ddi.ddi_dukpt_inject((byte) groupIndex, (byte) dukptIndex, DukptKeyType.BDK.equals(type) ? 2 : 1, Arrays.copyOfRange(dukptKey, 0, keyLen), (byte) keyLen, nativeKsn, (byte) nativeKsn.length);
                Ddi.ddi_dukpt_close();
            }

            Logger2.debug("dukpt key inject return:{}", ret);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }

        if (ret == 0) {
            return (0);
        } else {
            return (-1);
        }
    }

    /**
     * Sends one pinpad command (0xf) that handles a DUKPT key under a working or master key. A
     * 4-byte flag block gives the algorithm and the mode/direction. A key index, an IV and a data
     * block follow, each as tag, 0, length, value. The result is 0 or -1, or -2, -7002, -7001 or
     * -7999 from the checks.
     */
    @Override
    public int dealWorkKeyCmd(int dukptIndex, int wkIndex, KeyUsage type, DukptKeyType dukptKeyTypeEnum, CipherMode calcMode,
                              byte[] dukptWorkKey, byte[] ksn) {

        if (dukptIndex < 0 || dukptKeyTypeEnum == null || wkIndex < 0 || dukptWorkKey == null || ksn == null || calcMode == null) {
            return -2;
        }

        int ret;
        try {
            int cmdId = 0xf;
            // The key length comes from the array itself, and only 16 or 24 bytes are accepted.
            int keyLen = dukptWorkKey.length;
            Logger2.debug("dukptKeyIdx:{} decKeyIdx:{} DukptKeyTypeEnum:{} keyLen:{}", dukptIndex, wkIndex, dukptKeyTypeEnum, keyLen);
            Logger2.debug("WorkKeyTypeEnum:{} CalcModeEnum:{} KSN:{}", type, calcMode, HexConverter.bytesToHex(ksn));

            if (keyLen != 16 && keyLen != 24) {
                Logger2.debug("Key length error");
                return -2;
            }

            if (!innerKeyEnabled) {
                return -1;
            }

            if (dukptIndex > 19) {
                return -7002;
            }

            // crypt[3] holds the algorithm (AES 4, SM4 3, DES 0), crypt[0] the mode and direction
            // bits, and crypt[2] marks a working key slot.
            byte[] crypt = new byte[4];
            Arrays.fill(crypt, (byte) 0);

            if (this.algorithm == EncryptAlgorithm.AES) {
                crypt[3] = 0x04;
            } else if (this.algorithm == EncryptAlgorithm.SM4) {
                crypt[3] = 0x03;
            } else {
                crypt[3] = 0x00;
            }

            // Mode bits: ECB decrypt is 0x80, ECB encrypt is 0, CBC encrypt is 0x40 and CBC
            // decrypt is 0xC0.
            if (this.cipherMode == PinBlockMode.ECB) {
                if (calcMode == CipherMode.DECRYPT) {
                    crypt[0] |= (byte) 0x80;
                }
            } else if (this.cipherMode == PinBlockMode.CBC) {
                if (calcMode == CipherMode.ENCRYPT) {
                    crypt[0] |= 0x40;
                } else {
                    crypt[0] |= (byte) 0xC0;
                }
            } else {
                Logger2.debug("CipherMode " + calcMode + " is not support");
                return -7999;
            }

            // Without a key usage, wkIndex is sent raw and crypt[2] stays 0. With one, the usage's
            // slot is read from the record.
            int realIdx = wkIndex;
            if (type != null) {
                crypt[2] = 1;
                KeyDatabaseSession keyDatabase = new KeyDatabaseSession();
                KeyRecord keyIndexEntry = keyDatabase.findRecord(wkIndex);
                keyDatabase.close();
                if (keyIndexEntry == null) {
                    return (-7001);
                }

                if (type == KeyUsage.MACKEY) {
                    realIdx = keyIndexEntry.getMacKeyIndex();
                } else if (type == KeyUsage.TDKEY) {
                    realIdx = keyIndexEntry.getTdKeyIndex();
                } else if (type == KeyUsage.PINKEY) {
                    realIdx = keyIndexEntry.getPinKeyIndex();
                } else {
                    realIdx = keyIndexEntry.getEncryptionKeyIndex();
                }

                Logger2.debug("realIdx {}", realIdx);
            }

            // The slot number goes out as a 4-byte value from intToBytes.
            byte[] cryptParam = ByteUtil.intToBytes(realIdx);
            // A CBC IV must be 16 bytes for AES and SM4 and 8 bytes for DES, or the result is -2.
            if (iv != null && this.cipherMode != PinBlockMode.ECB) {
                Logger2.debug("mIv:{} mIv.length:{}", HexConverter.bytesToHex(iv), iv.length);
                if ((algorithm == EncryptAlgorithm.AES || algorithm == EncryptAlgorithm.SM4) && iv.length != 16) {
                    return -2;
                } else if (algorithm == EncryptAlgorithm.DES && iv.length != 8) {
                    return -2;
                }

            } else {
                // With ECB or no IV, a zero IV of the block size is stored in the field and sent.
                // It stays in iv after the call.
                if (algorithm == EncryptAlgorithm.AES || algorithm == EncryptAlgorithm.SM4) {
                    iv = new byte[16];
                } else {
                    iv = new byte[8];
                }
            }

            int devNo = 0;
            int groupIndex;
            int dukptKeyIdx;

            if (dukptIndex < 10) {
                groupIndex = 0;
                dukptKeyIdx = dukptIndex;
            } else {
                groupIndex = 1;
                dukptKeyIdx = dukptIndex - 10;
            }

            // The KSN is made to 10 bytes the same way as in injectDukptKey, whatever
            // dukptAlgorithm is.
            int ksnCopyLen = 10;

            byte[] nativeKsn = new byte[ksnCopyLen];
            if (ksn.length >= ksnCopyLen) {
                System.arraycopy(ksn, 0, nativeKsn, 0, ksnCopyLen);
            } else {
                Arrays.fill(nativeKsn, (byte) 0xff);
                System.arraycopy(ksn, 0, nativeKsn, ksnCopyLen - ksn.length, ksn.length);
            }

            int pos = 0;
            // Data block: key type (0 for BDK, 1 otherwise), group, index, key length, the key,
            // KSN length and the KSN. For example, a 16-byte key gives 16 + 5 + 10 = 31 bytes.
            int dataLen = keyLen + 5 + ksnCopyLen;
            byte[] dataParam = new byte[dataLen];
            // pos moves forward through the layout, so the fields stay in this order.
            dataParam[pos++] = (byte) (dukptKeyTypeEnum == DukptKeyType.BDK ? 0 : 1);
            dataParam[pos++] = (byte) groupIndex;
            dataParam[pos++] = (byte) dukptKeyIdx;

            dataParam[pos++] = (byte) keyLen;
            System.arraycopy(dukptWorkKey, 0, dataParam, pos, keyLen);
            pos += keyLen;
            dataParam[pos++] = (byte) nativeKsn.length;
            System.arraycopy(nativeKsn, 0, dataParam, pos, nativeKsn.length);

            // open pinpad
            int[] devHandle = new int[10];
            // The device handle goes into slot 0 of the array, and that slot is used for the
            // command.
            int retOpen = Ddi.ddi_pinpad_opendevice(devNo, devHandle);
            Logger2.debug("ddi_pinpad_opendevice ret:{}", retOpen);
            Logger2.debug("ddi_pinpad_opendevice devhandle:{}", devHandle[0]);

            if (retOpen != 0) {
                Logger2.debug("pinpad open device fail");
                return -7999;
            }

            // command entries: tag, 0, length, value (1 flags, 2 key index, 3 IV, 4 DUKPT key data)
            byte[] buffer = new byte[512];
            // Example total with DES: (3+4) + (3+4) + (3+8) + (3+31) = 59 bytes in buffer.
            pos = 0;
            buffer[pos] = 1;
            buffer[pos + 1] = 0;
            buffer[pos + 2] = (byte) crypt.length;
            pos += 3;
            System.arraycopy(crypt, 0, buffer, pos, crypt.length);
            pos += crypt.length;
            buffer[pos++] = 2;
            buffer[pos++] = 0;

            buffer[pos++] = (byte) cryptParam.length;
            System.arraycopy(cryptParam, 0, buffer, pos, cryptParam.length);

            pos += cryptParam.length;
            buffer[pos++] = 3;
            buffer[pos++] = 0;
            buffer[pos++] = (byte) iv.length;
            System.arraycopy(iv, 0, buffer, pos, iv.length);

            pos += iv.length;
            buffer[pos++] = 4;
            buffer[pos++] = 0;
            buffer[pos++] = (byte) dataParam.length;
            System.arraycopy(dataParam, 0, buffer, pos, dataParam.length);
            pos += dataParam.length;

            // Only the pos bytes are sent, not the whole 512-byte buffer.
            int dataLenRet = pos;

            byte[] dataResult = new byte[128];
            int[] dataReturn = new int[1];
            Logger2.debug("DataLen:{} data:{}", dataLenRet, HexConverter.bytesToHex(buffer));

            int sparam = 1;

            // The response goes into dataResult and dataReturn, and neither is read. Only ret
            // decides the result.
            ret = Ddi.ddi_pinpad_deal_cmd(devHandle[0], cmdId, sparam, dataLenRet, buffer, dataReturn, dataResult);
            Logger2.debug("deal cmd ret:{}", ret);

            Ddi.ddi_pinpad_closedevice(devNo, devHandle);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }

        if (ret == 0)
            return (0);
        else
            return (-1);
    }

    /**
     * Advances the DUKPT KSN counter of slot 0 to 19 by 1. AES goes to DukptCrypto with the
     * original index. Errors and out-of-range indexes are ignored silently.
     */
    @Override
    public void addKsnCount(int index) {
        if (index < 0) {
            return;
        }

        try {
            if (!innerKeyEnabled) {
                return;
            }

            if (index > 19) {
                return;
            }

            // The AES DUKPT counter is kept by DukptCrypto, so the native call is skipped.
            if (dukptAlgorithm == KeyAlgorithm.AES) {
                DukptCrypto.addKsnCount(index);
                return;
            }

            int groupIndex;
            int dukptIndex;

            // The same group split as the other DUKPT methods.
            if (index < 10) {
                groupIndex = 0;
                dukptIndex = index;
            } else {
                groupIndex = 1;
                dukptIndex = index - 10;
            }

            Ddi.ddi_dukpt_open();
            // The counter always advances by 1 per call, and the status is not checked.
            Ddi.ddi_dukpt_add_ksncnt(groupIndex, dukptIndex, (byte) 1);

            Ddi.ddi_dukpt_close();
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the current KSN of slot 0 to 19: through DukptCrypto for AES, otherwise as 10 bytes
     * from the device. The result is null when out of range, unsupported or failed.
     */
    @Override
    public byte[] getKsn(int index) {
        if (index < 0) {
            return null;
        }

        int ret = 0;
        byte[] result;
        try {
            if (!innerKeyEnabled) {
                return null;
            }

            if (index > 19) {
                return null;
            }

            // The AES result is passed back as it is, including null.
            if (dukptAlgorithm == KeyAlgorithm.AES) {
                result = DukptCrypto.getKsn(index);
                return result;
            }

            int groupIndex;
            int dukptIndex;

            if (index < 10) {
                groupIndex = 0;
                dukptIndex = index;
            } else {
                groupIndex = 1;
                dukptIndex = index - 10;
            }

            // The DES KSN buffer is fixed at 10 bytes. ksnLen is filled by the device but not
            // used.
            result = new byte[10];

            int[] ksnLen = new int[1];

            Ddi.ddi_dukpt_open();

            ret = Ddi.ddi_dukpt_getksn(groupIndex, dukptIndex, ksnLen, result);

            Ddi.ddi_dukpt_close();
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError throwable) {
            throwable.printStackTrace();
            return null;
        }

        // A non-zero device status gives null, even though result was already allocated.
        if (ret == 0) {
            return result;
        } else {
            return null;
        }
    }

    /**
     * Shortcut for ECB encryption without an IV.
     */
    @Override
    public byte[] encryptDukpt(int index, MessageDirection direction, byte[] data, int dataLen) {
        return encryptDukptData(index, direction, data, dataLen, BlockMode.ECB, null);
    }

    /**
     * Encrypts with DUKPT slot 0 to 19. AES goes to DukptCrypto with the caller's block mode and
     * IV. DES pads data to 8 bytes and calls the device with a mode flag (ECB 0, other 1) and a
     * direction flag (REQUEST 0, other 1).
     */
    @Override
    public byte[] encryptDukptData(int index, MessageDirection direction, byte[] data, int dataLen, BlockMode blockMode, byte[] iv) {
        byte[] result;
        if (index < 0 || index > 19 || data == null) {
            return null;
        }

        int ret = 0;
        int groupIndex;
        int dukptIndex;

        try {
            if (data.length == 0) {
                return null;
            } else if (data.length < dataLen) {
                return null;
            }

            if (direction == null || blockMode == null) {
                return null;
            }

            if (!innerKeyEnabled) {
                return null;
            }

            Logger2.debug("dukptAlgorithmModeEnum:{} dukptAESGenerateKeyTypeEnum:{}", dukptAlgorithm, dukptKeyType);

            // The AES path requires a key type from setAesKeyType.
            if (dukptAlgorithm == KeyAlgorithm.AES) {
                if (dukptKeyType == null) {
                    Logger2.error("DukptAESGenerateKeyTypeEnum is null");
                    return null;
                }
                result = DukptCrypto.encrypt(index, direction, data, dataLen, blockMode, iv, dukptKeyType);
                return result;
            }

            if (index < 10) {
                groupIndex = 0;
                dukptIndex = index;
            } else {
                groupIndex = 1;
                dukptIndex = index - 10;
            }

            // Example: dataLen 10 gives 16 bytes, and the output also holds 16.
            int filledLen = (dataLen + 7) / 8 * 8;
            result = new byte[filledLen];
            byte[] bytes = new byte[filledLen];
            System.arraycopy(data, 0, bytes, 0, dataLen);

            Ddi.ddi_dukpt_open();

            // The iv parameter, not the field, goes to the device, so setIv has no effect here.
            ret = Ddi.ddi_dukpt_encrypt(groupIndex, dukptIndex, (byte) (BlockMode.ECB.equals(blockMode) ? 0 : 1), iv,
                    (MessageDirection.REQUEST.equals(direction) == true ? 0 : 1), bytes, bytes.length, result);

            Ddi.ddi_dukpt_close();

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError throwable) {
            throwable.printStackTrace();
            return null;
        }

        if (ret == 0) {
            return result;
        } else {
            return null;
        }
    }

    // 获取设备号
    @Override
    public String getSerialNumber() {return externalHandler.getSn();}

    /**
     * true only when the external handler's getDeviceInfo returns 0.
     */
    @Override
    public boolean isInitialized() {
        if (externalHandler.getDeviceInfo() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Passes the display request to the external handler as it is.
     */
    @Override
    public int pinPadDisplay(int lineIndex, int columnIndex, boolean reverse, byte[] data) {
        return externalHandler.display(lineIndex,columnIndex,reverse,data);
    }

    /**
     * Encrypts account data with the account key of slot 0 to 19 through the device. A flag word
     * carries the data type (REQUEST 0, other 16) and the mode (ECB adds nothing, other adds 1).
     * Data is padded to 8 bytes, and the output array is sized to dataLength.
     */
    @Override
    public byte[] encryptAccountData(int keyIndex, AccountDataType dataType, byte[] data, int dataLength, AccountCipherMode mode, byte[] initVector) {
        if (keyIndex >= 0 && keyIndex <= 19 && data != null) {
            byte[] result;
            int ret;
            try {
                if (data.length == 0 || data.length < dataLength || dataType == null || mode == null) {
                    return null;
                }
                if (!innerKeyEnabled) {
                    return null;
                }
                // Example: a RESPONSE type in CBC mode gives flag 16 | 1 = 17.
                int flag;
                if (AccountDataType.REQUEST.equals(dataType)) {
                    flag = 0;
                } else {
                    flag = 16;
                }
                // Every mode other than ECB sets bit 0.
                if (!AccountCipherMode.ECB.equals(mode)) {
                    flag |= 1;
                }
                // 索引10~19属于第二组密钥
                int keyGroup;
                // The group split is the same as for DUKPT: 10 and up is group 1.
                if (keyIndex < 10) {
                    keyGroup = 0;
                } else {
                    keyGroup = 1;
                    keyIndex -= 10;
                }
                // The output array has the unpadded length, while the device receives the padded
                // input and its padded length.
                result = new byte[dataLength];
                // 数据补齐到8字节的整数倍
                int paddedLength = (dataLength + 7) / 8 * 8;
                // The padding bytes are zero.
                byte[] padded = new byte[paddedLength];
                System.arraycopy(data, 0, padded, 0, dataLength);
                // This call runs inside a DUKPT device session, not an innerkey session.
                Ddi.ddi_dukpt_open();
                ret = Ddi.ddi_innerkey_account_encrypt(flag, keyGroup, keyIndex, padded, paddedLength, initVector, result);
                Ddi.ddi_dukpt_close();
            } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
                e.printStackTrace();
                return null;
            }
            if (ret == 0) {
                return result;
            }
            return null;
        }
        return null;
    }

    /**
     * Online PIN entry bound to a 6-byte transaction number. External pads give an 8-byte value
     * that is then encrypted with the internal PIN key. Internally the device builds the block
     * with pinpad command 11 (TPK slot, mode, optional IV, transaction number), and bytes 3 to 10
     * of the response become the block.
     */
    @Override
    public int inputOnlinePin(int[] supportedLen, int timeout, final byte[] transactionIsn, final int keyIndex, final ExtInputListener listener) {
        try {
            // Any failed check skips to the end of the method, where entry is stopped and -2
            // returned.
            if (transactionIsn != null && transactionIsn.length == 6 && supportedLen != null && supportedLen.length != 0
                    && timeout >= 0 && keyIndex >= 0 && listener != null) {
                // The external pad reads the PIN with the first and last allowed lengths and the
                // transaction number.
                if (keySource == KeySource.EXTERNAL) {
                    Logger2.info("keyIndex:{} TransactionISN:{}", keyIndex, HexConverter.toHexString(transactionIsn));
                    return externalHandler.inputOfflinePinBlock(keyIndex, supportedLen[0], supportedLen[supportedLen.length - 1],
                            transactionIsn, timeout, new ExtInputListener() {
                                @Override
                                public void onInputResult(int retCode, byte[] data) {
                                    if (retCode == 0 && data != null && data.length == 8) {
                                        // 外挂键盘输入的数据用内部密钥加密
                                        keySource = KeySource.INTERNAL;
                                        // keySource is briefly set to INTERNAL, so that
                                        // cryptInnerKey uses the database key instead of sending
                                        // the data back to the external handler. It is restored
                                        // right after.
                                        byte[] pinBlock = cryptInnerKey(keyIndex, KeyUsage.PINKEY, data, data.length, CipherMode.ENCRYPT);
                                        // Restored before the listener runs, so the listener sees
                                        // the external setting again.
                                        keySource = KeySource.EXTERNAL;
                                        Logger2.info("pb:{}", HexConverter.toHexString(pinBlock));
                                        if (pinBlock != null) {
                                            listener.onInputResult(0, pinBlock);
                                            return;
                                        }
                                        listener.onInputResult(-1, new byte[8]);
                                        return;
                                    }
                                    listener.onInputResult(retCode, new byte[8]);
                                }

                                @Override
                                public void onSendKey(byte key) {
                                }
                            });
                }
                // The internal path uses the generic entry engine, and the block is built in the
                // callback.
                return inputPin2(supportedLen, timeout, new InputCallback() {
                    @Override
                    public void onError(int retCode) {
                        Logger2.info("onInputResult retCode:{}", retCode);
                        if (retCode == 0) {
                            KeyDatabaseSession session = new KeyDatabaseSession();
                            KeyRecord tpkKey = session.findRecord(keyIndex);
                            session.close();
                            // DUKPT skips the TPK requirement. Other algorithms without a record
                            // end with -7999.
                            if (tpkKey == null && !EncryptAlgorithm.DUKPT.equals(algorithm)) {
                                Logger2.warn("没有tpk密钥");
                                Ddi.ddi_pin_input_cancel();
                                listener.onInputResult(-7999, new byte[8]);
                                return;
                            }
                            //dukpt流程不需要tpk
                            int tpkIdx = 0;
                            if (tpkKey != null) {
                                tpkIdx = tpkKey.getPinKeyIndex();
                                Logger2.info("tpkIdx {}", tpkIdx);
                            }
                            if (!innerKeyEnabled) {
                                Logger2.warn("should support new API");
                                Ddi.ddi_pin_input_cancel();
                                listener.onInputResult(-7999, new byte[8]);
                                return;
                            }
                            // The pinpad device handle goes into slot 0, which the command below
                            // uses.
                            int[] devHandle = new int[10];
                            int retValue = Ddi.ddi_pinpad_opendevice(0, devHandle);
                            Logger2.info("ddi_pinpad_opendevice ret:{}", retValue);
                            Logger2.info("ddi_pinpad_opendevice devhandle:{}", devHandle[0]);
                            if (retValue != 0) {
                                retValue = Ddi.ddi_pin_input_cancel();
                                Logger2.info("ddi_pin_input_cancel result:{}", retValue);
                                listener.onInputResult(-7999, new byte[8]);
                                return;
                            }
                            //封装密钥数据：1字节标签 + 2字节长度 + 值
                            byte[] data = new byte[512];
                            // Fixed head: tag 1 with length 1 and value 1, then tag 2 with length
                            // 2 and the value 00 followed by the TPK slot as one byte.
                            data[0] = 0x01;
                            data[1] = 0x00;
                            data[2] = 0x01;
                            data[3] = 0x01;
                            data[4] = 0x02;
                            data[5] = 0x00;
                            data[6] = 0x02;
                            data[7] = 0x00;
                            data[8] = (byte) tpkIdx;
                            data[9] = 0x03;
                            data[10] = 0x00;
                            data[11] = 0x01;
                            // Tag 3's value is the mode byte at offset 12.
                            int offset = 12;
                            //0;ECB模式,   1:CBC模式
                            data[offset++] = (byte) (cipherMode == PinBlockMode.CBC ? 1 : 0);
                            // Tag 4 (IV) appears only in CBC with a non-empty iv, and its length
                            // takes 2 bytes from shortToBytes. Here iv is not cleared afterwards.
                            if (cipherMode == PinBlockMode.CBC && iv != null && iv.length != 0) {
                                data[offset++] = 0x04;
                                byte[] ivSize = ByteUtil.shortToBytes((short) iv.length);
                                data[offset++] = ivSize[0];
                                data[offset++] = ivSize[1];
                                System.arraycopy(iv, 0, data, offset, iv.length);
                                offset += iv.length;
                            }
                            // Tag 5 carries the 6-byte transaction number. For example, in ECB the
                            // total length is 12 + 1 + 3 + 6 = 22.
                            data[offset++] = 0x05;
                            data[offset++] = 0x00;
                            data[offset++] = (byte) 0x06;
                            System.arraycopy(transactionIsn, 0, data, offset, 6);
                            offset += 6;
                            Logger2.info("kekLen:{} data:{}", offset, HexConverter.toHexString(data));
                            byte[] tmp = new byte[128];
                            int[] arr = new int[1];
                            // On a failed command the device is closed and the input cancelled,
                            // and -7999 is reported.
                            if (Ddi.ddi_pinpad_deal_cmd(devHandle[0], 11, 0x01, offset, data, arr, tmp) != 0) {
                                Ddi.ddi_pinpad_closedevice(0, devHandle);
                                retValue = Ddi.ddi_pin_input_cancel();
                                Logger2.info("ddi_pin_input_cancel result:{}", retValue);
                                listener.onInputResult(-7999, new byte[8]);
                                return;
                            }
                            retValue = Ddi.ddi_pinpad_closedevice(0, devHandle);
                            Logger2.info("ddi_pinpad_closedevice ret:{}", retValue);
                            String data2 = HexConverter.toHexString(tmp);
                            Logger2.info("pinblock {}", data2);
                            Logger2.info("ddi_pinpad_opendevice devhandle:{}", devHandle[0]);
                            retValue = Ddi.ddi_pin_input_cancel();
                            Logger2.info("ddi_pin_input_cancel result:{}", retValue);
                            byte[] pb = new byte[8];
                            // The first 3 response bytes are skipped, and the next 8 are the PIN
                            // block.
                            System.arraycopy(tmp, 3, pb, 0, 8);
                            listener.onInputResult(0, pb);
                            return;
                        }
                        Ddi.ddi_pin_input_cancel();
                        listener.onInputResult(retCode, new byte[8]);
                    }

                    @Override
                    public void onSendKey(byte key) {
                        listener.onSendKey(key);
                    }
                });
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
        // Reached only when a check above failed. Entry is stopped and the result is -2.
        try {
            Logger2.warn("panBlock error");
            stopPinInput();
            return -2;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Starts a signature capture on the external handler. Returns -2 when tradeCode or listener is
     * null.
     */
    @Override
    public int elecSignature(String tradeCode, int timeout, SignatureCallback listener) {
        Logger2.warn("Enter elecSignature");
        if (tradeCode != null && listener != null) {
            return externalHandler.startSignature(tradeCode, timeout, listener);
        }
        return -2;
    }

    /**
     * PIN entry that, on success, hands the caller an open pinpad device handle instead of a
     * block. The caller then calls encryptPinBlock with that handle, and afterwards closeDevice to
     * close it and cancel input. Failures report -7999 or the entry code with an int[10] of zeros.
     */
    @Override
    public int inputPinWithHandle(int[] supportedLen, int timeout, final int keyIndex, final OnPinDeviceListener listener) {
        try {
            // As in the ISN variant, a failed check falls through to the stop and the -2 at the
            // end.
            if (supportedLen != null && supportedLen.length != 0 && timeout >= 0 && keyIndex >= 0 && listener != null) {
                return inputPin2(supportedLen, timeout, new InputCallback() {
                    @Override
                    public void onError(int retCode) {
                        Logger2.info("onInputResult retCode:{}", retCode);
                        if (retCode == 0) {
                            KeyDatabaseSession session = new KeyDatabaseSession();
                            KeyRecord tpkKey = session.findRecord(keyIndex);
                            session.close();
                            if (tpkKey == null && !EncryptAlgorithm.DUKPT.equals(algorithm)) {
                                Logger2.warn("没有tpk密钥");
                                Ddi.ddi_pin_input_cancel();
                                listener.onInputResult(-7999, new int[10]);
                                return;
                            }
                            if (tpkKey != null) {
                                Logger2.info("tpkIdx {}", tpkKey.getPinKeyIndex());
                            }
                            if (!innerKeyEnabled) {
                                Logger2.warn("should support new API");
                                Ddi.ddi_pin_input_cancel();
                                listener.onInputResult(-7999, new int[10]);
                                return;
                            }
                            int[] devHandle = new int[10];
                            int retValue = Ddi.ddi_pinpad_opendevice(0, devHandle);
                            Logger2.info("ddi_pinpad_opendevice ret:{}", retValue);
                            Logger2.info("ddi_pinpad_opendevice devhandle:{}", devHandle[0]);
                            if (retValue != 0) {
                                retValue = Ddi.ddi_pin_input_cancel();
                                Logger2.info("ddi_pin_input_cancel result:{}", retValue);
                                listener.onInputResult(-7999, new int[10]);
                                return;
                            }
                            // The handle array goes to the listener while the device is still
                            // open. Its slot 0 is what encryptPinBlock uses.
                            listener.onInputResult(0, devHandle);
                            return;
                        }
                        Ddi.ddi_pin_input_cancel();
                        listener.onInputResult(retCode, new int[10]);
                    }

                    @Override
                    public void onSendKey(byte key) {
                        listener.onSendKey(key);
                    }
                });
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
        // Invalid arguments end here with entry stopped and -2.
        try {
            Logger2.warn("panBlock error");
            stopPinInput();
            return -2;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Builds a PIN block on a handle opened by inputPinWithHandle, with the same command 11 layout
     * as the ISN variant but taking the first 6 bytes of bytePin as tag 5. It does not close the
     * handle, and on failure it cancels input and returns null.
     */
    @Override
    public byte[] encryptPinBlock(int keyIndex, int[] keyHandle, byte[] bytePin){
        if(keyHandle==null){
            return null;
        }
        // The TPK slot is read from the database record for keyIndex. Without one, input is
        // cancelled and null returned.
        final int tpkIdx;
        final KeyDatabaseSession session = new KeyDatabaseSession();
        KeyRecord tpkKey = session.findRecord(keyIndex);
        session.close();
        if (tpkKey == null){
            Logger2.warn("没有tpk密钥");
            Ddi.ddi_pin_input_cancel();
            return null;
        }else {
            tpkIdx = tpkKey.getPinKeyIndex();
            Logger2.info("tpkIdx {}",tpkIdx);
        }
        //封装密钥数据：1字节标签 + 2字节长度 + 值
        byte[] data= new byte[512];
        // Same head as the ISN variant: tag 1 with value 1, tag 2 with the TPK slot, then tag 3.
        data[0] = 0x01;
        data[1] = 0x00;
        data[2] = 0x01;
        data[3] = 0x01;
        data[4] = 0x02;
        data[5] = 0x00;
        data[6] = 0x02;
        data[7] = 0x00;
        data[8] = (byte)tpkIdx;
        data[9] = 0x03;
        data[10] = 0x00;
        data[11] = 0x01;
        int offset = 12;
        //0;ECB模式,   1:CBC模式
        data[offset++] = (byte)(cipherMode == PinBlockMode.CBC ? 1 : 0);

        if(cipherMode == PinBlockMode.CBC && iv!=null && iv.length != 0){
            data[offset++] = 0x04;
            byte[] ivSize = ByteUtil.shortToBytes((short)iv.length);
            data[offset++] = ivSize[0];
            data[offset++] = ivSize[1];
            System.arraycopy(iv,0,data, offset, iv.length);
            offset += iv.length;
        }
        data[offset++] = 0x05;
        data[offset++] = 0x00;
        data[offset++] = (byte) 0x06;

        // Exactly 6 bytes of bytePin are copied, so shorter arrays throw.
        System.arraycopy(bytePin,0,data, offset,6);
        offset += 6;
        Logger2.info("kekLen:{} data:{}",offset,HexConverter.toHexString(data));
        byte[] tmp = new byte[128];
        int[] arr = new int[1];
        // keyHandle[0] is the device handle from inputPinWithHandle. A failure cancels input but
        // leaves the handle open.
        int retValue = Ddi.ddi_pinpad_deal_cmd(keyHandle[0],11,0x01,offset,data,arr,tmp);
        if(retValue!=0){
            retValue = Ddi.ddi_pin_input_cancel();
            Logger2.info("ddi_pin_input_cancel result:{}",retValue);
            return null;
        }
        String data2 = HexConverter.toHexString(tmp);
        Logger2.info("pinblock {}",data2);
        Logger2.info("ddi_pinpad_opendevice devhandle:{}",keyHandle[0]);

        // The PIN block is bytes 3 to 10 of the response, after a 3-byte header.
        byte[] pb = new byte[8];
        System.arraycopy(tmp,3,pb,0,8);
        return pb;

    }


    /**
     * Ends a handle session: closes the pinpad device and cancels PIN input. It always returns 0
     * for a non-null handle.
     */
    @Override
    public int closeDevice(int[] devHandle){
        if(devHandle ==null){
            return -1;
        }
        // Close and cancel results are only logged.
        int retValue = Ddi.ddi_pinpad_closedevice(0,devHandle);
        Logger2.info("ddi_pinpad_closedevice ret:{}",retValue);
        retValue = Ddi.ddi_pin_input_cancel();
        Logger2.info("ddi_pin_input_cancel result:{}",retValue);
        return 0;
    }

    /**
     * Prepares key-component entry for slot keyId. It sets the expected length and remembers keyId
     * in state for readKeyData, then configures the native pad. External pads and bad arguments
     * give -2.
     */
    @Override
    public int configureKey(boolean enableInnerKey, int keyId, PinPadTypes.KeyType keyType, PinPadTypes.KeyUsage keyUsage, PinPadTypes.PinLengthType pinLengthType) {
        if (keySource == KeySource.EXTERNAL) {
            return -2;
        }
        if (keyId < 0 || keyId >= KeyIndexHelper.MAX_PIN_LENGTH) {
            return -2;
        }
        if (keyUsage == null || pinLengthType == null) {
            return -2;
        }

        // Component usage 3 for COMPONENT_3, and 2 for every other usage.
        int acc_keyusage = keyUsage == PinPadTypes.KeyUsage.COMPONENT_3 ? 3 : 2;

        // Expected length: 16 for DES, 48 for the 24-byte DES and AES types, and 32 for everything
        // else.
        if (pinLengthType == PinPadTypes.PinLengthType.LEN_ENUM_DES) {
            keyLength = 16;
        } else if (pinLengthType == PinPadTypes.PinLengthType.LEN_ENUM_DES_24 || pinLengthType == PinPadTypes.PinLengthType.LEN_ENUM_AES_24) {
            keyLength = 32 + 16;
        } else {
            keyLength = 32;
        }

        // state keeps the slot for readKeyData, which saves the record under it.
        state = keyId;

        // The native configure result is passed back unchanged.
        return PinPadNative.configureKey(enableInnerKey, keyId, keyType, acc_keyusage);
    }

    /**
     * Passes key attributes to the native pad. External pads and null give -2.
     */
    @Override
    public int setKeyAttributes(PinPadTypes.KeyInfo keyInfo) {
        if (keySource == KeySource.EXTERNAL) {
            return -2;
        }
        if (keyInfo == null) {
            return -2;
        }

        return PinPadNative.setKeyAttribute(keyInfo);
    }

    /**
     * Component entry with a fixed length of 8. On confirm the native pad stores the input under
     * pinLengthSet; on failure it is reset. The listener gets the store result or the entry code.
     */
    @Override
    public int inputPin(int timeout, PinPadTypes.PinLengthSet pinLengthSet, PinPadTypes.PinEntryRequest listener) {
        try {
            if (keySource == KeySource.EXTERNAL) {
                return -2;
            }
            if (listener == null || pinLengthSet == null || timeout < 0) {
                stopPinInput();
                return -2;
            }

            // Only length 8 is allowed, so confirm works only after exactly 8 keys.
            return inputPin2(new int[]{8}, timeout, new InputCallback() {
                @Override
                public void onError(int retCode) {
                    Logger2.debug("onInputResult retCode:{}", retCode);
                    if (retCode == 0) {
                        // The store status comes from PinPadNative, and the device input is
                        // cancelled before the result is reported.
                        int ret = PinPadNative.storeInputKey(pinLengthSet);
                        Ddi.ddi_pin_input_cancel();
                        listener.onResult(ret);
                    } else {
                        Ddi.ddi_pin_input_cancel();
                        // A failed or cancelled entry resets the native pad state before the code
                        // is reported.
                        PinPadNative.reset();
                        listener.onResult(retCode);
                    }
                }

                @Override
                public void onSendKey(byte ch) {
                    listener.onSendKey(ch);
                }
            });
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Enters a key component of the length set by configureKey and reads it back as component 1, 2
     * or 3 for the chosen input mode. The callback gets 0 with the data, -1 when nothing was read,
     * or the entry code.
     */
    @Override
    public int inputPinBlock(int timeout, PinPadTypes.PinInputMode inputMode, PinPadTypes.PinBlockCallback callback) {
        try {
            if (keySource == KeySource.EXTERNAL) {
                return -2;
            }
            if (inputMode == null || callback == null || timeout < 0) {
                stopPinInput();
                return -2;
            }

            // keyLength (16, 32 or 48) is the only accepted length, so the component must be typed
            // in full.
            int[] mPWDLen = new int[1];
            mPWDLen[0] = keyLength;
            return inputPin2(mPWDLen, timeout, new InputCallback() {
                @Override
                public void onError(int retCode) {
                    Logger2.debug("onInputResult retCode:{}", retCode);
                    if (retCode == 0) {
                        int ret = -1;
                        byte[] pinBlock = null;

                        // Component A reads 1, B reads 2, and any other mode reads 3.
                        if (inputMode == PinPadTypes.PinInputMode.MODE_INPUT_COMPONENT_A) {
                            pinBlock = PinPadNative.readComponent(1);
                        } else if (inputMode == PinPadTypes.PinInputMode.MODE_INPUT_COMPONENT_B) {
                            pinBlock = PinPadNative.readComponent(2);
                        } else {
                            pinBlock = PinPadNative.readComponent(3);
                        }

                        // Any non-null read counts as success.
                        if (pinBlock != null) {
                            ret = 0;
                        }
                        Ddi.ddi_pin_input_cancel();
                        callback.onResult(ret, pinBlock);
                    } else {
                        Ddi.ddi_pin_input_cancel();
                        PinPadNative.reset();
                        callback.onResult(retCode, null);
                    }
                }

                @Override
                public void onSendKey(byte ch) {
                    callback.onSendKey(ch);
                }
            });
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Reads the combined key (component 0) from the native pad. When there is one, it records slot
     * state with a real index from KeyIndexHelper.
     */
    @Override
    public byte[] readKeyData() {
        if (keySource == KeySource.EXTERNAL) {
            return null;
        }
        // Component 0 is read after the components have been entered.
        byte[] key = PinPadNative.readComponent(0);

        if (key != null) {
            // The key type passed is keyLength/2. For example, keyLength 32 gives type 16.
            int realIdx=KeyIndexHelper.getRealIndex(0,keyLength/2,state);
            KeyDatabaseSession sess=new KeyDatabaseSession();
            KeyRecord r=new KeyRecord(state,realIdx,0);
            sess.saveRecord(r);
            sess.close();
        }
        return key;
    }

    /**
     * Returns the native reset result as the device status, so calling it resets the native pad.
     */
    @Override
    public int getDeviceStatus() {
        return PinPadNative.reset();
    }

    /**
     * Loads a TR-31 key block under master key mKeyIdx. Up to 16 result bytes are written into a
     * buffer, and the first result bytes are returned when result is positive. Otherwise the
     * result is null.
     */
    @Override
    public byte[] injectTr31Key(int mKeyIdx, byte[] tr31Data) {
        Logger2.debug("injectTR31WK", new Object[0]);
        Logger2.debug("mKeyIdx:{} tr31Data:{}", mKeyIdx, HexConverter.bytesToHex(tr31Data));
        byte[] pucComponent = new byte[16];
        int result = PinPadNative.injectTr31(mKeyIdx, tr31Data, pucComponent);
        Logger2.debug("injectTR31WK result:{}", result);
        // A result of 0 or less gives null. Otherwise the output is cut to the returned length.
        return result > 0 ? Arrays.copyOf(pucComponent, result) : null;
    }

    /**
     * Injects an IPEK with its KSN into DUKPT slot 0 to 19 with pinpad command 19, under key
     * encryptKeyIdx. Returns -2 or -7002 from the checks, -7010 when the device cannot be opened,
     * and 0 or -1 from the command.
     */
    @Override
    public int injectIpek(int encryptKeyIdx, int offset, byte[] ipekAndKsn) {
        if (ipekAndKsn == null || ipekAndKsn.length <= 0 || encryptKeyIdx < 0 || offset < 0) {
            return -2;
        }
        // The slot must be below both MAX_PIN_LENGTH and 20.
        if (offset >= (KeyIndexHelper.MAX_PIN_LENGTH) || offset >= 20) {
            return -7002;
        }
        try {
            int devId = 0;
            int handle[] = new int[1 + 9];
            int ret = Ddi.ddi_pinpad_opendevice(devId, handle);// 打开设备
            Logger2.debug("ddi_pinpad_opendevice ret:{}", ret);
            if (ret != 0) {
                return -7010;
            }
            byte[] sendData = new byte[512];

            // TLV layout: tag 1 is the encrypting key index, tag 2 the group, tag 3 the index
            // within the group, and tag 4 the IPEK and KSN with a 2-byte length.
            sendData[0] = 0x01;
            sendData[1] = 0x00;
            sendData[2] = 0x01;
            sendData[3] = (byte) encryptKeyIdx;

            sendData[4] = 0x02;
            sendData[5] = 0x00;
            sendData[6] = 0x01;
            // Example: offset 12 gives group 1 and index 2, and offset 4 gives group 0 and index
            // 4.
            sendData[7] = (offset < 10) ? (byte) 0x00 : 0x01;
            sendData[8] = 0x03;
            sendData[9] = 0x00;
            sendData[10] = 0x01;
            sendData[11] = (offset < 10) ? (byte) offset : (byte) (offset - 10);
            sendData[12] = 0x04;
            //ipek
            byte[] byteLen = ByteUtil.shortToBytes((short) ipekAndKsn.length);
            sendData[13] = byteLen[0];//长度
            sendData[14] = byteLen[1];
            System.arraycopy(ipekAndKsn, 0, sendData, 15, ipekAndKsn.length);
            // Total length is 15 header bytes plus the payload.
            int sendDataLen = 15 + ipekAndKsn.length;
            Logger2.debug("injectIpekWithTR31 Len:{} data:{}", sendDataLen, HexConverter.bytesToHex(Arrays.copyOf(sendData, sendDataLen)));
            // No response is expected, so empty arrays are passed for it.
            ret = Ddi.ddi_pinpad_deal_cmd(handle[0], 19, 1, sendDataLen, sendData, new int[0], new byte[0]);
            Logger2.debug("ddi_pinpad_deal_cmd ret:{}", ret);
            int closeRet = Ddi.ddi_pinpad_closedevice(devId, handle);// 关闭设备
            Logger2.debug("ddi_pinpad_closedevice ret:{}", closeRet);
            return (ret == 0) ? 0 : -1;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * HMAC over message with master key tmkIndex using pinpad command 21. If needed, the database
     * record is created from the device check. Returns the response after a 3-byte header, or
     * null.
     */
    @Override
    public byte[] calculateHmac(int tmkIndex, byte[] message) {
        if (message == null || message.length <= 0 || tmkIndex < 0 || tmkIndex > KeyIndexHelper.MAX_PIN_LENGTH) {
            return null;
        }
        try {
            int devId = 0;

            // Unlike the other backfills, there is no innerKeyEnabled check before the device
            // check.
            KeyDatabaseSession db=new KeyDatabaseSession();
            KeyRecord rec = db.findRecord(tmkIndex);
            if (rec == null) {
                Ddi.ddi_innerkey_open();
                int r=Ddi.checkInnerKey(0,tmkIndex);
                Ddi.ddi_innerkey_close();
                if (r == 0) {
                    Logger2.debug("\u5e95\u5c42\u5b58\u5728\u7d22\u5f15\u4e3a{}\u7684\u4e3b\u5bc6\u94a5\uff0c\u63d2\u5165\u6570\u636e\u5e93",tmkIndex);
                    rec=new KeyRecord(tmkIndex,tmkIndex,0);
                    db.saveRecord(rec);
                } else {
                    db.close();
                    return null;
                }
            }
            db.close();

            int handle[] = new int[1 + 9];
            int ret = Ddi.ddi_pinpad_opendevice(devId, handle);// 打开设备
            Logger2.debug("ddi_pinpad_opendevice ret:{}", ret);
            if (ret != 0) {
                return null;
            }
            // TLV: tag 1 is the TMK index, tag 2 is 0, and tag 3 is the message with a 2-byte
            // length starting at offset 11.
            byte[] sendData = new byte[512];
            sendData[0] = 0x01;
            sendData[1] = 0x00;
            sendData[2] = 0x01;
            sendData[3] = (byte) tmkIndex;          // TMK密钥索引
            sendData[4] = 0x02;
            sendData[5] = 0x00;
            sendData[6] = 0x01;
            sendData[7] = 0x00;
            sendData[8] = 0x03;
            byte[] byteLen = ByteUtil.shortToBytes((short) message.length);   // message Len
            sendData[9] = byteLen[0];//长度
            sendData[10] = byteLen[1];
            System.arraycopy(message, 0, sendData, 11, message.length);
            // 1 + 1 + 3 + 3 + 3 adds up to 11, so the length is 11 + message.length. For example,
            // a 32-byte message gives 43.
            int sendDataLen = 1 + 1 + 3 + 3 + 3 + message.length;
            Logger2.debug("HMAC Len:{} data:{}", sendDataLen, HexConverter.bytesToHex(Arrays.copyOf(sendData, sendDataLen)));
            byte[] tmpResult = new byte[256];
            int iResultLen[] = new int[1];
            ret = Ddi.ddi_pinpad_deal_cmd(handle[0], 21, 1, sendDataLen, sendData, iResultLen, tmpResult);
            Logger2.debug("ddi_pinpad_deal_cmd ret:{}", ret);
            if (ret != 0) {
                Logger2.debug("ddi_pin_input_cancel result:{}", ret);
                Ddi.ddi_pinpad_closedevice(devId, handle);
                return null;
            }
            Logger2.debug("HAMC tmpResult {}", HexConverter.bytesToHex(tmpResult));
            Logger2.debug("HAMC len {}", iResultLen[0]);
            int resultLen = iResultLen[0];
            // The response must be longer than its 3-byte header. The HMAC is everything after the
            // header, up to the reported length.
            if (resultLen > 3) {
                byte[] hamc = new byte[resultLen - 3];
                System.arraycopy(tmpResult, 3, hamc, 0, resultLen - 3);
                ret = Ddi.ddi_pinpad_closedevice(devId, handle);// 关闭设备
                Logger2.debug("ddi_pinpad_closedevice ret:{}", ret);
                return hamc;
            } else {
                Ddi.ddi_pinpad_closedevice(devId, handle);
                return null;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Loads a working key under a master key with pinpad command 21 (sparam 2), in the slot layout
     * mKeyIdx*4 + usage offset. The command has the master index, mode, slot, key, an optional CBC
     * IV and a 16-byte zero check field. The record is saved only after the device accepted it.
     */
    @Override
    public int writeWorkingKey(int keyIndex, KeyUsage keyType, byte[] macKey, int macKeyLength) {
        if (macKey == null || macKey.length <= 0 || keyIndex < 0) {
            return -2;
        }
        if (macKeyLength < 8) {
            return -7008;
        }
        if ((macKeyLength % 8) > 0) {
            return -7008;
        }
        if (macKeyLength > macKey.length) {
            return -7008;
        }
        if (keyIndex >= KeyIndexHelper.MAX_PIN_LENGTH) {
            return -7002;
        }

        try {
            String macKeyStr = HexConverter.toHex(macKey);
            Logger2.debug("writeWKey keyData {},keyType {}", macKeyStr, keyType);
            // If needed, the master record is backfilled from the device check, and this requires
            // the new interface.
            KeyDatabaseSession db=new KeyDatabaseSession();
            KeyRecord rec = db.findRecord(keyIndex);
            if (rec == null) {
                if (!innerKeyEnabled) {
                    db.close();
                    return -7001;
                }
                Ddi.ddi_innerkey_open();
                int r=Ddi.checkInnerKey(0,keyIndex);
                Ddi.ddi_innerkey_close();
                if (r == 0) {
                    Logger2.debug("\u5e95\u5c42\u5b58\u5728\u7d22\u5f15\u4e3a{}\u7684\u4e3b\u5bc6\u94a5\uff0c\u63d2\u5165\u6570\u636e\u5e93",keyIndex);
                    rec=new KeyRecord(keyIndex,keyIndex,0);
                    db.saveRecord(rec);
                } else {
                    db.close();
                    return -7001;
                }
            }

            // An innerkey session stays open for the whole command and is closed on each exit
            // path.
            Ddi.ddi_innerkey_open();
            // each master key index owns four working key slots
            int offset=keyIndex*4;
            if (keyType == KeyUsage.MACKEY) {
                rec.setMacKeyIndex(offset);
                Logger2.debug("wKey is tak,idx {}",offset);
            } else if (keyType == KeyUsage.PINKEY) {
                offset++;
                rec.setPinKeyIndex(offset);
                Logger2.debug("wKey is tpk,idx {}",offset);
            } else if (keyType == KeyUsage.TDKEY) {
                offset+=2;
                rec.setTdKeyIndex(offset);
                Logger2.debug("wKey is tdk,idx {}",offset);
            } else {
                offset+=3;
                rec.setEncryptionKeyIndex(offset);
                Logger2.debug("wKey is tek,idx {}",offset);
            }
            int ret;
            // The pinpad device handle goes into slot 0.
            int handle[] = new int[1 + 9];
            int devId = 0;
            ret = Ddi.ddi_pinpad_opendevice(devId, handle);// 打开设备
            Logger2.debug("ddi_pinpad_opendevice ret:{}", ret);
            if (ret != 0) {
                db.close();
                Ddi.ddi_innerkey_close();
                return -1;
            }
            // Fixed TLVs: tag 1 is the master index, tag 2 is 0, tag 5 is the mode (1 CBC, 0 ECB),
            // tag 6 is the slot, tag 7 is 0, and tag 8 is the key with a 2-byte length from offset
            // 21.
            byte[] sendData = new byte[512];
            sendData[0] = 0x01;
            sendData[1] = 0x00;
            sendData[2] = 0x01;
            sendData[3] = (byte) rec.getMasterKeyIndex();   // TMK加密wk的密钥索引
            sendData[4] = 0x02;
            sendData[5] = 0x00;
            sendData[6] = 0x01;
            sendData[7] = 0x00;
            sendData[8] = 0x05;
            sendData[9] = 0x00;
            sendData[10] = 0x01;
            // The mode byte comes from the cipherMode field.
            if (cipherMode == PinBlockMode.CBC)
                sendData[11] = 0x01;
            else
                sendData[11] = 0x00;
            sendData[12] = 0x06;
            sendData[13] = 0x00;
            sendData[14] = 0x01;
            sendData[15] = (byte) offset;  // 工作密钥索引
            sendData[16] = 0x07;
            sendData[17] = 0x00;
            sendData[18] = 0x01;
            sendData[19] = (byte) 0x00;
            sendData[20] = 0x08;
            byte[] byteLen = ByteUtil.shortToBytes((short) macKeyLength);   // macKey Len
            sendData[21] = byteLen[0];//长度
            sendData[22] = byteLen[1];
            System.arraycopy(macKey, 0, sendData, 23, macKeyLength);

            // Example: a 16-byte key in ECB gives 39 bytes before the check field.
            int sendDataLen = 23 + macKeyLength;
            // In CBC, tag 9 adds 11 bytes: an 8-byte IV, which is zero when iv is missing or
            // shorter than 8. The field then keeps that zero IV.
            if (cipherMode == PinBlockMode.CBC) {
                if (iv == null || iv.length < 8) {
                    iv = new byte[8];
                    Arrays.fill(iv, (byte) 0x00);
                }
                sendDataLen += (3 + 8);
                sendData[sendDataLen - 3 - 8] = 0x09;
                sendData[sendDataLen - 3 - 8 + 1] = 0x00;
                sendData[sendDataLen - 3 - 8 + 2] = 0x08;
                System.arraycopy(iv, 0, sendData, sendDataLen - 8, 8);
            }


            // Tag 10 is always 16 zero bytes. For example, the total is 39 + 19 = 58 in ECB and 50
            // + 19 = 69 in CBC for a 16-byte key.
            int CheckValueLen = 16;
            byte[] checkdata = new byte[CheckValueLen];
            Arrays.fill(checkdata, (byte) 0x00);

            // The check field starts right after the key or IV, at sendDataLen.
            sendData[sendDataLen] = 0x0A;
            sendData[sendDataLen + 1] = 0x00;
            sendData[sendDataLen + 2] = (byte) CheckValueLen;
            System.arraycopy(checkdata, 0, sendData, sendDataLen + 3, checkdata.length);
            sendDataLen += (3 + CheckValueLen);
            Logger2.debug("wk Len:{} data:{}", sendDataLen, HexConverter.bytesToHex(Arrays.copyOf(sendData, sendDataLen)));
            byte[] tmpResult = new byte[256];
            int iResultLen[] = new int[1];
            // The response goes to tmpResult and is only logged. Only ret decides success.
            ret = Ddi.ddi_pinpad_deal_cmd(handle[0], 21, 2, sendDataLen, sendData, iResultLen, tmpResult);
            Logger2.debug("ddi_pinpad_deal_cmd ret:{}", ret);
            Logger2.debug("ddi_pinpad_deal_cmd tmpResult:{}", HexConverter.bytesToHex(tmpResult));

            if (ret != 0) {
                db.close();
                Ddi.ddi_pinpad_closedevice(devId, handle);
                Ddi.ddi_innerkey_close();
                return -1;
            }
            // The record with the new slot is saved only after the device accepted the key.
            db.saveRecord(rec);
            db.close();

            ret = Ddi.ddi_pinpad_closedevice(devId, handle);// 关闭设备
            Logger2.debug("ddi_pinpad_closedevice ret:{}", ret);
            Ddi.ddi_innerkey_close();
            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }
}
