/*
 * Gson deserializer that turns a request JSON object into the concrete PrivateRequest subclass
 * named by its method field. A static table maps method strings to classes. ServiceMessage
 * requests are split between two classes according to the msgType inside params. The chosen class
 * is then parsed by a fresh Gson that registers this deserializer again. An unknown method or a
 * parse failure inside the try yields null rather than an exception.
 */
package com.sdk.common.cashbox.privat;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sdk.common.cashbox.privat.requests.PrivateRequest;
import com.sdk.common.cashbox.privat.requests.local.logic.ReadCardRequest;
import com.sdk.common.cashbox.privat.requests.local.system.CheckConnectionRequest;
import com.sdk.common.cashbox.privat.requests.local.system.GetTerminalInfoRequest;
import com.sdk.common.cashbox.privat.requests.local.system.PingDeviceRequest;
import com.sdk.common.cashbox.privat.requests.local.system.PrintHtmlRequest;
import com.sdk.common.cashbox.privat.requests.local.system.ServiceGenericRequest;
import com.sdk.common.cashbox.privat.requests.local.system.SystemServiceMessageRequest;
import com.sdk.common.cashbox.privat.requests.remote.info.ServiceMessageRequest;
import com.sdk.common.cashbox.privat.requests.remote.info.VerifyCopyRequest;
import com.sdk.common.cashbox.privat.requests.remote.payment.GetBalanceRequest;
import com.sdk.common.cashbox.privat.requests.remote.payment.WithdrawalRequest;
import com.sdk.common.cashbox.privat.requests.remote.payment.purchase.PurchaseRequest;
import com.sdk.common.cashbox.privat.requests.remote.payment.purchase.ServiceInstantPbIPrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.payment.purchase.ServicePbIActPrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.payment.purchase.ServicePbPPrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.payment.purchase.ServicePbPperiodPrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.payment.refund.RefundRequest;
import com.sdk.common.cashbox.privat.requests.remote.payment.refund.ServicePartlyRefPbIPrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.payment.refund.ServicePartlyRefPbPPrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.payment.refund.ServicePartlyRefPbPperiodPrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.payment.refund.ServiceRefPbIActPrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.payment.refund.ServiceRefPbIPrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.payment.refund.ServiceRefPbPPrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.payment.refund.ServiceRefPbPperiodPrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.payment.verify.AuditRequest;
import com.sdk.common.cashbox.privat.requests.remote.payment.verify.VerifyRequest;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.TreeMap;

public class RequestDeserializer implements JsonDeserializer<PrivateRequest> {

