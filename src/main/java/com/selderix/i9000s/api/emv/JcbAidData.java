/*
 * Holds one application's EMV contactless configuration as hex strings and turns it into a nested
 * tag-length-value string. Each value starts from a field default and can be replaced through its
 * setter. Fields that default to null are optional and are only emitted once set. The public
 * formTLVFormat() encodes the fields in a fixed order through the private two-argument
 * formTLVFormat, wraps the result in a 7F00 template and then a 7F30 template, and puts a separate
 * DF36 element in front. Nothing is cached, so each call reflects the current field values.
 */
package com.selderix.i9000s.api.emv;

public class JcbAidData {
    /**
     * Encodes one element as tag, one length field and value, where the length is the value's
     * character count halved. For example, value 7B00 with tag 9F92810B gives 9F92810B027B00. The
     * value must therefore be an even-length hex string, and a null value throws
     * NullPointerException at isEmpty.
     */
    private String formTLVFormat(String strValue, String strTag){
        // An empty value still produces a zero-length element rather than being skipped, so tag
        // DF01 with an empty value gives DF0100.
        if(strValue.isEmpty()){
            return strTag + "00";
        }
        // Integer.toHexString gives lowercase digits, so a 10-byte value gets length 0a, unlike
        // the uppercased template lengths below.
        String strLength = Integer.toHexString(strValue.length()/2);
        // Pads single-digit lengths to two characters, so a 5-byte value gets 05.
        if(strLength.length() < 2){
            strLength = "0" + strLength;
        }
        return strTag + strLength + strValue;
    }

    public String getStrTransType_DF36() {
        return strTransType_DF36;
    }

    public void setStrTransType_DF36(String strTransType_DF36) {
        this.strTransType_DF36 = strTransType_DF36;
    }

    /**
     * This value is the first element appended inside the 7F00 template.
     */
    public String getStrApplicationIdentifier_9F06() {
        return strApplicationIdentifier_9F06;
    }

    public void setStrApplicationIdentifier_9F06(String strApplicationIdentifier_9F06) {
        this.strApplicationIdentifier_9F06 = strApplicationIdentifier_9F06;
    }

    public String getStrConfigurationCombinationOptions_9F92810B() {
        return strConfigurationCombinationOptions_9F92810B;
    }

    public void setStrConfigurationCombinationOptions_9F92810B(String strConfigurationCombinationOptions_9F92810B) {
        this.strConfigurationCombinationOptions_9F92810B = strConfigurationCombinationOptions_9F92810B;
    }

    public String getStaticTerminalInterchangeProfile_9F92810C() {
        return strStaticTerminalInterchangeProfile_9F92810C;
    }

    public void SetStaticTerminalInterchangeProfile_9F92810C(String strStaticTerminalInterchangeProfile_9F92810C) {
        this.strStaticTerminalInterchangeProfile_9F92810C = strStaticTerminalInterchangeProfile_9F92810C;
    }

    public String getStrTransactionLimit_9F92810D() {
        return strTransactionLimit_9F92810D;
    }

    public void setStrTransactionLimit_9F92810D(String strTransactionLimit_9F92810D) {
        this.strTransactionLimit_9F92810D = strTransactionLimit_9F92810D;
    }

    public String getStrFloorLimit_9F92810F() {
        return strFloorLimit_9F92810F;
    }

    public void setStrFloorLimit_9F92810F(String strFloorLimit_9F92810F) {
        this.strFloorLimit_9F92810F = strFloorLimit_9F92810F;
    }

    public String getStrCvmRequiredLimit_9F92810E() {
        return strCvmRequiredLimit_9F92810E;
    }

    public void setStrCvmRequiredLimit_9F92810E(String strCvmRequiredLimit_9F92810E) {
        this.strCvmRequiredLimit_9F92810E = strCvmRequiredLimit_9F92810E;
    }

    public String getStrApplicationVersion_9F09() {
        return strStrApplicationVersion_9F09;
    }

    public void setStrApplicationVersion_9F09(String strStrApplicationVersion_9F09) {
        this.strStrApplicationVersion_9F09 = strStrApplicationVersion_9F09;
    }

    public String getStrEmvTerminalFloorLimit_9F1B() {
        return strEmvTerminalFloorLimit_9F1B;
    }

    public void setStrEmvTerminalFloorLimit_9F1B(String strEmvTerminalFloorLimit_9F1B) {
        this.strEmvTerminalFloorLimit_9F1B = strEmvTerminalFloorLimit_9F1B;
    }

    public String getStrTerminalActionCodesOnLine_DF8122() {
        return strTerminalActionCodesOnLine_DF8122;
    }

