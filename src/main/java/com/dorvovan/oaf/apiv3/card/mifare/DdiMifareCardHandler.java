/*
 * Carries out Mifare block commands on the contactless reader by calling the native Ddi rf
 * functions. Each method checks its request, casts the block number to a byte and makes one Ddi
 * call. It then maps the native status to this layer's codes: 0 for success, -4 for Ddi -7, -2 for
 * bad input or Ddi -6, and a generic failure code otherwise. Linkage errors from the native
 * library are caught along with exceptions, so a missing or mismatched library gives a failure
 * code or null.
 */
package com.dorvovan.oaf.apiv3.card.mifare;

import android.content.Context;
import android.text.TextUtils;

import codec.HexConverter;
import com.dorvovan.common.ByteUtil;
import com.dorvovan.common.Logger2;
import com.xinguodu.ddiinterface.Ddi;
import com.xinguodu.ddiinterface.struct.MifareAuthParams;

import java.util.Arrays;

class DdiMifareCardHandler implements MifareCardHandler {

    private final String serviceName = "M1CardHandlerService";
    private Context context;

    DdiMifareCardHandler(Context context) {
        this.context = context;
    }

    /**
     * Returns the serial number as hex text, which is the form authenticate expects in serialNo,
     * or null on any failure.
     */
    @Override
    public String readSerialNo() {
        try {
            // For example, rsp[0] = 4 makes the copy below take bytes 1 to 4, giving 8 hex
            // characters.
            byte[] rsp = new byte[64];
            int retCode = Ddi.rfGetSerialNo(rsp);
            // Every non-zero status becomes null, so callers cannot tell the native failure codes
            // apart.
            if (retCode != 0) {
                return null;
            } else {
                // the first byte holds the length of the serial number that follows
                return HexConverter.toHex(Arrays.copyOfRange(rsp, 1, 1 + rsp[0]));
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Authenticates one block with key A or B and the given key bytes. It returns 0 on success; -2
     * for a null or incomplete request or Ddi -6; -4 for Ddi -7; and -10301 for any other Ddi
     * status or a thrown error. This generic code differs from the -1 that the block methods use.
     */
    @Override
    public int authenticate(MifareAuthRequest request) {
        if (request == null) {
            return -2;
        }

        try {
            KeyType keyType = request.keyType;
            String serialNo = request.serialNo;
            int blkNo = request.blockNo;
            byte[] pwd = request.password;

            // Block numbers above 255 would not fit the byte sent to Ddi, so they are rejected
            // before any native call.
            if (blkNo > 255 || keyType == null) {
                return -2;
            }
            if (TextUtils.isEmpty(serialNo) || pwd == null) {
                return -2;
            }
            Logger2.debug("keyType:" + keyType + "\nserialNo:" + serialNo + "\n" + "blkNo:" + blkNo);

            MifareAuthParams auth = new MifareAuthParams();
            // 0x60 selects key A, 0x61 key B
            if (keyType == KeyType.KEYTYPE_A) {
                auth.setKeyType((byte) 0x60);
            } else {
                auth.setKeyType((byte) 0x61);
            }
            auth.setBlockNo((byte) blkNo);
            auth.setPassword(pwd);
            // serialNo is parsed back from hex; for example, "04A1" becomes the two bytes 0x04 and
            // 0xA1.
            byte[] serialNoBytes = HexConverter.hexToBytes(serialNo);
            auth.setSerialNo(serialNoBytes);

            int retCode = Ddi.rfMfAuth(auth);
            Logger2.debug("ddi_rf_ioctl_Mf_Auth return:{}", retCode);
            // The same mapping of -7 to -4 and -6 to -2 repeats in every block method, so change
            // them together.
            if (retCode == -7) {
                return -4;
            } else if (retCode == -6) {
                return -2;
            } else if (retCode != 0) {
                return -10301;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -10301;
        }
        return 0;
    }

    /**
     * Reads one block into a new 16-byte array and stores it in request.data only on success. It
     * returns 0; -2 for a null request, a block above 255 or Ddi -6; -4 for Ddi -7; Ddi status 8
     * unchanged; and -1 for any other status or a thrown error.
     */
    @Override
    public int readBlock(MifareBlockRequest request) {
        if (request == null) {
            return -2;
        } else {
            try {
                int blkNo = request.blockNo;
                // A new array is made on each call and handed to the request by reference, so a
                // later read never overwrites an earlier result.
                byte[] blkValue = new byte[16];

                if (blkNo > 255) {
                    return -2;
                } else {
                    int retCode = Ddi.rfReadRaw((byte) blkNo, blkValue);
                    Logger2.debug("ddi_rf_ioctl_readRaw return:{}", retCode);
                    if (retCode == 0) {
                        String blkValueStr = HexConverter.toHex(blkValue);
                        Logger2.debug("blkValue:{}", blkValueStr);
                        request.setData(blkValue);
                        return 0;
                    }else if (retCode == -7) {
                        return -4;
                    } else if (retCode == -6) {
                        return -2;
                    } else if (retCode == 8) {
                        return retCode;
                    } else {
                        return -1;
                    }
                }
            } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
                e.printStackTrace();
                return -1;
            }
        }
    }

    /**
     * Reads the value held in one block. The one-element array receives the int from the native
     * call, and it is copied to request.value only on success. Status codes are as in readBlock.
     */
    @Override
    public int readValue(MifareBlockRequest request) {
        if (request == null) {
            return -2;
        } else {
            try {
                int blkNo = request.blockNo;
                int[] ret = new int[1];

                if (blkNo > 255) {
                    return -2;
                } else {
                    int retCode = Ddi.rfReadValue((byte) blkNo, ret);
                    Logger2.debug("ddi_rf_ioctl_readValue return:{}", retCode);
                    if (retCode == 0) {
                        Logger2.debug("blkValue:{}", ret[0]);
                        request.setValue(ret[0]);
                        return 0;
                    }else if (retCode == -7) {
                        return -4;
                    } else if (retCode == -6) {
                        return -2;
                    } else if (retCode == 8) {
                        return retCode;
                    } else {
                        return -1;
                    }
                }
            } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
                e.printStackTrace();
                return -1;
            }
        }
    }

    /**
     * Writes request.data to one block. A null or empty array returns -2 before any native call;
     * otherwise the array goes to rfWriteRaw as given, whatever its length. Status codes are as in
     * readBlock.
     */
    @Override
    public int writeBlock(MifareBlockRequest request) {
        if (request == null) {
            return -2;
        } else {
            try {
                int blkNo = request.blockNo;
                byte[] data = request.getData();

                if (blkNo > 255 || data == null) {
                    return -2;
                } else {
                    if (data.length > 0) {
                        int retCode = Ddi.rfWriteRaw((byte) blkNo, data);
                        Logger2.debug("ddi_rf_ioctl_writeRaw return:{}", retCode);
                        if (retCode == 0) {
                            return 0;
                        }else if (retCode == -7) {
                            return -4;
                        } else if (retCode == -6) {
                            return -2;
                        } else if (retCode == 8) {
                            return retCode;
                        } else {
                            return -1;
                        }
                    } else {
                        return -2;
                    }
                }
            } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
                e.printStackTrace();
                return -1;
            }
        }
    }

    /**
     * Writes request.value into one block, so a request whose value was never set writes 0. Status
     * codes are as in readBlock.
     */
    @Override
    public int writeValue(MifareBlockRequest request) {
        if (request == null) {
            return -2;
        } else {
            try {
                int blkNo = request.blockNo;
                int ret = request.getValue();

                if (blkNo > 255) {
                    return -2;
                } else {
                    int retCode = Ddi.rfWriteValue((byte) blkNo, ret);
                    Logger2.debug("ddi_rf_ioctl_writeValue return:{}", retCode);
                    if (retCode == 0) {
                        return 0;
                    }else if (retCode == -7) {
                        return -4;
                    } else if (retCode == -6) {
                        return -2;
                    } else if (retCode == 8) {
                        return retCode;
                    } else {
                        return -1;
                    }
                }
            } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
                e.printStackTrace();
                return -1;
            }
        }
    }

