/*
 * Turns transaction settings into one TLV byte block. The fields hold the settings, and reset()
 * sets their defaults. The setters fill them one at a time, or loadFromRequest copies and pads
 * them from an EmvTransactionRequest and then calls buildTlv. buildTlv clears the shared
 * ByteArrayBuilder, trims strings that are too long and appends its tags in a fixed order, so
 * repeated calls give a fresh block. Field values persist between calls unless reset() runs.
 */
package com.dorvovan.oaf.apiv3.emv;

import android.text.TextUtils;

import com.dorvovan.common.ByteArrayBuilder;
import com.dorvovan.common.ByteUtil;
import com.dorvovan.common.TlvUtil;

/**
 * Collects the transaction parameters and encodes them as TLV data.
 */

class EmvTlvBuilder
{
    /**
     * Tag identifiers as hex strings, passed to TlvUtil.append; buildTlv writes them in its own
     * order, not the order listed here.
     */
    private static final String TAG_AMOUNT_AUTHORISED = "9F02";
    private static final String TAG_AMOUNT_OTHER = "9F03";
    private static final String TAG_TRANS_TYPE = "9C";
    private static final String TAG_FLOW_TYPE = "DF7C";
    private static final String TAG_KERNEL_ID     = "DF71";
    private static final String TAG_CARDHOLDER_FLAG = "DF72";
    private static final String TAG_TRANS_SEQUENCE = "9F41";
    private static final String TAG_TRANS_DATE = "9A";
    private static final String TAG_TRANS_TIME = "9F21";
    private static final String TAG_MERCHANT_NAME = "9F4E";
    private static final String TAG_MERCHANT_ID = "9F16";
    private static final String TAG_TERMINAL_ID = "9F1C";
    private static final String TAG_FLAG_SM2 = "BF73";
    private static final String TAG_FLAG_PINLESS = "BF74";
    private static final String TAG_FLAG_CDCVM = "BF75";
    private static final String TAG_FLAG_SIGNATURE = "BF76";
    private static final String TAG_KERNEL_MASK = "BF77";
    private static final String TAG_FLAG_EC = "BF78";

    private byte transType;
    private byte flowType;
    private byte kernelId;
    private boolean cardholderFlag;
    private String transactionSequence;
    private String amount;
    private String otherAmount;
    private String transactionDate;
    private String transactionTime;

    private byte[] merchantName;
    private String merchantId;
    private String terminalId;
    private boolean supportsSm2;
    private boolean supportsPinless;
    private boolean supportsCdcvm;
    private boolean supportsSignature;
    /**
     * Bit set of enabled contactless kernels, one bit per kernel; it has no setter, so only
     * reset() and loadFromRequest change it.
     */
    private int kernelMask;
    private boolean supportsEc;

    /**
     * Shared output buffer, created once in the constructor and cleared by reset() and at the
     * start of every buildTlv.
     */
    private ByteArrayBuilder tlvBuilder;

    EmvTlvBuilder()
    {
        tlvBuilder = new ByteArrayBuilder(256);
        reset();
    }

    private static String padRight(String str, int length, char padChar)
    {
        if (str != null && str.length() >= length) {
            return str;
        }
        if (str == null) {
            str = "";
        }
        StringBuilder builder = new StringBuilder(str);
        while (builder.length() < length) {
            builder.append(padChar);
        }
        return builder.toString();
    }

    /**
     * Prepends padChar until the string reaches length. A string already that long comes back
     * unchanged, and null counts as empty. Example: padLeft("42", 8, '0') gives "00000042", and
     * padLeft(null, 6, '0') gives "000000".
     */
    private static String padLeft(String str, int length, char padChar)
    {
        if (str != null && str.length() >= length) {
            return str;
        }
        if (str == null) {
            str = "";
        }
        StringBuilder builder = new StringBuilder(str);
        while (builder.length() < length) {
            builder.insert(0, padChar);
        }
        return builder.toString();
    }

    /**
     * Restores every setting to its default. amount and otherAmount become null, which makes
     * buildTlv leave out tags 9F02 and 9F03. The other strings become zeros of exactly the length
     * buildTlv keeps, and kernelMask 0xff sets all eight bits.
     */
    void reset()
    {
        amount = null;
        otherAmount = null;
        transType = 0x00;
        flowType = 0x01;
        kernelId = 0x01;
        cardholderFlag = false;
        transactionSequence = "00000000";
        transactionDate = "000000";
        transactionTime = "000000";
        merchantName = new byte[0];
        merchantId = "000000000000000";
        terminalId = "00000000";
        supportsSm2 = false;
        supportsPinless = false;
        supportsCdcvm = false;
        supportsSignature = false;
        supportsEc = false;
        kernelMask = 0xff;

        tlvBuilder.clear();
    }