    public void setStrTerminalActionCodesOnLine_DF8122(String strTerminalActionCodesOnLine_DF8122) {
        this.strTerminalActionCodesOnLine_DF8122 = strTerminalActionCodesOnLine_DF8122;
    }

    public String getStrTerminalActionCodesDenial_DF8121() {
        return strTerminalActionCodesDenial_DF8121;
    }

    public void setStrTerminalActionCodesDenial_DF8121(String strTerminalActionCodesDenial_DF8121) {
        this.strTerminalActionCodesDenial_DF8121 = strTerminalActionCodesDenial_DF8121;
    }

    public String getStrTerminalActionCodesDefault_DF8120() {
        return strTerminalActionCodesDefault_DF8120;
    }

    public void setStrTerminalActionCodesDefault_DF8120(String strTerminalActionCodesDefault_DF8120) {
        this.strTerminalActionCodesDefault_DF8120 = strTerminalActionCodesDefault_DF8120;
    }

    public String getStrThresholdValue_DF810A() {
        return StrThresholdValue_DF810A;
    }

    public void SetStrThresholdValue_DF810A(String StrThresholdValue_DF810A) {
        this.StrThresholdValue_DF810A = StrThresholdValue_DF810A;
    }

    public String getStrTargetPercentage_DF810B() {
        return StrTargetPercentage_DF810B;
    }

    public void SetStrTargetPercentage_DF810B(String StrTargetPercentage_DF810B) {
        this.StrTargetPercentage_DF810B = StrTargetPercentage_DF810B;
    }

    public String getStrMaxTargetPercentage_DF810C() {
        return StrMaxTargetPercentage_DF810C;
    }

    public void SetStrMaxTargetPercentage_DF810C(String StrMaxTargetPercentage_DF810C) {
        this.StrMaxTargetPercentage_DF810C = StrMaxTargetPercentage_DF810C;
    }

    public String getStrAcquirerIdentifier_9F01() {
        return StrAcquirerIdentifier_9F01;
    }

    public void SetStrAcquirerIdentifier_9F01(String StrAcquirerIdentifier_9F01) {
        this.StrAcquirerIdentifier_9F01 = StrAcquirerIdentifier_9F01;
    }

    public String getStrMerchantCategoryCode9F15() {
        return StrMerchantCategoryCode_9F15;
    }

    public void SetStrMerchantCategoryCode9F15(String StrMerchantCategoryCode_9F15) {
        this.StrMerchantCategoryCode_9F15 = StrMerchantCategoryCode_9F15;
    }

    public String getStrMerchantNameAndLocation9F4E() {
        return StrMerchantNameAndLocation_9F4E;
    }

    public void SetStrMerchantNameAndLocation9F4E(String StrMerchantNameAndLocation_9F4E) {
        this.StrMerchantNameAndLocation_9F4E = StrMerchantNameAndLocation_9F4E;
    }

    public String getStrRemovalTimeout_9F928121() {
        return StrRemovalTimeout_9F928121;
    }

    public void SetStrRemovalTimeout_9F928121(String StrRemovalTimeout_9F928121) {
        this.StrRemovalTimeout_9F928121 = StrRemovalTimeout_9F928121;
    }

    @Override
    public String toString() {
        String strApp = "";

        return strApp;
    }

    /**
     * Encoded as a DF36 element placed ahead of the 7F30 template rather than inside it.
     */
    private String strTransType_DF36 = "00";

    private String strApplicationIdentifier_9F06 = "A000000003";

    private String strConfigurationCombinationOptions_9F92810B = "7B00";

    private String strStaticTerminalInterchangeProfile_9F92810C = "708000";

    /**
     * Stored as a 12-character digit string, so the encoder emits it as a 6-byte value:
     * 9F92810D06000000015000.
     */
    private String strTransactionLimit_9F92810D = "000000015000";

    private String strFloorLimit_9F92810F = "000000010000";

