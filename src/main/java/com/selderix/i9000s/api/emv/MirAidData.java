/*
 * Holds the per-application kernel parameters for one application identifier as hex strings, each
 * paired with an EMV tag, and serializes them into one concatenated TLV string. Every value has a
 * default at its declaration, and its setter replaces it without any check. The public
 * formTLVFormat() reads the fields in a fixed order and passes each value to the private
 * formTLVFormat(String, String), which adds the tag and length. Three fields default to null and
 * are emitted only once set; the rest are emitted on every call, so a null in any of them makes
 * serialization throw NullPointerException.
 */
package com.selderix.i9000s.api.emv;

public class MirAidData {
    /**
     * Emitted under tag 9C, not DF36, and placed first in the output of formTLVFormat().
     */
    private String strTransType_DF36 = "00";
    private String strApplicationIdentifier_9F06 = "A0000006581010";
    private String strAcquirerIdentifier_9F01 = "121212121212";
    private String strAdditionalTerminalCapabilities_9F40 = "0000000000";
    private String strApplicationVersionNumber_9F09 = "0002";
    /**
     * Eight hex digits make 4 bytes, so the default serializes as 9F1B0400004E20.
     */
    private String strEmvTerminalFloorLimit_9F1B = "00004E20";
    private String strTermTPMCapabilities_DF55 = "E800";
    /**
     * Two bytes of hex, giving DF04025782 in the output.
     */
    private String strDataExchangeTagList_DF04 = "5782";

    /**
     * Builds one TLV item as tag + one-byte length + value, all as hex text. The length is the
     * byte count, taken as half the number of hex digits, so the value needs an even digit count;
     * with an odd count the last half byte is left out of the length. Example: value 0002 gives 4
     * / 2 = 2, written 02, producing 9F09020002.
     */
    private String formTLVFormat(String strData, String strTlvTag) {
        String strLen = "";
        // An empty value still yields an item of length zero, so DF55 with an empty value becomes
        // DF5500; a null value throws NullPointerException at this call.
        if (strData.isEmpty()) {
            return strTlvTag + "00";
        }

        strLen = Integer.toHexString(strData.length() / 2);
        // toHexString does not pad, so byte counts 0 to 15 come back as one digit and need a
        // leading zero: a 6-byte value gives 6, which becomes 06. Two digits cover counts up to
        // 255 bytes.
        if (strLen.length() < 2) {
            strLen = "0" + strLen;
        }

        return strTlvTag + strLen + strData;
    }

    public String getStrTransType_DF36() {
        return strTransType_DF36;
    }

    /**
     * Like every setter in this class, this stores the value unchanged. formTLVFormat() expects
     * hex text with an even number of digits, and a null stored in any unconditionally emitted
     * field makes it throw.
     */
    public void setStrTransType_DF36(String strTransType_DF36) {
        this.strTransType_DF36 = strTransType_DF36;
    }

    public String getStrApplicationIdentifier_9F06() {
        return strApplicationIdentifier_9F06;
    }

    public void setStrApplicationIdentifier_9F06(String strApplicationIdentifier_9F06) {
        this.strApplicationIdentifier_9F06 = strApplicationIdentifier_9F06;
    }

    public String getStrApplicationVersionNumber_9F09() {
        return strApplicationVersionNumber_9F09;
    }

    public void setStrApplicationVersionNumber_9F09(String strApplicationVersionNumber_9F09) {
        this.strApplicationVersionNumber_9F09 = strApplicationVersionNumber_9F09;
    }

    public String getStrTerminalActionCodesOnLine_DF12() {
        return strTerminalActionCodesOnLine_DF12;
    }

    public void setStrTerminalActionCodesOnLine_DF12(String strTerminalActionCodesOnLine_DF12) {
        this.strTerminalActionCodesOnLine_DF12 = strTerminalActionCodesOnLine_DF12;
    }

    public String getStrTerminalActionCodesDenial_DF13() {
        return strTerminalActionCodesDenial_DF13;
    }

    public void setStrTerminalActionCodesDenial_DF13(String strTerminalActionCodesDenial_DF13) {
        this.strTerminalActionCodesDenial_DF13 = strTerminalActionCodesDenial_DF13;
    }

    public String getStrTerminalActionCodesDefault_DF11() {
        return strTerminalActionCodesDefault_DF11;
    }

