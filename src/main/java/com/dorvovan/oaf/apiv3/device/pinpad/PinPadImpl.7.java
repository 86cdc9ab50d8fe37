package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.ByteUtil;
import com.dorvovan.common.Logger2;
import com.xinguodu.ddiinterface.Ddi;
import com.xinguodu.pincontrol.PinControl;
import java.util.Arrays;
import java.util.Timer;
import keyindex.KeyIndexEntry;
import keystore.KeyDatabase;

/**
 * PinPad backed by native Ddi calls or an external key manager. Native calls catch
 * NoSuchMethodError and UnsatisfiedLinkError along with Exception, so a missing native library
 * yields an error return rather than a crash.
 */
class PinPadImpl implements PinPad {
    private PinControl pinControl = null;
    private Timer timer;
    private boolean initialized;
    private boolean innerKeyEnabled = false;
    private EncryptAlgorithm algorithm = EncryptAlgorithm.DES;
    private KeyAlgorithm dukptAlgorithm = KeyAlgorithm.DES;
    private DukptAesKeyType dukptKeyType = null;
    private RandomMode randomMode;
    private EditKey deviceConfig;
    private DisplayMode displayMode;
    private PadMode padMode;
    private PinBlockMode cipherMode = PinBlockMode.ECB;
    private byte[] iv;
    private KeySource keySource;
    private PinPadKeyManager externalHandler;
    private InputCallback callback;
    private ExtInputListener extInputListener;
    private int state = 0;

    @Override
    public int inputPinExt(int type, int min, int len, String pan, int timeOut, ExtInputListener listener) {
        byte[] cardNum = new byte[8];
        if (min < 4 || len > 12) {
            Logger2.error("inputPinExt pan err");
            return -2;
        }

        if (pan == null || pan.length() < 13) {
            Logger2.error("inputPinExt pan err");
            return -2;
        }

        // The external pad path accepts no DUKPT; it only forwards algorithm to externalHandler.
        if (algorithm == EncryptAlgorithm.DUKPT) {
            Logger2.error("Not support dukpt");
            return -2;
        }

        // Wraps the caller's listener so the in-progress marker extInputListener is cleared once a
        // result arrives. isAvailable reads this marker.
        extInputListener = new ExtInputListener() {
            @Override
            public void onInputResult(int retCode, byte[] pinData) {
                // report the device's -6 as -7004, the same code cancelInput sends
                if (retCode == -6) {
                    retCode = -7004;
                }
                listener.onInputResult(retCode, pinData);
                extInputListener = null;
            }

            @Override
            public void onSendKey(byte b) {

            }
        };

        // Takes the 12 PAN digits before the last one and packs them as 6 bytes into
        // cardNum[2..7], leaving cardNum[0..1] zero. For "4111111111111111", substring(3, 15) is
        // "111111111111", so cardNum becomes 00 00 11 11 11 11 11 11.
        System.arraycopy(ByteUtil.hexToBytes(pan.substring(pan.length() - 13, pan.length() - 1)), 0, cardNum, 2, 6);

        int ret = externalHandler.inputOnlinePin(type, algorithm, min, len, cardNum, timeOut, extInputListener);
        Logger2.debug("inputPinExt {}", ret);
        return ret;
    }