    /**
     * Builds the DF36 TLV followed by all AID tags wrapped in the 7F00 and 7F30 templates.
     *
     * @return the hex encoded TLV string
     */
    public String formTLVFormat() {
        // Tags are appended in this fixed sequence. Every field encoded here without a null check
        // must stay non-null, because the helper throws on null.
        String strAppEmv = "";
        strAppEmv += formTLVFormat(this.strApplicationIdentifier_9F06, "9F06");
        strAppEmv += formTLVFormat(strConfigurationCombinationOptions_9F92810B, "9F92810B");
        strAppEmv += formTLVFormat(strStaticTerminalInterchangeProfile_9F92810C, "9F92810C");
        strAppEmv += formTLVFormat(strTransactionLimit_9F92810D, "9F92810D");
        strAppEmv += formTLVFormat(strFloorLimit_9F92810F, "9F92810F");
        strAppEmv += formTLVFormat(strCvmRequiredLimit_9F92810E, "9F92810E");
        strAppEmv += formTLVFormat(strEmvTerminalFloorLimit_9F1B, "9F1B");
        strAppEmv += formTLVFormat(strStrApplicationVersion_9F09, "9F09");
        strAppEmv += formTLVFormat(strTerminalActionCodesOnLine_DF8122, "DF8122");
        strAppEmv += formTLVFormat(strTerminalActionCodesDenial_DF8121, "DF8121");
        strAppEmv += formTLVFormat(strTerminalActionCodesDefault_DF8120, "DF8120");
        strAppEmv += formTLVFormat(StrThresholdValue_DF810A, "DF810A");
        strAppEmv += formTLVFormat(StrTargetPercentage_DF810B, "DF810B");
        strAppEmv += formTLVFormat(StrMaxTargetPercentage_DF810C, "DF810C");
        strAppEmv += formTLVFormat(StrAcquirerIdentifier_9F01, "9F01");

        // The merchant fields are optional. While they are null they are left out entirely rather
        // than sent with an empty value.
        if (StrMerchantCategoryCode_9F15 != null){
            strAppEmv += formTLVFormat(StrMerchantCategoryCode_9F15, "9F15");
        }

        if (StrMerchantNameAndLocation_9F4E != null){
            strAppEmv += formTLVFormat(StrMerchantNameAndLocation_9F4E, "9F4E");
        }
        strAppEmv += formTLVFormat(StrRemovalTimeout_9F928121, "9F928121");
        strAppEmv += formTLVFormat(strAppSelIndicator_DF01, "DF01");
        strAppEmv += formTLVFormat(strKernelID_DF02, "DF02");

        // Terminal capabilities, country code, terminal type and the default DDOL and TDOL are
        // likewise only emitted once a setter gives them a non-null value.
        if (strTerminalCapabilities_9F33 != null){
            strAppEmv += formTLVFormat(strTerminalCapabilities_9F33, "9F33");
        }

        if (strTerminalCountryCode_9F1A != null){
            strAppEmv += formTLVFormat(strTerminalCountryCode_9F1A, "9F1A");
        }

        if (strTerminalType_9F35 != null){
            strAppEmv += formTLVFormat(strTerminalType_9F35, "9F35");
        }

        if (strDefaultDDOL_DF8501 != null){
            strAppEmv += formTLVFormat(strDefaultDDOL_DF8501, "DF8501");
        }

        if (strDefaultTDOL_DF8502 != null){
            strAppEmv += formTLVFormat(strDefaultTDOL_DF8502, "DF8502");
        }

        String strQpbocTlv = "";
        // Chooses the length form by byte count. Contents of up to 255 bytes use 81 plus the hex
        // length, so 200 bytes gives the header 7F0081C8. Larger contents use 82, then a zero,
        // then the hex length, so 300 bytes gives hex 12C and the header 7F0082012C.
        if(strAppEmv.length()/2 <= 255) {
            strQpbocTlv = "7F0081" +  Integer.toHexString(strAppEmv.length() / 2).toUpperCase() + strAppEmv;
        }
        else {
            strQpbocTlv = "7F00820" +  Integer.toHexString(strAppEmv.length() / 2).toUpperCase() + strAppEmv;
        }
        // The 7F00 template, header included, becomes the content that 7F30 measures and wraps, so
        // the outer length also counts the 7F00 header bytes.
        strAppEmv = strQpbocTlv;

        String strEmvTlv = "";
        // Same length rule as for 7F00, applied to the already wrapped content.
        if(strAppEmv.length()/2 <= 255) {
            strEmvTlv = "7F3081" + Integer.toHexString(strAppEmv.length() / 2).toUpperCase() + strAppEmv;
        }
        else {
            strEmvTlv = "7F30820" + Integer.toHexString(strAppEmv.length() / 2).toUpperCase() + strAppEmv;
        }

        // Added last so its bytes are counted in neither template length.
        strAppEmv = formTLVFormat(strTransType_DF36, "DF36") + strEmvTlv;
        return strAppEmv;
    }

    /**
     * @return the strAppSelIndicator_DF01
     */
    public String getStrAppSelIndicator_DF01() {
        return strAppSelIndicator_DF01;
    }

    /**
     * @param strAppSelIndicator_DF01 the strAppSelIndicator_DF01 to set
     */
    public void setStrAppSelIndicator_DF01(String strAppSelIndicator_DF01) {
        this.strAppSelIndicator_DF01 = strAppSelIndicator_DF01;
    }

