/*
 * Adapts request objects to the field layout of the protocol version in use. serialize prepares an
 * outgoing request and deserialize maps an incoming one back. serialize can first fill an empty
 * trxNumber with a random number. Both methods then apply up to two version steps. Each step
 * normalizes the version with VersionUtils and compares it with "0.2.5". The first step runs for
 * 0.2.5 and older, and the second runs after it only for versions strictly older. Both methods
 * change the given request through its setters and return that same object. A null version skips
 * every version step.
 */
package com.torrovik.asap.protocol;

import com.torrovik.asap.protocol.request.BalanceRequest;
import com.torrovik.asap.protocol.request.CardDataRequest;
import com.torrovik.asap.protocol.request.LogRequest;
import com.torrovik.asap.protocol.request.PaymentRequest;
import com.torrovik.asap.protocol.request.ReconciliationRequest;
import com.torrovik.asap.protocol.request.RefundRequest;
import com.torrovik.asap.protocol.request.ReportRequest;
import com.torrovik.asap.protocol.request.Request;
import com.torrovik.asap.protocol.request.SaleRequest;
import com.torrovik.asap.protocol.request.VoidRequest;
import com.torrovik.asap.utils.StringUtils;
import com.torrovik.asap.utils.VersionUtils;

import java.util.UUID;

public class ReformatRequestFields {
    /**
     * Threshold for both version steps. Checks with <= cover 0.2.5 itself, while checks with <
     * cover only older versions, such as 0.2.4.
     */
    static public String VERSION_0_2_5 = "0.2.5";

    /**
     * The order of steps matters. Generation runs first, so the token copy for pre-0.2.5 versions
     * picks up the new number. Example: version "0.2.4" and generateTrxNumber true, with a
     * SaleRequest that has no trxNumber and no token. trxNumber becomes a 32-character hex string,
     * and token then gets the same value.
     */
    static public Request serialize(Request request, String version, boolean generateTrxNumber) {

        if (generateTrxNumber) {
            if(request instanceof SaleRequest){
                SaleRequest saleRequest = (SaleRequest) request;
                if(StringUtils.isNullOrEmpty(saleRequest.getTrxNumber())){
                    // UUID.toString gives 36 characters, four of them hyphens, so removing the
                    // hyphens leaves 32 hex characters. The number is set only when the current
                    // value is null or empty, so a number supplied by the caller is kept. The same
                    // rule applies in each branch below.
                    saleRequest.setTrxNumber(UUID.randomUUID().toString().replace("-", ""));
                }
            } else if(request instanceof VoidRequest){
                VoidRequest voidRequest = (VoidRequest) request;
                if (StringUtils.isNullOrEmpty(voidRequest.getTrxNumber())){
                    voidRequest.setTrxNumber(UUID.randomUUID().toString().replace("-", ""));
                }
            } else if(request instanceof RefundRequest){
                RefundRequest refundRequest = (RefundRequest) request;
                if (StringUtils.isNullOrEmpty(refundRequest.getTrxNumber())){
                    refundRequest.setTrxNumber(UUID.randomUUID().toString().replace("-", ""));
                }
            } else if(request instanceof BalanceRequest){
                BalanceRequest balanceRequest = (BalanceRequest) request;
                if (StringUtils.isNullOrEmpty(balanceRequest.getTrxNumber())){
                    balanceRequest.setTrxNumber(UUID.randomUUID().toString().replace("-", ""));
                }
            } else if(request instanceof CardDataRequest){
                CardDataRequest cardDataRequest = (CardDataRequest) request;
                if (StringUtils.isNullOrEmpty(cardDataRequest.getTrxNumber())){
                    cardDataRequest.setTrxNumber(UUID.randomUUID().toString().replace("-", ""));
                }
            } else if(request instanceof ReconciliationRequest){
                ReconciliationRequest reconciliationRequest = (ReconciliationRequest) request;
                if (StringUtils.isNullOrEmpty(reconciliationRequest.getTrxNumber())){
                    reconciliationRequest.setTrxNumber(UUID.randomUUID().toString().replace("-", ""));
                }
            } else if(request instanceof PaymentRequest){
                PaymentRequest paymentRequest = (PaymentRequest) request;
                if (StringUtils.isNullOrEmpty(paymentRequest.getTrxNumber())){
                    paymentRequest.setTrxNumber(UUID.randomUUID().toString().replace("-", ""));
                }
            } else if(request instanceof ReportRequest){
                ReportRequest reportRequest = (ReportRequest) request;
                if (StringUtils.isNullOrEmpty(reportRequest.getTrxNumber())){
                    reportRequest.setTrxNumber(UUID.randomUUID().toString().replace("-", ""));
                }
            }
        }

        // Runs for 0.2.5 and older. A void request's non-empty origInvoiceNumber goes into
        // serverTrxId, and a log request's non-empty origTrxNumber overwrites its trxNumber. Empty
        // sources leave the target fields as they were.
        if(version != null && VersionUtils.compareVersions(VersionUtils.normalizeVersion(version), VERSION_0_2_5) <= 0) {
            if(request instanceof VoidRequest){
                VoidRequest voidRequest = (VoidRequest) request;
                if (!StringUtils.isNullOrEmpty(voidRequest.getOrigInvoiceNumber())){
                    voidRequest.setServerTrxId(voidRequest.getOrigInvoiceNumber());
                }
            } else if(request instanceof LogRequest){
                LogRequest logRequest = (LogRequest) request;
                if (!StringUtils.isNullOrEmpty(logRequest.getOrigTrxNumber())){
                    logRequest.setTrxNumber(logRequest.getOrigTrxNumber());
                }
            }
        }

        // Runs strictly below 0.2.5 and after the previous step. For a void request, the
        // serverTrxId set there is what lands in trxNumber at the end. Example: version 0.2.4 and
        // a VoidRequest with trxNumber "A", origInvoiceNumber "B" and an empty token. The result
        // is serverTrxId "B", token "A" and trxNumber "B".
        if(version != null && VersionUtils.compareVersions(VersionUtils.normalizeVersion(version), VERSION_0_2_5) < 0){
            if(request instanceof SaleRequest){
                SaleRequest saleRequest = (SaleRequest) request;
                if(StringUtils.isNullOrEmpty(saleRequest.getToken())){
                    saleRequest.setToken(saleRequest.getTrxNumber());
                }
            } else if(request instanceof  RefundRequest){
                RefundRequest refundRequest = (RefundRequest) request;
                if(StringUtils.isNullOrEmpty(refundRequest.getToken())){
                    refundRequest.setToken(refundRequest.getTrxNumber());
                }
                // The old trxNumber must reach token before this line overwrites it. trxNumber
                // takes serverTrxId with no emptiness check, so a null serverTrxId makes trxNumber
                // null.
                refundRequest.setTrxNumber(refundRequest.getServerTrxId());
            } else if(request instanceof VoidRequest){
                VoidRequest voidRequest = (VoidRequest) request;
                if(StringUtils.isNullOrEmpty(voidRequest.getToken())){
                    voidRequest.setToken(voidRequest.getTrxNumber());
                }
                voidRequest.setTrxNumber(voidRequest.getServerTrxId());
            } else if(request instanceof BalanceRequest){
                BalanceRequest balanceRequest = (BalanceRequest) request;
                if(StringUtils.isNullOrEmpty(balanceRequest.getToken())){
                    balanceRequest.setToken(balanceRequest.getTrxNumber());
                }
            } else if(request instanceof ReconciliationRequest){
                ReconciliationRequest reconciliationRequest = (ReconciliationRequest) request;
                if(StringUtils.isNullOrEmpty(reconciliationRequest.getToken())){
                    reconciliationRequest.setToken(reconciliationRequest.getTrxNumber());
                }
            } else if(request instanceof PaymentRequest){
                PaymentRequest paymentRequest = (PaymentRequest) request;
                if(StringUtils.isNullOrEmpty(paymentRequest.getToken())){
                    paymentRequest.setToken(paymentRequest.getTrxNumber());
                }
            }
        }

        // A log request without its own trxNumber falls back to the original one
        if(request instanceof LogRequest) {
            LogRequest logRequest = (LogRequest) request;
            // Runs for every version, null included. For 0.2.5 and older, the first version step
            // has already copied a non-empty origTrxNumber, so this only adds the copy for newer
            // or null versions.
            if(StringUtils.isNullOrEmpty(logRequest.getTrxNumber()) && !StringUtils.isNullOrEmpty(logRequest.getOrigTrxNumber())){
                logRequest.setTrxNumber(logRequest.getOrigTrxNumber());
            }
        }

        return request;
    }