    /**
     * Changes one value block according to request.operation. It returns -2 for a null request, a
     * null operation, or a block or operand above 255; otherwise the native status is mapped as in
     * readBlock.
     */
    @Override
    public int updateValue(MifareBlockRequest request) {
        if (request == null) {
            return -2;
        } else {
            try {
                int blkNo = request.blockNo;
                int value = request.operand;
                ValueOperation opMode = request.operation;

                // operand is checked even for INCREMENT and DECREMENT, which do not send it; for
                // example, INCREMENT with operand 300 returns -2 without calling Ddi.
                if (blkNo <= 255 && value <= 255) {
                    if (opMode == null) {
                        return -2;
                    } else {
                        int retCode;
                        int ret;
                        // INCREMENT and DECREMENT take their amount from request.value, not from
                        // operand.
                        if (opMode == ValueOperation.INCREMENT) {
                            ret = request.getValue();
                            retCode = Ddi.rfIncValue((byte) blkNo, ret);
                            Logger2.debug("ddi_rf_ioctl_incValue return:{}", retCode);
                        } else if (opMode == ValueOperation.DECREMENT) {
                            ret = request.getValue();
                            retCode = Ddi.rfDecValue((byte) blkNo, ret);
                            Logger2.debug("ddi_rf_ioctl_decValue return:{}", retCode);
                        } else {
                            // Any non-null operation other than INCREMENT and DECREMENT lands
                            // here. operand is sent as a byte, so 200 goes as 0xC8.
                            retCode = Ddi.rfBackupValue((byte) blkNo, (byte) value);
                            Logger2.debug("ddi_rf_ioctl_baclupValue return:{}", retCode);
                        }

                        if (retCode == 0) {
                            return 0;
                        } else if (retCode == -7) {
                            return -4;
                        } else if (retCode == -6) {
                            return -2;
                        } else if (retCode == 8) {
                            return retCode;
                        } else {
                            return -1;
                        }
                    }
                } else {
                    return -2;
                }
            } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
                e.printStackTrace();
                return -1;
            }
        }
    }
}