    public void setStrTerminalActionCodesDefault_DF11(String strTerminalActionCodesDefault_DF11) {
        this.strTerminalActionCodesDefault_DF11 = strTerminalActionCodesDefault_DF11;
    }

    public String getStrEmvTerminalFloorLimit_9F1B() {
        return strEmvTerminalFloorLimit_9F1B;
    }

    public void setStrEmvTerminalFloorLimit_9F1B(String strEmvTerminalFloorLimit_9F1B) {
        this.strEmvTerminalFloorLimit_9F1B = strEmvTerminalFloorLimit_9F1B;
    }

    public String getStrNoOnDeviceCVM_DF53() {
        return strNoOnDeviceCVM_DF53;
    }

    public void setStrNoOnDeviceCVM_DF53(String strNoOnDeviceCVM_DF53) {
        this.strNoOnDeviceCVM_DF53 = strNoOnDeviceCVM_DF53;
    }

    public String getStrOnDeviceCVM_DF54() {
        return strOnDeviceCVM_DF54;
    }

    public void setStrOnDeviceCVM_DF54(String strOnDeviceCVM_DF54) {
        this.strOnDeviceCVM_DF54 = strOnDeviceCVM_DF54;
    }

    public String getStrReaderCVMRequiredLimit_DF52() {
        return strReaderCVMRequiredLimit_DF52;
    }

    public void setStrReaderCVMRequiredLimit_DF52(String strReaderCVMRequiredLimit_DF52) {
        this.strReaderCVMRequiredLimit_DF52 = strReaderCVMRequiredLimit_DF52;
    }

    public String getStrReaderContactlessFloorLimit_DF51() {
        return strReaderContactlessFloorLimit_DF51;
    }

    public void setStrReaderContactlessFloorLimit_DF51(String strReaderContactlessFloorLimit_DF51) {
        this.strReaderContactlessFloorLimit_DF51 = strReaderContactlessFloorLimit_DF51;
    }

    public String getStrTerminalCountryCode_9F1A() {
        return strTerminalCountryCode_9F1A;
    }

    public void setStrTerminalCountryCode_9F1A(String strTerminalCountryCode_9F1A) {
        this.strTerminalCountryCode_9F1A = strTerminalCountryCode_9F1A;
    }

    public String getStrMerchantCategoryCode_9F15() {
        return strMerchantCategoryCode_9F15;
    }

    public void setStrMerchantCategoryCode_9F15(String strMerchantCategoryCode_9F15) {
        this.strMerchantCategoryCode_9F15 = strMerchantCategoryCode_9F15;
    }

    public String getStrDefaultDDOL_DF14() {
        return strDefaultDDOL_DF14;
    }

    public void setStrDefaultDDOL_DF14(String strDefaultDDOL_DF14) {
        this.strDefaultDDOL_DF14 = strDefaultDDOL_DF14;
    }

    public String getStrAdditionalTerminalCapabilities_9F40() {
        return strAdditionalTerminalCapabilities_9F40;
    }

    public void setStrAdditionalTerminalCapabilities_9F40(String strAdditionalTerminalCapabilities_9F40) {
        this.strAdditionalTerminalCapabilities_9F40 = strAdditionalTerminalCapabilities_9F40;
    }

    public String getStrTerminalType_9F35() {
        return strTerminalType_9F35;
    }

    public void setStrTerminalType_9F35(String strTerminalType_9F35) {
        this.strTerminalType_9F35 = strTerminalType_9F35;
    }

    public String getStrAppSelIndicator_DF01() {
        return strAppSelIndicator_DF01;
    }

    public void setStrAppSelIndicator_DF01(String strAppSelIndicator_DF01) {
        this.strAppSelIndicator_DF01 = strAppSelIndicator_DF01;
    }

    public String getStrTerminalCapabilities_9F33() {
        return strTerminalCapabilities_9F33;
    }

    public void setStrTerminalCapabilities_9F33(String strTerminalCapabilities_9F33) {
        this.strTerminalCapabilities_9F33 = strTerminalCapabilities_9F33;
    }

    public String getStrTermTPMCapabilities_DF55() {
        return strTermTPMCapabilities_DF55;
    }