    /**
     * Reverses the version steps for a received request. Unlike serialize, every copy here is
     * unconditional, so null or empty sources overwrite their targets. It never generates a
     * trxNumber.
     */
    static public Request deserialize(Request request, String version) {

        if(version != null) {

            // For a void request, origInvoiceNumber takes serverTrxId as it stands before the next
            // step replaces it. A log request gets origTrxNumber from its trxNumber.
            if(VersionUtils.compareVersions(VersionUtils.normalizeVersion(version), VERSION_0_2_5) <= 0) {
                if (request instanceof VoidRequest) {
                    VoidRequest voidRequest = (VoidRequest) request;
                    voidRequest.setOrigInvoiceNumber(voidRequest.getServerTrxId());
                } else if (request instanceof LogRequest) {
                    LogRequest logRequest = (LogRequest) request;
                    logRequest.setOrigTrxNumber(logRequest.getTrxNumber());
                }
            }

            if(VersionUtils.compareVersions(VersionUtils.normalizeVersion(version), VERSION_0_2_5) < 0) {
                if (request instanceof SaleRequest) {
                    SaleRequest saleRequest = (SaleRequest) request;
                    saleRequest.setTrxNumber(saleRequest.getToken());
                } else if (request instanceof VoidRequest) {
                    VoidRequest voidRequest = (VoidRequest) request;
                    // serverTrxId must read trxNumber before the next line replaces trxNumber with
                    // token. Example: trxNumber "B" and token "A" give serverTrxId "B" and
                    // trxNumber "A", the reverse of the serialize example.
                    voidRequest.setServerTrxId(voidRequest.getTrxNumber());
                    voidRequest.setTrxNumber(voidRequest.getToken());
                } else if (request instanceof BalanceRequest) {
                    BalanceRequest balanceRequest = (BalanceRequest) request;
                    balanceRequest.setTrxNumber(balanceRequest.getToken());
                } else if (request instanceof RefundRequest) {
                    RefundRequest refundRequest = (RefundRequest) request;
                    refundRequest.setServerTrxId(refundRequest.getTrxNumber());
                    refundRequest.setTrxNumber(refundRequest.getToken());
                } else if (request instanceof ReconciliationRequest) {
                    ReconciliationRequest reconciliationRequest = (ReconciliationRequest) request;
                    reconciliationRequest.setTrxNumber(reconciliationRequest.getToken());
                } else if (request instanceof PaymentRequest) {
                    PaymentRequest paymentRequest = (PaymentRequest) request;
                    paymentRequest.setTrxNumber(paymentRequest.getToken());
                }
            }
        }


        return request;
    }


}
