/*
 * Collects the contactless kernel's terminal parameters keyed by EMV tag, in insertion order, so
 * getTlv emits them in the order they were first set. Setting a tag again replaces its value but
 * keeps its place in that order. PayPassApi.setTermPara converts the resulting list to bytes for
 * the kernel.
 */
package com.selderix.i9000s.api.emv;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Terminal parameters of the contactless kernel, each kept under its EMV tag; getTlv gives the
 * ones set as a hex TLV list.
 */
public class TermParaData {
    /**
     * Values must be hex strings, because EmvApi.tlv halves their length to get the byte count.
     */
    private final Map<String, String> values = new LinkedHashMap<>();

    public void setAcquirerIdentifier_9F01(String value) {
        values.put("9F01", value);
    }

    public void setIFDsn_9F1E(String value) {
        values.put("9F1E", value);
    }

    public void setTermAddCap_9F40(String value) {
        values.put("9F40", value);
    }

    public void setTermCap_9F33(String value) {
        values.put("9F33", value);
    }

    public void setTermCode_9F1A(String value) {
        values.put("9F1A", value);
    }

    public void setTermTpye_9F35(String value) {
        values.put("9F35", value);
    }

    public void setTerminalId_9F1C(String value) {
        values.put("9F1C", value);
    }

    public void setMerchantCategoryCode_9F15(String value) {
        values.put("9F15", value);
    }

    public void setMerchantIdentifier_9F16(String value) {
        values.put("9F16", value);
    }

    public void setMerchantName_9F4E(String value) {
        values.put("9F4E", value);
    }

    /**
     * For example, 9F1A set to "0682" gives 9F1A020682.
     */
    public String getTlv() {
        StringBuilder tlv = new StringBuilder();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            tlv.append(EmvApi.tlv(entry.getKey(), entry.getValue()));
        }
        return tlv.toString();
    }
}