    public void setStrTermTPMCapabilities_DF55(String strTermTPMCapabilities_DF55) {
        this.strTermTPMCapabilities_DF55 = strTermTPMCapabilities_DF55;
    }

    public String getStrDataExchangeTagList_DF04() {
        return strDataExchangeTagList_DF04;
    }

    public void setStrDataExchangeTagList_DF04(String strDataExchangeTagList_DF04) {
        this.strDataExchangeTagList_DF04 = strDataExchangeTagList_DF04;
    }

    public String getStrAcquirerIdentifier_9F01() {
        return strAcquirerIdentifier_9F01;
    }

    public void setStrAcquirerIdentifier_9F01(String strAcquirerIdentifier_9F01) {
        this.strAcquirerIdentifier_9F01 = strAcquirerIdentifier_9F01;
    }

    public String getStrTerminalTransactionQualifiers_9F66() {
        return strTerminalTransactionQualifiers_9F66;
    }

    public void setStrTerminalTransactionQualifiers_9F66(String strTerminalTransactionQualifiers_9F66) {
        this.strTerminalTransactionQualifiers_9F66 = strTerminalTransactionQualifiers_9F66;
    }

    /**
     * Produces the full TLV string for this AID. The body items are appended in the fixed order
     * below, and then the AID and transaction-type items are prepended. The result therefore
     * begins with the 9C item followed by the 9F06 item. With the defaults, the output starts
     * 9C01009F0607A00000065810109F0106121212121212 (00 is 1 byte, the AID is 14 digits = 7 bytes,
     * the acquirer ID is 12 digits = 6 bytes).
     */
    public String formTLVFormat() {
        String strMirAidData = "";

        // Each item from here through DF01 is emitted on every call, so none of these fields may
        // be null.
        strMirAidData = strMirAidData + formTLVFormat(strAcquirerIdentifier_9F01, "9F01");
        strMirAidData = strMirAidData + formTLVFormat(strAdditionalTerminalCapabilities_9F40, "9F40");
        strMirAidData = strMirAidData + formTLVFormat(strApplicationVersionNumber_9F09, "9F09");
        strMirAidData = strMirAidData + formTLVFormat(strEmvTerminalFloorLimit_9F1B, "9F1B");
        strMirAidData = strMirAidData + formTLVFormat(strTermTPMCapabilities_DF55, "DF55");
        strMirAidData = strMirAidData + formTLVFormat(strDataExchangeTagList_DF04, "DF04");
        strMirAidData = strMirAidData + formTLVFormat(strMerchantCategoryCode_9F15, "9F15");
        strMirAidData = strMirAidData + formTLVFormat(strReaderContactlessFloorLimit_DF51, "DF51");
        strMirAidData = strMirAidData + formTLVFormat(strNoOnDeviceCVM_DF53, "DF53");
        strMirAidData = strMirAidData + formTLVFormat(strOnDeviceCVM_DF54, "DF54");
        strMirAidData = strMirAidData + formTLVFormat(strReaderCVMRequiredLimit_DF52, "DF52");
        strMirAidData = strMirAidData + formTLVFormat(strTerminalActionCodesOnLine_DF12, "DF12");
        strMirAidData = strMirAidData + formTLVFormat(strTerminalActionCodesDenial_DF13, "DF13");
        strMirAidData = strMirAidData + formTLVFormat(strTerminalActionCodesDefault_DF11, "DF11");
        strMirAidData = strMirAidData + formTLVFormat(strTerminalCapabilities_9F33, "9F33");
        strMirAidData = strMirAidData + formTLVFormat(strTerminalType_9F35, "9F35");
        strMirAidData = strMirAidData + formTLVFormat(strTerminalTransactionQualifiers_9F66, "9F66");
        strMirAidData = strMirAidData + formTLVFormat(StrThresholdValue_DF15, "DF15");
        strMirAidData = strMirAidData + formTLVFormat(StrMaxTargetPercentage_DF16, "DF16");
        strMirAidData = strMirAidData + formTLVFormat(StrTargetPercentage_DF17, "DF17");
        // The default 03 is a single byte, giving DF560103.
        strMirAidData = strMirAidData + formTLVFormat(strTransactionRecoveryLimit_DF56, "DF56");
        strMirAidData = strMirAidData + formTLVFormat(strAppSelIndicator_DF01, "DF01");

        // The three optional items follow the body. Each is skipped while its field is null, which
        // is its declared default. Once set, they are appended in the order 9F1A, DF14, DF19.
        if (strTerminalCountryCode_9F1A != null) {
            strMirAidData = strMirAidData + formTLVFormat(strTerminalCountryCode_9F1A, "9F1A");
        }
        if (strDefaultDDOL_DF14 != null) {
            strMirAidData = strMirAidData + formTLVFormat(strDefaultDDOL_DF14, "DF14");
        }
        if (strDefaultTDOL_DF19 != null) {
            strMirAidData = strMirAidData + formTLVFormat(strDefaultTDOL_DF19, "DF19");
        }

        // Prepending 9F06 here and then 9C on the next line puts 9C first and 9F06 second.
        // Swapping these two lines would reverse that order.
        strMirAidData = formTLVFormat(strApplicationIdentifier_9F06, "9F06") + strMirAidData;
        // The value comes from strTransType_DF36, but the item is tagged 9C.
        strMirAidData = formTLVFormat(strTransType_DF36, "9C") + "" + strMirAidData;

        return strMirAidData;
    }