    /**
     * @return the strTerminalType_9F35
     */
    public String getStrTerminalType_9F35() {
        return strTerminalType_9F35;
    }

    /**
     * @param strTerminalType_9F35 the strTerminalType_9F35 to set
     */
    public void setStrTerminalType_9F35(String strTerminalType_9F35) {
        this.strTerminalType_9F35 = strTerminalType_9F35;
    }

    /**
     * @return the strDefaultTDOL_DF8502
     */
    public String getStrDefaultTDOL_DF8502() {
        return strDefaultTDOL_DF8502;
    }

    /**
     * @param strDefaultTDOL_DF8502 the strDefaultTDOL_DF8502 to set
     */
    public void setStrDefaultTDOL_DF8502(String strDefaultTDOL_DF8502) {
        this.strDefaultTDOL_DF8502 = strDefaultTDOL_DF8502;
    }

    /**
     * @return the strDefaultDDOL_DF8501
     */
    public String getStrDefaultDDOL_DF8501() {
        return strDefaultDDOL_DF8501;
    }

    /**
     * @param strDefaultDDOL_DF8501 the strDefaultDDOL_DF8501 to set
     */
    public void setStrDefaultDDOL_DF8501(String strDefaultDDOL_DF8501) {
        this.strDefaultDDOL_DF8501 = strDefaultDDOL_DF8501;
    }

    /**
     * @return the strKernelID_DF02
     */
    public String getStrKernelID_DF02() {
        return strKernelID_DF02;
    }

    /**
     * @param strKernelID_DF02 the strKernelID_DF02 to set
     */
    public void setStrKernelID_DF02(String strKernelID_DF02) {
        this.strKernelID_DF02 = strKernelID_DF02;
    }

    /**
     * @return the strTerminalCountryCode_9F1A
     */
    public String getStrTerminalCountryCode_9F1A() {
        return strTerminalCountryCode_9F1A;
    }

    /**
     * @param strTerminalCountryCode_9F1A the strTerminalCountryCode_9F1A to set
     */
    public void setStrTerminalCountryCode_9F1A(String strTerminalCountryCode_9F1A) {
        this.strTerminalCountryCode_9F1A = strTerminalCountryCode_9F1A;
    }

    /**
     * @return the strTerminalCapabilities_9F33
     */
    public String getStrTerminalCapabilities_9F33() {
        return strTerminalCapabilities_9F33;
    }

    /**
     * @param strTerminalCapabilities_9F33 the strTerminalCapabilities_9F33 to set
     */
    public void setStrTerminalCapabilities_9F33(String strTerminalCapabilities_9F33) {
        this.strTerminalCapabilities_9F33 = strTerminalCapabilities_9F33;
    }

    /**
     * These fields are declared after the methods but are still initialised on construction, so
     * their defaults apply before any setter call.
     */
    private String strCvmRequiredLimit_9F92810E = "000000005000";

    /**
     * Eight hex characters, so 9F1B is emitted with length 04.
     */
    private String strEmvTerminalFloorLimit_9F1B = "00004E20";

    private String strStrApplicationVersion_9F09 = "0001";

    /**
     * DF8122, DF8121 and DF8120 each hold ten characters, giving 5-byte elements.
     */
    private String strTerminalActionCodesOnLine_DF8122 = "0000000000";

    private String strTerminalActionCodesDenial_DF8121 = "0000000000";

    private String strTerminalActionCodesDefault_DF8120 = "0000000000";

    private String StrThresholdValue_DF810A = "000000002000";

    /**
     * Two characters, so the default encodes as DF810B0100.
     */
    private String StrTargetPercentage_DF810B = "00";

    private String StrMaxTargetPercentage_DF810C = "00";

    private String StrAcquirerIdentifier_9F01 = "000000000010";

    /**
     * Null by default, which makes 9F15 optional in the output. Passing null to its setter again
     * removes the element.
     */
    private String StrMerchantCategoryCode_9F15 = null;

    /**
     * Like the other null-default fields, 9F1A is written only when non-null.
     */
    private String strTerminalCountryCode_9F1A = null;

    private String StrMerchantNameAndLocation_9F4E = null;

    private String StrRemovalTimeout_9F928121 = "1000";

    /**
     * DF01 and DF02 are appended without a null check, so their setters must not be given null or
     * formTLVFormat() throws.
     */
    private String strAppSelIndicator_DF01 = "00";

    private String strKernelID_DF02 = "05";

    private String strTerminalCapabilities_9F33 = null;

    private String strTerminalType_9F35 = null;

    private String strDefaultTDOL_DF8502 = null;

    private String strDefaultDDOL_DF8501 = null;
}