    @Override
    public boolean isAvailable() {
        try {
            // Input counts as in progress while a callback and timer are both set, or while an
            // external-pad listener is pending.
            if ((callback != null && timer != null) || extInputListener != null) {
                return true;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean cancelInput() {
        try {
            stopPinInput();

            // The callback is dropped after onError so the same input cannot be reported as
            // cancelled twice.
            if (callback != null) {
                callback.onError(-7004);
                callback = null;
            }

            if (keySource == KeySource.EXTERNAL) {
                Logger2.debug("cancel ext pin pad");
                externalHandler.cancelPinInput();
                // This goes through the wrapper, which forwards -7004 to the caller and clears
                // extInputListener.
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

    @Override
    public int generateRandom(byte[] bytes) {
        try {
            // Fills the whole array. Null or empty gives -2, and a native failure gives -1.
            if (bytes == null || bytes.length == 0) {
                return (-2);
            }

            if (Ddi.ddi_security_rand(bytes.length, bytes) != 0) {
                return (-1);
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return (-1);
        }

        return (0);
    }

    @Override
    public byte[] wrapWorkKey(int index, byte[] tk, int keyLen) {
        try {
            byte[] waitEncryptData = null;
            byte[] srcKey = null;
            boolean isAddZero = false;
            // where the encrypted block is written back into srcKey
            int encryptOffset = 0;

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
                case DES: {
                    if (tk.length < 9 || keyLen < 9) {
                        return null;
                    }

                    if (tk.length < keyLen) {
                        return null;
                    }

                    srcKey = Arrays.copyOfRange(tk, 0, keyLen);
                    // For an 8-byte DES block, the 8 bytes ending just before the last key byte
                    // are encrypted in place. With keyLen 16, bytes 7..14 are encrypted and byte
                    // 15 is kept as is.
                    encryptOffset = srcKey.length - 9;
                    waitEncryptData = Arrays.copyOfRange(srcKey, encryptOffset, srcKey.length - 1);
                    break;
                }
                case AES: {
                    srcKey = Arrays.copyOfRange(tk, 0, keyLen);
                    // A key shorter than 17 bytes has all but its last byte copied into a
                    // 0xff-filled 16-byte block. The result is then 17 bytes: the 16 encrypted
                    // bytes followed by the key's last byte.
                    if (tk.length < 17) {
                        isAddZero = true;
                        waitEncryptData = new byte[16];
                        Arrays.fill(waitEncryptData, (byte) 0xff);
                        System.arraycopy(srcKey, 0, waitEncryptData, 0, srcKey.length - 1);
                    } else {
                        // With keyLen 33, encryptOffset is 16, so bytes 16..31 are encrypted and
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

            // The block is encrypted under the TD key stored at index, using the current
            // algorithm.
            byte[] result = cryptByAlgMode(index, KeyType2.TDKEY, waitEncryptData, waitEncryptData.length, CipherMode.ENCRYPT);
            if (result != null) {
                if (isAddZero) {
                    byte[] nativeBytes = new byte[17];
                    System.arraycopy(result, 0, nativeBytes, 0, result.length);
                    nativeBytes[nativeBytes.length - 1] = srcKey[srcKey.length - 1];
                    return nativeBytes;
                } else {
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

        this.iv = iv;
    }

    @Override
    public void setPinListener(RandomMode randomMode) {

        if (randomMode == null) {
            return;
        }

        this.randomMode = randomMode;
    }

    @Override
    public void setPinMode(EditKey editKey) {

        if (editKey == null) {
            return;
        }

        deviceConfig = editKey;

        try {
            // CLEAR maps to 0 and any other mode to 1. The field is kept even if the native call
            // fails.
            Ddi.ddi_pin_set_clear_mode(EditKey.CLEAR.equals(editKey) ? 0 : 1);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setEventHandler(DisplayMode displayMode) {
        if (displayMode == null) {
            return;
        }

        this.displayMode = displayMode;
    }

    @Override
    public void setStatusListener(PadMode padMode) {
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

    /**
     * Unlike the other setters, null is accepted here; AES DUKPT inject and encrypt then fail
     * until a type is set.
     */
    @Override
    public void setAesKeyType(DukptAesKeyType keyType) {
        dukptKeyType = keyType;
    }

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

            // Checks run in this order: bad arguments give -2, disabled inner keys give -1, and an
            // index above 19 gives -7002.
            if (!innerKeyEnabled) {
                return -1;
            }

            if (index > 19) {
                return -7002;
            }

            int groupIndex;
            int dukptIndex;

            // Indexes 0..19 are split into two groups of ten. Index 13 becomes group 1, slot 3.
            if (index < 10) {
                groupIndex = 0;
                dukptIndex = index;
            } else {
                groupIndex = 1;
                dukptIndex = index - 10;
            }

            // A DES DUKPT KSN is 10 bytes and an AES one is 12. A longer ksn is cut to its first
            // bytes. A shorter one is right-aligned after 0xff padding: an 8-byte ksn gives FF FF
            // followed by the 8 bytes.
            int ksnCopyLen = 10;

            if (dukptAlgorithm == KeyAlgorithm.AES) {
                ksnCopyLen = 12;
            }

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

                // The AES path is given ksn as passed; nativeKsn is used only by the native DES
                // inject below.
                ret = DukptCrypto.injectKey(groupIndex, dukptIndex, type, dukptKey, keyLen, ksn, dukptKeyType);
            } else {
                Ddi.ddi_dukpt_open();
                ret = Ddi.ddi_dukpt_inject((byte) groupIndex, (byte) dukptIndex, DukptKeyType.BDK.equals(type) ? 2 : 1, Arrays.copyOfRange(dukptKey, 0, keyLen), (byte) keyLen, nativeKsn, (byte) nativeKsn.length);
                Ddi.ddi_dukpt_close();
            }

            Logger2.debug("dukpt key inject return:{}", ret);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }

        // Any nonzero native or DukptCrypto result is reported as -1.
        if (ret == 0) {
            return (0);
        } else {
            return (-1);
        }
    }

    @Override
    public int dealWorkKeyCmd(int dukptIndex, int wkIndex, KeyType2 type, DukptKeyType dukptKeyTypeEnum, CipherMode calcMode,
                              byte[] dukptWorkKey, byte[] ksn) {

        if (dukptIndex < 0 || dukptKeyTypeEnum == null || wkIndex < 0 || dukptWorkKey == null || ksn == null || calcMode == null) {
            return -2;
        }

        int ret;
        try {
            int cmdId = 0xf;
            int keyLen = dukptWorkKey.length;
            Logger2.debug("dukptKeyIdx:{} decKeyIdx:{} DukptKeyTypeEnum:{} keyLen:{}", dukptIndex, wkIndex, dukptKeyTypeEnum, keyLen);
            Logger2.debug("WorkKeyTypeEnum:{} CalcModeEnum:{} KSN:{}", type, calcMode, ByteUtil.bytesToHex(ksn));

            // Only 16- or 24-byte DUKPT work keys are accepted.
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

            // Flag bytes: byte 3 holds the algorithm code (AES 4, SM4 3, otherwise 0). Byte 0
            // holds the mode bits (ECB decrypt 0x80, CBC encrypt 0x40, CBC decrypt 0xC0). Byte 2
            // is set to 1 only when a work key type is given.
            byte[] crypt = new byte[4];
            Arrays.fill(crypt, (byte) 0);

            if (this.algorithm == EncryptAlgorithm.AES) {
                crypt[3] = 0x04;
            } else if (this.algorithm == EncryptAlgorithm.SM4) {
                crypt[3] = 0x03;
            } else {
                crypt[3] = 0x00;
            }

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
                Logger2.debug("CipherModeEnum " + calcMode + " is not support");
                return -7999;
            }

            int realIdx = wkIndex;
            // With a type, wkIndex is looked up in the key database and replaced by that key's
            // stored index. Without a type, wkIndex is sent unchanged.
            if (type != null) {
                crypt[2] = 1;
                KeyDatabase keyDatabase = new KeyDatabase();
                KeyIndexEntry keyIndexEntry = keyDatabase.queryKeyIndex(wkIndex);
                keyDatabase.close();
                if (keyIndexEntry == null) {
                    return (-7001);
                }

                if (type == KeyType2.MACKEY) {
                    realIdx = keyIndexEntry.getMacKeyIndex();
                } else if (type == KeyType2.TDKEY) {
                    realIdx = keyIndexEntry.getTdKeyIndex();
                } else if (type == KeyType2.PINKEY) {
                    realIdx = keyIndexEntry.getPinKeyIndex();
                } else {
                    realIdx = keyIndexEntry.getOtherKeyIndex();
                }

                Logger2.debug("realIdx {}", realIdx);
            }

            byte[] cryptParam = ByteUtil.intToBytes(realIdx);
            // A caller IV is checked only in CBC: 16 bytes for AES/SM4, 8 for DES. Otherwise a
            // zero block of that size is stored in the iv field, and it stays there for later
            // calls.
            if (iv != null && this.cipherMode != PinBlockMode.ECB) {
                Logger2.debug("mIv:{} mIv.length:{}", ByteUtil.bytesToHex(iv), iv.length);
                if ((algorithm == EncryptAlgorithm.AES || algorithm == EncryptAlgorithm.SM4) && iv.length != 16) {
                    return -2;
                } else if (algorithm == EncryptAlgorithm.DES && iv.length != 8) {
                    return -2;
                }

            } else {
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

            // This command always sends a 10-byte KSN, whatever dukptAlgorithm is.
            int ksnCopyLen = 10;

            byte[] nativeKsn = new byte[ksnCopyLen];
            if (ksn.length >= ksnCopyLen) {
                System.arraycopy(ksn, 0, nativeKsn, 0, ksnCopyLen);
            } else {
                Arrays.fill(nativeKsn, (byte) 0xff);
                System.arraycopy(ksn, 0, nativeKsn, ksnCopyLen - ksn.length, ksn.length);
            }

            int pos = 0;
            // The layout is type, group, slot, key length, key, KSN length, KSN. That is 5 single
            // bytes plus the key plus the 10-byte KSN; a 16-byte key gives 31 bytes.
            int dataLen = keyLen + 5 + ksnCopyLen;
            byte[] dataParam = new byte[dataLen];
            // BDK is encoded as 0 here, while injectDukptKey passes 2 for BDK to ddi_dukpt_inject.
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
            int retOpen = Ddi.ddi_pinpad_opendevice(devNo, devHandle);
            Logger2.debug("ddi_pinpad_opendevice ret:{}", retOpen);
            Logger2.debug("ddi_pinpad_opendevice devhandle:{}", devHandle[0]);

            if (retOpen != 0) {
                Logger2.debug("pinpad open device fail");
                return -7999;
            }

            // command entries: tag, 0, length, value (1 flags, 2 key index, 3 IV, 4 DUKPT key data)
            byte[] buffer = new byte[512];
            pos = 0;
            buffer[pos] = 1;
            buffer[pos + 1] = 0;
            buffer[pos + 2] = (byte) crypt.length;
            pos += 3;
            System.arraycopy(crypt, 0, buffer, pos, crypt.length);
            pos += crypt.length;
            buffer[pos++] = 2;
            buffer[pos++] = 0;

            // Each length is written as a single byte, so every value must stay under 256 bytes.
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

            int dataLenRet = pos;

            byte[] dataResult = new byte[128];
            int[] dataReturn = new int[1];
            Logger2.debug("DataLen:{} data:{}", dataLenRet, ByteUtil.bytesToHex(buffer));

            int sparam = 1;

            ret = Ddi.ddi_pinpad_deal_cmd(devHandle[0], cmdId, sparam, dataLenRet, buffer, dataReturn, dataResult);
            Logger2.debug("deal cmd ret:{}", ret);

            // The device is closed only after a successful open; an open failure returns -7999
            // before this point.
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

            // AES counters are kept by DukptCrypto under the full index. The native path advances
            // the counter of the split group/slot by one.
            if (dukptAlgorithm == KeyAlgorithm.AES) {
                DukptCrypto.addKsnCount(index);
                return;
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

            Ddi.ddi_dukpt_open();
            Ddi.ddi_dukpt_add_ksncnt(groupIndex, dukptIndex, (byte) 1);

            Ddi.ddi_dukpt_close();
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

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

            // The native path always returns a 10-byte buffer when ddi_dukpt_getksn returns 0.
            result = new byte[10];

            int[] ksnLen = new int[1];

            Ddi.ddi_dukpt_open();

            ret = Ddi.ddi_dukpt_getksn(groupIndex, dukptIndex, ksnLen, result);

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

    @Override
    public byte[] encryptDukpt(int index, MessageDirection direction, byte[] data, int dataLen) {
        // Shortcut for ECB with no IV.
        return encryptDukptData(index, direction, data, dataLen, BlockMode.ECB, null);
    }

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

            // AES DUKPT takes the full 0..19 index; only the native path splits it into group and
            // slot.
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

            // Data is zero-padded up to a multiple of 8 bytes. dataLen 13 gives 16, and the result
            // array has that padded length.
            int filledLen = (dataLen + 7) / 8 * 8;
            result = new byte[filledLen];
            byte[] bytes = new byte[filledLen];
            System.arraycopy(data, 0, bytes, 0, dataLen);

            Ddi.ddi_dukpt_open();

            // Block mode ECB is sent as 0 and any other as 1. Direction REQUEST is sent as 0 and
            // any other as 1.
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

    /**
     * Receives key events and errors from native PIN entry; cancelInput sends -7004 through
     * onError.
     */
    interface InputCallback {
        void onSendKey(byte key);

        void onError(int e);
    }

}