    public String getStrDefaultTDOL_DF19() {
        return strDefaultTDOL_DF19;
    }

    public void setStrDefaultTDOL_DF19(String strDefaultTDOL_DF19) {
        this.strDefaultTDOL_DF19 = strDefaultTDOL_DF19;
    }

    public String getStrMaxTargetPercentage_DF16() {
        return StrMaxTargetPercentage_DF16;
    }

    /**
     * This assigns the field spelled StrMaxTargetPercentage_DF16 with a capital S. Because it
     * differs from the parameter only in case, no this. prefix is needed; the DF17 and DF15
     * setters below work the same way.
     */
    public void setStrMaxTargetPercentage_DF16(String strMaxTargetPercentage_DF16) {
        StrMaxTargetPercentage_DF16 = strMaxTargetPercentage_DF16;
    }

    public String getStrTargetPercentage_DF17() {
        return StrTargetPercentage_DF17;
    }

    public void setStrTargetPercentage_DF17(String strTargetPercentage_DF17) {
        StrTargetPercentage_DF17 = strTargetPercentage_DF17;
    }

    public String getStrThresholdValue_DF15() {
        return StrThresholdValue_DF15;
    }

    public void setStrThresholdValue_DF15(String strThresholdValue_DF15) {
        StrThresholdValue_DF15 = strThresholdValue_DF15;
    }

    public String getStrTransactionRecoveryLimit_DF56() {
        return strTransactionRecoveryLimit_DF56;
    }

    public void setStrTransactionRecoveryLimit_DF56(String strTransactionRecoveryLimit_DF56) {
        this.strTransactionRecoveryLimit_DF56 = strTransactionRecoveryLimit_DF56;
    }

    private String strMerchantCategoryCode_9F15 = "0000";
    /**
     * Six-byte values such as this serialize with length 06, for example DF5106000000010000.
     */
    private String strReaderContactlessFloorLimit_DF51 = "000000010000";
    private String strNoOnDeviceCVM_DF53 = "000001000000";
    private String strOnDeviceCVM_DF54 = "000001000000";
    private String strReaderCVMRequiredLimit_DF52 = "000000001000";
    private String strTerminalActionCodesOnLine_DF12 = "0000000000";
    private String strTerminalActionCodesDenial_DF13 = "0000000000";
    private String strTerminalActionCodesDefault_DF11 = "0000000000";
    private String strTerminalCapabilities_9F33 = "000000";
    /**
     * While this is null, 9F1A is left out of the output; it appears only after a setter supplies
     * a value.
     */
    private String strTerminalCountryCode_9F1A = null;
    private String StrThresholdValue_DF15 = "000000002000";
    private String StrTargetPercentage_DF17 = "00";
    private String StrMaxTargetPercentage_DF16 = "00";
    private String strTransactionRecoveryLimit_DF56 = "03";
    private String strTerminalType_9F35 = "22";
    private String strTerminalTransactionQualifiers_9F66 = "36004000";
    private String strAppSelIndicator_DF01 = "00";
    /**
     * DF19 and DF14 are likewise left out of the output while they are null.
     */
    private String strDefaultTDOL_DF19 = null;
    private String strDefaultDDOL_DF14 = null;
}
