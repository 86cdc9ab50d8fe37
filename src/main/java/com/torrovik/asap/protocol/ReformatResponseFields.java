/*
 * Adjusts response objects for two independent settings: a thermal print format version and a
 * protocol version. When the print format is "2.1" or empty, print data is Base64-encoded for
 * sending or decoded on receipt. This is skipped when Wrapper's version equals either of two API
 * field versions, and then the text passes through unchanged. Then, as on the request side, a step
 * for protocol 0.2.5 and older and a following step for strictly older versions move values among
 * token, uniqTrxNumber, invoiceNumber, serverTrxId and refNumber. The response is changed through
 * its setters and the same object is returned.
 */
package com.torrovik.asap.protocol;

import android.util.Base64;

import com.sdk.common.cashbox.response.BalanceResponse;
import com.sdk.common.cashbox.response.LogResponse;
import com.sdk.common.cashbox.response.PaymentResponse;
import com.sdk.common.cashbox.response.ReconciliationResponse;
import com.sdk.common.cashbox.response.RefundResponse;
import com.sdk.common.cashbox.response.ReportResponse;
import com.sdk.common.cashbox.response.Response;
import com.sdk.common.cashbox.response.SaleResponse;
import com.sdk.common.cashbox.response.VoidResponse;
import com.torrovik.asap.utils.VersionUtils;

import java.nio.charset.StandardCharsets;

public class ReformatResponseFields {

    static public String VERSION_2_0 = "2.0";
    /**
     * Print data is converted only when the format version is exactly "2.1" or the empty string.
     * Any other value, "2.0" included, leaves print data untouched.
     */
    static public String VERSION_2_1 = "2.1";
    static public String VERSION_0_2_5 = "0.2.5";

    /**
     * Print conversion runs before the protocol field moves and does not depend on them. A null
     * thermalFormatVersion or a null protocolVersion each skips only its own part.
     */
    static public Response serialize(Response response, String thermalFormatVersion, String protocolVersion){

        // Only the seven response types listed here have their print data converted.
        // PaymentResponse is not among them.
        if (thermalFormatVersion != null && (thermalFormatVersion.equals(VERSION_2_1) || thermalFormatVersion.isEmpty())) {
            if (response instanceof SaleResponse) {
                SaleResponse saleResponse = (SaleResponse) response;
                saleResponse.setPrintData(serializePrintData_2_1(saleResponse.getPrintData()));
            } else if (response instanceof RefundResponse) {
                RefundResponse refundResponse = (RefundResponse) response;
                refundResponse.setPrintData(serializePrintData_2_1(refundResponse.getPrintData()));
            } else if (response instanceof VoidResponse) {
                VoidResponse voidResponse = (VoidResponse) response;
                voidResponse.setPrintData(serializePrintData_2_1(voidResponse.getPrintData()));
            } else if (response instanceof ReportResponse) {
                ReportResponse reportResponse = (ReportResponse) response;
                reportResponse.setPrintData(serializePrintData_2_1(reportResponse.getPrintData()));
            } else if (response instanceof ReconciliationResponse) {
                ReconciliationResponse reconciliationResponse = (ReconciliationResponse) response;
                reconciliationResponse.setPrintData(serializePrintData_2_1(reconciliationResponse.getPrintData()));
            } else if (response instanceof LogResponse) {
                LogResponse logResponse = (LogResponse) response;
                logResponse.setPrintData(serializePrintData_2_1(logResponse.getPrintData()));
            } else if (response instanceof BalanceResponse) {
                BalanceResponse balanceResponse = (BalanceResponse) response;
                balanceResponse.setPrintData(serializePrintData_2_1(balanceResponse.getPrintData()));
            }
        }

        if (protocolVersion != null) {

            // token must read uniqTrxNumber before uniqTrxNumber is replaced. After that,
            // uniqTrxNumber and serverTrxId both take invoiceNumber. BalanceResponse only gets a
            // token, and LogResponse gets no token.
            if (VersionUtils.compareVersions(VersionUtils.normalizeVersion(protocolVersion), VERSION_0_2_5) <= 0) {
                if(response instanceof SaleResponse) {
                    SaleResponse saleResponse = (SaleResponse) response;
                    saleResponse.setToken(saleResponse.getUniqTrxNumber());
                    saleResponse.setUniqTrxNumber(saleResponse.getInvoiceNumber());
                    saleResponse.setServerTrxId(saleResponse.getInvoiceNumber());
                } else if(response instanceof VoidResponse) {
                    VoidResponse voidResponse = (VoidResponse) response;
                    voidResponse.setToken(voidResponse.getUniqTrxNumber());
                    voidResponse.setUniqTrxNumber(voidResponse.getInvoiceNumber());
                    voidResponse.setServerTrxId(voidResponse.getInvoiceNumber());
                } else if(response instanceof BalanceResponse) {
                    BalanceResponse balanceResponse = (BalanceResponse) response;
                    balanceResponse.setToken(balanceResponse.getUniqTrxNumber());
                } else if(response instanceof RefundResponse) {
                    RefundResponse refundResponse = (RefundResponse) response;
                    refundResponse.setToken(refundResponse.getUniqTrxNumber());
                    refundResponse.setUniqTrxNumber(refundResponse.getInvoiceNumber());
                    refundResponse.setServerTrxId(refundResponse.getInvoiceNumber());
                } else if(response instanceof PaymentResponse) {
                    PaymentResponse paymentResponse = (PaymentResponse) response;
                    paymentResponse.setToken(paymentResponse.getUniqTrxNumber());
                    paymentResponse.setUniqTrxNumber(paymentResponse.getInvoiceNumber());
                    paymentResponse.setServerTrxId(paymentResponse.getInvoiceNumber());
                } else if(response instanceof LogResponse) {
                    LogResponse logResponse = (LogResponse) response;
                    logResponse.setUniqTrxNumber(logResponse.getInvoiceNumber());
                    logResponse.setServerTrxId(logResponse.getInvoiceNumber());
                }
            }

            // Runs strictly below 0.2.5, after the previous step has already rewritten these
            // fields. Example: a SaleResponse at version 0.2.4 with uniqTrxNumber "U" and
            // invoiceNumber "I". After the first step, token is "U" and uniqTrxNumber and
            // serverTrxId are "I". After this step, token is "I" and uniqTrxNumber is "I".
            if (VersionUtils.compareVersions(VersionUtils.normalizeVersion(protocolVersion), VERSION_0_2_5) < 0) {
                if(response instanceof SaleResponse){
                    SaleResponse saleResponse = (SaleResponse) response;
                    saleResponse.setToken(saleResponse.getUniqTrxNumber());
                    saleResponse.setUniqTrxNumber(saleResponse.getServerTrxId());
                } else if(response instanceof RefundResponse) {
                    RefundResponse refundResponse = (RefundResponse) response;
                    refundResponse.setToken(refundResponse.getUniqTrxNumber());
                    refundResponse.setUniqTrxNumber(refundResponse.getServerTrxId());
                } else if(response instanceof VoidResponse) {
                    VoidResponse voidResponse = (VoidResponse) response;
                    voidResponse.setToken(voidResponse.getUniqTrxNumber());
                    voidResponse.setUniqTrxNumber(voidResponse.getServerTrxId());
                }
            }
        }

        return response;
    }