    public void setSupportsPinless(boolean supportsPinless) {
        this.supportsPinless = supportsPinless;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setOtherAmount(String otherAmount) {
        this.otherAmount = otherAmount;
    }

    public void setTransType(byte transType) {
        this.transType = transType;
    }

    public void setFlowType(byte flowType) {
        this.flowType = flowType;
    }

    public void setKernelId(byte kernelId) {
        this.kernelId = kernelId;
    }

    public void setCardholderFlag(boolean cardholderFlag) {
        this.cardholderFlag = cardholderFlag;
    }

    public void setTransactionSequence(String transactionSequence) {
        this.transactionSequence = transactionSequence;
    }

    public void setTransactionDate(String transactionDate) {
        this.transactionDate = transactionDate;
    }

    public void setTransactionTime(String transactionTime) {
        this.transactionTime = transactionTime;
    }

    public void setMerchantName(byte[] merchantName) {
        this.merchantName = merchantName;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public void setSupportsSm2(boolean supportsSm2) {
        this.supportsSm2 = supportsSm2;
    }

    public void setSupportsCdcvm(boolean supportsCdcvm) {
        this.supportsCdcvm = supportsCdcvm;
    }

    public void setSupportsSignature(boolean supportsSignature) {
        this.supportsSignature = supportsSignature;
    }

    /**
     * Copies a request into the fields and returns the encoded block. A null request returns null
     * and touches no field. It does not call reset(), so fields it sets only under a condition,
     * such as supportsCdcvm and kernelMask, keep values left by earlier setters or calls.
     */
    byte[] loadFromRequest(EmvTransactionRequest request)
    {
        if (request == null) {
            return null;
        }


        int step = request.getCardInterface() == CardInterface.FROM_PICC ? 0x01 : 0x00; // 1 when read from the PICC


        // SIMPLE mode picks kernel id 0x01; every other mode, a null mode included, picks 0x06.
        if (request.getProcessMode() == ProcessMode.SIMPLE) {
            kernelId = 0x01;
        } else {
            kernelId = 0x06;
        }
        cardholderFlag = request.isCvmRequired();

        // Flow type restarts at 0x01 on every call, so a fallback value from an earlier request
        // does not carry over.
        flowType = 0x01;

        // Fallback flow 0x0b applies only to FULL mode on a non-PICC interface. A null interface
        // also counts, because step is then 0.
        if (request.isFallback() && request.getProcessMode() == ProcessMode.FULL && step == 0x00) {
            flowType = 0x0b;
        }

        // Contactless QPASS turns CDCVM support on; any other mode and interface pair leaves the
        // current value as it was.
        if (request.getProcessMode() == ProcessMode.QPASS && step == 0x01) {
            supportsCdcvm = true;
        }

        // Some transaction types use their own flow type
        switch (transType = request.getTransactionType()) {
            // The switch expression stores transType from the request. These cases run after the
            // fallback check and override it: a FULL contact fallback request of type 0x60 ends
            // with flow 0x21, not 0x0b. Type 0x17 outside FULL mode keeps the flow chosen above.
            case 0x17:
                if (request.getProcessMode() == ProcessMode.FULL) {
                    flowType = 0x26;
                }
                break;
            case 0x60:
                flowType = 0x21;
                break;
            case 0x62:
                flowType = 0x22;
                break;
            case 0x63:
                flowType = 0x23;
                break;
            default:
                break;
        }
        // Each string is left-padded with zeros to its tag's width. Longer values pass through
        // unchanged here and are trimmed in buildTlv.
        transactionSequence = padLeft(request.getCardNumber(), 8, '0');
        // Because the assignment inside the test stores the raw value first, a null value leaves
        // amount null, so buildTlv omits 9F02. An empty string stays empty and is still appended.
        // The same holds for otherAmount and 9F03.
        if (!TextUtils.isEmpty(amount = request.getTrack1())) {
            amount = padLeft(request.getTrack1(), 12, '0');
        }
        if (!TextUtils.isEmpty(otherAmount = request.getTrack2())) {
            otherAmount = padLeft(request.getTrack2(), 12, '0');
        }
        transactionDate = padLeft(request.getAmount(), 6, '0');
        transactionTime = padLeft(request.getOtherAmount(), 6, '0');
        merchantName = request.getIccData();

        merchantId = padLeft(request.getTransactionDate(), 15, '0');
        terminalId = padLeft(request.getTransactionTime(), 8, '0');
        // The flag is true only when the algorithm equals CertAlgorithm.SM2. A null algorithm
        // gives false, since equals is called on the constant.
        supportsSm2 = CertAlgorithm.SM2.equals(request.getCryptoAlgorithm());
        supportsPinless = request.isNoCvm();
        supportsSignature = request.isCdaEnabled();

        ContactlessKernel[] kernels;
        // When kernels are listed, the mask is rebuilt from zero with one bit each. Example: QPBOC
        // plus PAYPASS gives 0x05. Unlisted ContactlessKernel values add no bit, and an empty array gives
        // 0.
        if ((kernels = request.getKernels()) != null) {
            // The mask goes back to 0 only inside this block. A request with a null kernel list
            // skips it and keeps the mask built for an earlier request, unless reset() ran in
            // between.
            this.kernelMask = 0;
            for (ContactlessKernel kernel : kernels) {
                switch (kernel) {
                    case QPBOC:
                        kernelMask |= 0x01;
                        break;
                    case PAYWAVE:
                        kernelMask |= 0x02;
                        break;
                    case PAYPASS:
                        kernelMask |= 0x04;
                        break;
                    case AMEX:
                        kernelMask |= 0x08;
                        break;
                    case DISCOVER:
                        kernelMask |= 0x10;
                        break;
                    case JCB:
                        kernelMask |= 0x20;
                        break;
                }
            }
        } // Default kernel mask is 0xff

        supportsEc = request.isOnlinePinSupported();

        return buildTlv();
    }

    /**
     * Encodes the current fields into a fresh byte array. Tags are written in this order: DF71,
     * DF72, DF7C, 9C, 9F41, then 9F02 and 9F03 when not null, then 9A, 9F21, 9F4E, 9F16, 9F1C and
     * the BF73 to BF78 flags. Trimmed strings are written back into the fields, so the trim lasts
     * for later builds.
     */
    byte[] buildTlv()
    {
        tlvBuilder.clear();
        TlvUtil.append(tlvBuilder, TAG_KERNEL_ID, new byte[] {kernelId});
        TlvUtil.append(tlvBuilder, TAG_CARDHOLDER_FLAG, new byte[] {(byte) (cardholderFlag ? 0x01 : 0x00)});
        TlvUtil.append(tlvBuilder, TAG_FLOW_TYPE, new byte[] {flowType});
        TlvUtil.append(tlvBuilder, TAG_TRANS_TYPE, new byte[] {transType});
        // Sequence, amounts, merchant id and terminal id keep their leading characters, while date
        // and time keep their trailing six. Example: a sequence of "123456789" becomes "12345678",
        // while a date of "12345678" becomes "345678".
        if (transactionSequence.length() > 8) {
            transactionSequence = transactionSequence.substring(0, Math.min(8, transactionSequence.length()));
        }
        TlvUtil.append(tlvBuilder, TAG_TRANS_SEQUENCE, ByteUtil.toBcd(transactionSequence));
        if (amount != null) {
            if (amount.length() > 12) {
                amount = amount.substring(0, Math.min(12, amount.length()));
            }
            TlvUtil.append(tlvBuilder, TAG_AMOUNT_AUTHORISED, ByteUtil.toBcd(amount));
        }
        if (otherAmount != null) {
            if (otherAmount.length() > 12) {
                otherAmount = otherAmount.substring(0, Math.min(12, otherAmount.length()));
            }
            TlvUtil.append(tlvBuilder, TAG_AMOUNT_OTHER, ByteUtil.toBcd(otherAmount));
        }
        if (transactionDate.length() > 6) {
            transactionDate = transactionDate.substring(transactionDate.length() - 6, transactionDate.length());
        }
        TlvUtil.append(tlvBuilder, TAG_TRANS_DATE, ByteUtil.toBcd(transactionDate));
        if (transactionTime.length() > 6) {
            transactionTime = transactionTime.substring(transactionTime.length() - 6, transactionTime.length());
        }
        TlvUtil.append(tlvBuilder, TAG_TRANS_TIME, ByteUtil.toBcd(transactionTime));
        TlvUtil.append(tlvBuilder, TAG_MERCHANT_NAME, merchantName);
        if (merchantId.length() > 15) {
            merchantId = merchantId.substring(0, Math.min(15, merchantId.length()));
        }
        // Merchant and terminal ids are sent through toAscii, unlike the numeric fields, which go
        // through toBcd.
        TlvUtil.append(tlvBuilder, TAG_MERCHANT_ID, ByteUtil.toAscii(merchantId));
        if (terminalId.length() > 8) {
            terminalId = terminalId.substring(0, Math.min(8, terminalId.length()));
        }
        TlvUtil.append(tlvBuilder, TAG_TERMINAL_ID, ByteUtil.toAscii(terminalId));
        TlvUtil.append(tlvBuilder, TAG_FLAG_SM2, new byte[] {(byte) (supportsSm2 ? 0x01 : 0x00)});
        TlvUtil.append(tlvBuilder, TAG_FLAG_PINLESS, new byte[] {(byte) (supportsPinless ? 0x01 : 0x00)});
        TlvUtil.append(tlvBuilder, TAG_FLAG_CDCVM, new byte[] {(byte) (supportsCdcvm ? 0x01 : 0x00)});
        TlvUtil.append(tlvBuilder, TAG_FLAG_SIGNATURE, new byte[] {(byte) (supportsSignature ? 0x01 : 0x00)});
        // The cast keeps the low 8 bits: 0xff is written as 0xFF, and QPBOC plus JCB gives 0x21.
        TlvUtil.append(tlvBuilder, TAG_KERNEL_MASK, new byte[] {(byte) kernelMask});
        TlvUtil.append(tlvBuilder, TAG_FLAG_EC, new byte[] {(byte) (supportsEc ? 0x01 : 0x00)});

        return tlvBuilder.toByteArray();
    }

}
