/*
 * Turns one exchange request into a reply. The operation code in the body picks a Request
 * subclass, and the body fields are read into it and adapted to the protocol version from the
 * HEAD. The ResponseCallback carries the request out, and its Response is adapted to the client
 * and protocol versions before being built with ERROR_OK into the inherited result. Each failure
 * this method checks for or catches, from an unknown code to a null Response, ends in the
 * inherited fail with an error code and message, so no exception of those kinds reaches the
 * caller.
 */
package com.torrovik.asap.server;

import android.content.Context;

import com.sdk.common.cashbox.response.Response;
import com.torrovik.asap.protocol.API;
import com.torrovik.asap.protocol.FieldsDeserializer;
import com.torrovik.asap.protocol.ReformatRequestFields;
import com.torrovik.asap.protocol.ReformatResponseFields;
import com.torrovik.asap.protocol.RequestWrapper;
import com.torrovik.asap.protocol.request.BalanceRequest;
import com.torrovik.asap.protocol.request.CardDataRequest;
import com.torrovik.asap.protocol.request.LogRequest;
import com.torrovik.asap.protocol.request.PaymentRequest;
import com.torrovik.asap.protocol.request.ReconciliationRequest;
import com.torrovik.asap.protocol.request.RefundRequest;
import com.torrovik.asap.protocol.request.ReportRequest;
import com.torrovik.asap.protocol.request.Request;
import com.torrovik.asap.protocol.request.SaleRequest;
import com.torrovik.asap.protocol.request.StatusRequest;
import com.torrovik.asap.protocol.request.VoidRequest;
import com.torrovik.asap.utils.LogUtils;
import com.torrovik.asap.utils.VersionUtils;

import exceptions.Asn1Exception;

/**
 * Runs one XCHG: reads the operation from field 25, builds its request, lets the callback carry
 * it out and keeps the signed response.
 */
public class ExchangeProcessor extends BaseProcessor {
    private static final String TAG = "com.torrovik.asap.server.ExchangeProcessor";

    public void process(Context context, RequestWrapper<?> request, ResponseCallback callback, String sessionKeyName, String sessionKeyValue) {
        try {
            // A missing body gives a null code, which requestType maps to null, so the request is
            // reported as an unknown operation rather than failing on the body.
            Class<? extends Request> type = requestType(request.getBody() != null ? request.getBody().getData(API.FIELD_OPERATION_CODE) : null);
            if (type == null) {
                fail(request, API.ERROR_BAD_REQUEST, "Unknown operation");
                return;
            }
            // This check comes after the type check, so a request with a bad code is reported as
            // unknown even when no handler is set.
            if (callback == null) {
                fail(request, API.ERROR_BAD_REQUEST, "No operation handler");
                return;
            }
            // The HEAD version is "protocol:client", e.g. "0.2.6:2.1"
            String version = request.getHead().getVersion();
            String protocolVersion = version != null ? VersionUtils.normalizeVersion(version) : null;
            // Everything after the first colon is the client part, so "0.2.6:2.1" gives "2.1". A
            // version with no colon gives null here while its protocol part is still kept.
            String clientVersion = version != null && version.contains(":") ? version.substring(version.indexOf(':') + 1) : null;

            // The fields are first read into the chosen type and then adapted to the protocol
            // version, so the callback receives the request already adapted.
            Request operation = ReformatRequestFields.deserialize(new FieldsDeserializer().deserialize(request, type), protocolVersion);
            // Only the name of the session key is logged, not its value.
            LogUtils.debug(context, TAG, "process " + operation + (sessionKeyName != null ? " session key " + sessionKeyName : ""));
            Response response = callback.onRequest(context, operation);
            if (response == null) {
                fail(request, API.ERROR_BAD_REQUEST, "No response");
                return;
            }
            ReformatResponseFields.serialize(response, clientVersion, protocolVersion);
            result = new Result(buildResponse(request, response, API.ERROR_OK));
        } catch (Asn1Exception e) {
            fail(request, e.getErrorCode(), e.getMessage());
        } catch (RuntimeException e) {
            LogUtils.error(context, TAG, "process: " + e);
            fail(request, API.ERROR_BAD_REQUEST, String.valueOf(e.getMessage()));
        }
    }

    /**
     * Trims the code and parses it as a decimal int, so " 12 " parses as 12. Null, blank or
     * non-numeric text, and any number without a case below, give null.
     */
    private static Class<? extends Request> requestType(String operation) {
        int code;
        try {
            code = Integer.parseInt(operation == null ? "" : operation.trim());
        } catch (NumberFormatException e) {
            return null;
        }
        switch (code) {
            case API.OP_SALE: return SaleRequest.class;
            case API.OP_VOID: return VoidRequest.class;
            case API.OP_BALANCE: return BalanceRequest.class;
            case API.OP_REFUND: return RefundRequest.class;
            case API.OP_CARD_DATA: return CardDataRequest.class;
            case API.OP_STATUS: return StatusRequest.class;
            case API.OP_RECONCILIATION: return ReconciliationRequest.class;
            case API.OP_PAYMENT: return PaymentRequest.class;
            case API.OP_LOG: return LogRequest.class;
            case API.OP_REPORT: return ReportRequest.class;
            default: return null;
        }
    }
}