    /**
     * Maps a received response back to current fields with the same two version thresholds. Unlike
     * serialize, the first protocol step here also covers ReconciliationResponse and takes
     * serverTrxId from refNumber.
     */
    static public Response deserialize(Response response, String thermalFormatVersion, String protocolVersion) {
        if (thermalFormatVersion != null && (thermalFormatVersion.equals(VERSION_2_1) || thermalFormatVersion.isEmpty())) {
            if (response instanceof SaleResponse) {
                SaleResponse saleResponse = (SaleResponse) response;
                saleResponse.setPrintData(deserializePrintData_2_1(saleResponse.getPrintData()));
            } else if (response instanceof RefundResponse) {
                RefundResponse refundResponse = (RefundResponse) response;
                refundResponse.setPrintData(deserializePrintData_2_1(refundResponse.getPrintData()));
            } else if (response instanceof VoidResponse) {
                VoidResponse voidResponse = (VoidResponse) response;
                voidResponse.setPrintData(deserializePrintData_2_1(voidResponse.getPrintData()));
            } else if (response instanceof ReportResponse) {
                ReportResponse reportResponse = (ReportResponse) response;
                reportResponse.setPrintData(deserializePrintData_2_1(reportResponse.getPrintData()));
            } else if (response instanceof ReconciliationResponse) {
                ReconciliationResponse reconciliationResponse = (ReconciliationResponse) response;
                reconciliationResponse.setPrintData(deserializePrintData_2_1(reconciliationResponse.getPrintData()));
            } else if (response instanceof LogResponse) {
                LogResponse logResponse = (LogResponse) response;
                logResponse.setPrintData(deserializePrintData_2_1(logResponse.getPrintData()));
            } else if (response instanceof BalanceResponse) {
                BalanceResponse balanceResponse = (BalanceResponse) response;
                balanceResponse.setPrintData(deserializePrintData_2_1(balanceResponse.getPrintData()));
            }
        }

        if (protocolVersion != null) {

            // invoiceNumber must read uniqTrxNumber before uniqTrxNumber takes token. LogResponse
            // gets invoiceNumber and serverTrxId, but its uniqTrxNumber is left as received.
            if (VersionUtils.compareVersions(VersionUtils.normalizeVersion(protocolVersion), VERSION_0_2_5) <= 0) {
                if(response instanceof SaleResponse){
                    SaleResponse saleResponse = (SaleResponse) response;
                    saleResponse.setInvoiceNumber(saleResponse.getUniqTrxNumber());
                    saleResponse.setServerTrxId(saleResponse.getRefNumber());
                    saleResponse.setUniqTrxNumber(saleResponse.getToken());
                } else if(response instanceof VoidResponse) {
                    VoidResponse voidResponse = (VoidResponse) response;
                    voidResponse.setInvoiceNumber(voidResponse.getUniqTrxNumber());
                    voidResponse.setServerTrxId(voidResponse.getRefNumber());
                    voidResponse.setUniqTrxNumber(voidResponse.getToken());
                } else if(response instanceof BalanceResponse) {
                    BalanceResponse balanceResponse = (BalanceResponse) response;
                    balanceResponse.setUniqTrxNumber(balanceResponse.getToken());
                } else if(response instanceof RefundResponse) {
                    RefundResponse refundResponse = (RefundResponse) response;
                    refundResponse.setInvoiceNumber(refundResponse.getUniqTrxNumber());
                    refundResponse.setServerTrxId(refundResponse.getRefNumber());
                    refundResponse.setUniqTrxNumber(refundResponse.getToken());
                } else if(response instanceof ReconciliationResponse) {
                    ReconciliationResponse reconciliationResponse = (ReconciliationResponse) response;
                    reconciliationResponse.setUniqTrxNumber(reconciliationResponse.getToken());
                } else if(response instanceof PaymentResponse) {
                    PaymentResponse paymentResponse = (PaymentResponse) response;
                    paymentResponse.setInvoiceNumber(paymentResponse.getUniqTrxNumber());
                    paymentResponse.setServerTrxId(paymentResponse.getRefNumber());
                    paymentResponse.setUniqTrxNumber(paymentResponse.getToken());
                } else if(response instanceof LogResponse) {
                    LogResponse logResponse = (LogResponse) response;
                    logResponse.setInvoiceNumber(logResponse.getUniqTrxNumber());
                    logResponse.setServerTrxId(logResponse.getRefNumber());
                }
            }

            // Runs after the previous step, so uniqTrxNumber already holds the token, and
            // serverTrxId replaces the refNumber value set there. Example: version 0.2.4,
            // uniqTrxNumber "X", token "T" and refNumber "R". The result is invoiceNumber "X",
            // uniqTrxNumber "T" and, in the end, serverTrxId "T".
            if(VersionUtils.compareVersions(VersionUtils.normalizeVersion(protocolVersion), VERSION_0_2_5) < 0) {
                if (response instanceof SaleResponse) {
                    SaleResponse saleResponse = (SaleResponse) response;
                    saleResponse.setServerTrxId(saleResponse.getUniqTrxNumber());
                } else if (response instanceof RefundResponse) {
                    RefundResponse refundResponse = (RefundResponse) response;
                    refundResponse.setServerTrxId(refundResponse.getUniqTrxNumber());
                } else if (response instanceof VoidResponse) {
                    VoidResponse voidResponse = (VoidResponse) response;
                    voidResponse.setServerTrxId(voidResponse.getUniqTrxNumber());
                }
            }
        }

        return response;
    }