    /**
     * TreeMap keyed by the exact method string, so lookups are case-sensitive. Some classes serve
     * several keys: both withdrawal methods share WithdrawalRequest, and both card reads share
     * ReadCardRequest.
     */
    private static Map<String,Class> requestClasses;
    static{
        requestClasses = new TreeMap<>();
        requestClasses.put(RequestMethods.CHECK_CONNECTION, CheckConnectionRequest.class);
        requestClasses.put(RequestMethods.GET_BALANCE, GetBalanceRequest.class);
        requestClasses.put(RequestMethods.GET_TERMINAL_INFO, GetTerminalInfoRequest.class);
        requestClasses.put(RequestMethods.PING_DEVICE, PingDeviceRequest.class);
        requestClasses.put(RequestMethods.PURCHASE, PurchaseRequest.class);
        requestClasses.put(RequestMethods.REFUND, RefundRequest.class);
        requestClasses.put(RequestMethods.SERVICE_GENERIC, ServiceGenericRequest.class);
        // This key is built by deserialize rather than taken from RequestMethods:
        // "SYSTEM_ServiceMessage" selects SystemServiceMessageRequest, while plain
        // "ServiceMessage" selects ServiceMessageRequest.
        requestClasses.put("SYSTEM_" + RequestMethods.SERVICE_MESSAGE, SystemServiceMessageRequest.class);
        requestClasses.put(RequestMethods.SERVICE_MESSAGE, ServiceMessageRequest.class);
        requestClasses.put(RequestMethods.VERIFY, VerifyRequest.class);
        requestClasses.put(RequestMethods.WITHDRAWAL, WithdrawalRequest.class);
        requestClasses.put(RequestMethods.WITHDRAWAL_PARTLY, WithdrawalRequest.class);
        requestClasses.put(RequestMethods.PRINT_HTML, PrintHtmlRequest.class);
        requestClasses.put(RequestMethods.VERIFY_COPY, VerifyCopyRequest.class);
        requestClasses.put(RequestMethods.READ_CARD_BANK, ReadCardRequest.class);
        requestClasses.put(RequestMethods.READ_CARD_DISCOUNT, ReadCardRequest.class);
        requestClasses.put(RequestMethods.SERVICE_PBP_PRIVATE_REQUEST, ServicePbPPrivateRequest.class);
        requestClasses.put(RequestMethods.SERVICE_PBP_PERIOD_PRIVATE_REQUEST, ServicePbPperiodPrivateRequest.class);
        requestClasses.put(RequestMethods.SERVICE_PBI_ACT_PRIVATE_REQUEST, ServicePbIActPrivateRequest.class);
        requestClasses.put(RequestMethods.SERVICE_INSTANT_PBI_PRIVATE_REQUEST, ServiceInstantPbIPrivateRequest.class);
        requestClasses.put(RequestMethods.SERVICE_REF_PBI_ACT_PRIVATE_REQUEST, ServiceRefPbIActPrivateRequest.class);
        requestClasses.put(RequestMethods.SERVICE_PARTLY_REF_PBP_PRIVATE_REQUEST, ServicePartlyRefPbPPrivateRequest.class);
        requestClasses.put(RequestMethods.SERVICE_PARTLY_REF_PBP_PERIOD_PRIVATE_REQUEST, ServicePartlyRefPbPperiodPrivateRequest.class);
        requestClasses.put(RequestMethods.SERVICE_PARTLY_REF_PBI_PRIVATE_REQUEST, ServicePartlyRefPbIPrivateRequest.class);
        requestClasses.put(RequestMethods.SERVICE_REF_PBP_PRIVATE_REQUEST, ServiceRefPbPPrivateRequest.class);
        requestClasses.put(RequestMethods.SERVICE_REF_PBP_PERIOD_PRIVATE_REQUEST, ServiceRefPbPperiodPrivateRequest.class);
        requestClasses.put(RequestMethods.SERVICE_REF_PBI_PRIVATE_REQUEST, ServiceRefPbIPrivateRequest.class);
        requestClasses.put(RequestMethods.AUDIT, AuditRequest.class);
    }

    // True when the message type is neither a merchant list nor a mask list request.
    private boolean isMerchantOrMaskList(JsonElement json){
        // Expects params to be an object holding a msgType string. If either is missing, get
        // returns null and this line throws; the throw is outside deserialize's try, so it
        // propagates.
        JsonObject params = json.getAsJsonObject().get("params").getAsJsonObject();
        String msgType = params.get("msgType").getAsString();
        // Example: msgType "getMaskList" gives false, so the method keeps its plain ServiceMessage
        // key; any other msgType gives true.
        return !(msgType.equals(MessageType.GET_MERCHANT_LIST.getValue()) ||
                msgType.equals(MessageType.GET_MASK_LIST.getValue()));
    }

    @Override
    public PrivateRequest deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // A missing method field makes get return null, and this call throws before any lookup
        // takes place.
        String method = json.getAsJsonObject().get("method").getAsString();
        // Only ServiceMessage is rerouted. Example: ServiceMessage with msgType "getMerchantList"
        // keeps its key, while any other msgType turns the key into "SYSTEM_ServiceMessage".
        if (method!= null && method.equals(RequestMethods.SERVICE_MESSAGE)
                && isMerchantOrMaskList(json)){
            method = "SYSTEM_" + method;
        }
        Class reqClass = requestClasses.get(method);
        // An unknown method returns null instead of throwing; PrivatCashbox's handler then fails
        // on the null request and returns null.
        if (reqClass == null) {
            return null;
        }
        PrivateRequest request;
        try {
            // A new Gson is built on every call. The re-registered deserializer only handles
            // values declared as PrivateRequest, since reqClass is parsed with its own reflective
            // adapter. Unlike parseRequest, this Gson has no Expose filter, so every non-transient
            // field of the subclass is read.
            request = (PrivateRequest) new GsonBuilder().
                    registerTypeAdapter(PrivateRequest.class, new RequestDeserializer()).
                    create().fromJson(json, reqClass);
        } catch (Exception ex){
            // Any parse error, such as a field of the wrong JSON type, is swallowed and reported
            // as null, the same as an unknown method.
            return null;
        }
        return request;
    }
}