    /**
     * Null or empty text becomes null, not an empty string. Otherwise the UTF-8 bytes are
     * Base64-encoded with Base64.DEFAULT, which breaks lines every 76 characters and ends with a
     * newline. Example: "AB" becomes "QUI=" plus a newline. When Wrapper's version is either
     * listed API field version, the text is returned as is.
     */
    private static String serializePrintData_2_1(String data) {
        if(data == null || data.isEmpty()){
            return null;
        }
        if(!Wrapper.getVersion().equals(API.VERSION_SYNC_FIELD_V1)
                && !Wrapper.getVersion().equals(API.VERSION_ASNC_FIELD_V1)){
            return Base64.encodeToString(data.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        }else {
            return data;
        }
    }

    /**
     * Null or empty input becomes "", so callers always get a non-null string. Decoding uses the
     * same version test as serializePrintData_2_1 and reads the bytes as UTF-8. Android's
     * Base64.decode throws IllegalArgumentException for malformed input.
     */
    private static String deserializePrintData_2_1(String data) {
        if(data == null || data.isEmpty()){
            return "";
        }
        if(Wrapper.getVersion().equals(API.VERSION_SYNC_FIELD_V1)
                || Wrapper.getVersion().equals(API.VERSION_ASNC_FIELD_V1)){
            return data;
        }
        return new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

}
