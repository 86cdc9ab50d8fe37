/*
 * Connects the transaction mediator interface to the payment activity. Each init call turns its
 * string amount and currency into numbers, starts the matching operation, and tells the shared
 * ActionResult whether an Initable came back. parseResponse takes the reply Intent, picks a
 * response class from the "operation" extra, fills it from the "response" bundle, and then applies
 * the common success flag and error reason. The same ActionResult gets onSuccess or onFail from
 * both halves. It therefore reports whether a request could be started or a reply could be parsed,
 * not whether the payment itself was approved.
 */
package com.sdk.common.logics.sdk;

import android.content.Intent;
import android.os.Bundle;

import com.sdk.common.cashbox.response.BalanceResponse;
import com.sdk.common.cashbox.response.CardDataResponse;
import com.sdk.common.cashbox.response.ErrorReason;
import com.sdk.common.cashbox.response.LogResponse;
import com.sdk.common.cashbox.response.PaymentResponse;
import com.sdk.common.cashbox.response.ReconciliationResponse;
import com.sdk.common.cashbox.response.RefundResponse;
import com.sdk.common.cashbox.response.ReportResponse;
import com.sdk.common.cashbox.response.Response;
import com.sdk.common.cashbox.response.SaleResponse;
import com.sdk.common.cashbox.response.VoidResponse;
import com.sdk.common.logics.common.staterouter.ActionResult;
import com.sdk.common.logics.common.transactionmediator.TransactionMediator;
import com.sdk.common.logics.sdk.AsapExecutor.Initable;
import com.sdk.common.logics.sdk.AsapExecutor.Operation;

public class IntentResponseMediator implements TransactionMediator {
    private static final String TAG = "IntentResponseMediator";
    /**
     * Callback shared by every init and parse call; each call that returns normally tells it
     * onSuccess or onFail once.
     */
    private final ActionResult actionResult;

    public IntentResponseMediator(ActionResult actionResult) {
        this.actionResult = actionResult;
    }

    /**
     * A null Initable from the activity means the operation could not be started and becomes
     * onFail, while a non-null one becomes onSuccess. The value is passed through unchanged, so
     * callers get both the notification and the object.
     */
    private Initable notifyResult(Initable initable) {
        if (initable != null) {
            this.actionResult.onSuccess();
        } else {
            this.actionResult.onFail();
        }
        return initable;
    }

    /**
     * Returns null, which leads parseResponse to onFail, when the Intent or its extras are
     * missing, when there is no "response" bundle, or when buildResponse does not recognise the
     * operation. The operation is read from the extras with a cast, so an extra of another type
     * throws ClassCastException instead of returning null.
     */
    private Response extractResponse(Intent response) {
        if (response != null && response.getExtras() != null) {
            Bundle body = response.getBundleExtra("response");
            if (body == null) {
                return null;
            }

            // Status fields are applied only after a typed response exists, because applyStatus
            // writes into that object.
            Response result = this.buildResponse((Operation) response.getExtras().get("operation"), body);
            if (result != null) {
                this.applyStatus(result, body);
            }
            return result;
        }
        return null;
    }

    /**
     * Chooses the response class by comparing the operation with each supported constant; a null
     * or unlisted operation matches no branch and yields null. Missing keys fall back to the
     * Bundle defaults of 0 for getInt and getLong and null for getString, so a reply without
     * "amount" gives an amount of 0 rather than an error.
     */
    private Response buildResponse(Operation operation, Bundle body) {
        Response result = null;
        // SALE and PAYMENT read the same set of keys, each into its own class.
        if (operation == Operation.SALE) {
            SaleResponse saleResponse = new SaleResponse();
            // Amount is read as a long and currency as an int, the same types the init methods
            // produce when parsing their strings.
            saleResponse.setAmount(body.getLong("amount"));
            saleResponse.setCurrency(body.getInt("currency"));
            saleResponse.setReadType(body.getInt("readType"));
            saleResponse.setOpCode(body.getInt("operationCode"));
            saleResponse.setPan(body.getString("pan"));
            saleResponse.setRespCode(body.getString("respCode"));
            saleResponse.setAuthCode(body.getString("authCode"));
            saleResponse.setTrxStatus(body.getString("trxStatus"));
            saleResponse.setRefNumber(body.getString("refNumber"));
            saleResponse.setPrintData(body.getString("printData"));
            saleResponse.setMerchantId(body.getString("merchantId"));
            saleResponse.setExtDeviceId(body.getString("extDeviceId"));
            saleResponse.setHostDateTime(body.getString("hostDateTime"));
            saleResponse.setUniqTrxNumber(body.getString("uniqTrxNumber"));
            saleResponse.setExtDeviceDateTime(body.getString("extDeviceDateTime"));
            saleResponse.setServerTrxId(body.getString("serverTrxId"));
            saleResponse.setAcquiringBank(body.getString("acquiringBank"));
            saleResponse.setInvoiceNumber(body.getString("invoiceNumber"));
            saleResponse.setToken(body.getString("token"));

            result = saleResponse;
        } else if (operation == Operation.PAYMENT) {
            PaymentResponse paymentResponse = new PaymentResponse();
            paymentResponse.setAmount(body.getLong("amount"));
            paymentResponse.setCurrency(body.getInt("currency"));
            paymentResponse.setReadType(body.getInt("readType"));
            paymentResponse.setOpCode(body.getInt("operationCode"));
            paymentResponse.setPan(body.getString("pan"));
            paymentResponse.setRespCode(body.getString("respCode"));
            paymentResponse.setAuthCode(body.getString("authCode"));
            paymentResponse.setTrxStatus(body.getString("trxStatus"));
            paymentResponse.setRefNumber(body.getString("refNumber"));
            paymentResponse.setPrintData(body.getString("printData"));
            paymentResponse.setMerchantId(body.getString("merchantId"));
            paymentResponse.setExtDeviceId(body.getString("extDeviceId"));
            paymentResponse.setHostDateTime(body.getString("hostDateTime"));
            paymentResponse.setUniqTrxNumber(body.getString("uniqTrxNumber"));
            paymentResponse.setExtDeviceDateTime(body.getString("extDeviceDateTime"));
            paymentResponse.setServerTrxId(body.getString("serverTrxId"));
            paymentResponse.setAcquiringBank(body.getString("acquiringBank"));
            paymentResponse.setInvoiceNumber(body.getString("invoiceNumber"));
            paymentResponse.setToken(body.getString("token"));

            result = paymentResponse;
        } else if (operation == Operation.VOID) {
            VoidResponse voidResponse = new VoidResponse();
            voidResponse.setAmount(body.getLong("amount"));
            voidResponse.setCurrency(body.getInt("currency"));
            voidResponse.setOpCode(body.getInt("operationCode"));
            voidResponse.setRespCode(body.getString("respCode"));
            voidResponse.setTrxStatus(body.getString("trxStatus"));
            voidResponse.setPrintData(body.getString("printData"));
            voidResponse.setMerchantId(body.getString("merchantId"));
            voidResponse.setExtDeviceId(body.getString("extDeviceId"));
            voidResponse.setUniqTrxNumber(body.getString("uniqTrxNumber"));
            voidResponse.setExtDeviceDateTime(body.getString("extDeviceDateTime"));
            voidResponse.setServerTrxId(body.getString("serverTrxId"));
            voidResponse.setAcquiringBank(body.getString("acquiringBank"));
            voidResponse.setInvoiceNumber(body.getString("invoiceNumber"));
            voidResponse.setToken(body.getString("token"));
            // origTrxNumber is read only by the VOID and REFUND branches.
            voidResponse.setOrigTrxNumber(body.getString("origTrxNumber"));

            result = voidResponse;
        } else if (operation == Operation.REFUND) {
            RefundResponse refundResponse = new RefundResponse();
            refundResponse.setAmount(body.getLong("amount"));
            refundResponse.setCurrency(body.getInt("currency"));
            refundResponse.setOpCode(body.getInt("operationCode"));
            refundResponse.setRespCode(body.getString("respCode"));
            refundResponse.setTrxStatus(body.getString("trxStatus"));
            refundResponse.setPrintData(body.getString("printData"));
            refundResponse.setMerchantId(body.getString("merchantId"));
            refundResponse.setExtDeviceId(body.getString("extDeviceId"));
            refundResponse.setUniqTrxNumber(body.getString("uniqTrxNumber"));
            refundResponse.setExtDeviceDateTime(body.getString("extDeviceDateTime"));
            refundResponse.setAcquiringBank(body.getString("acquiringBank"));
            refundResponse.setInvoiceNumber(body.getString("invoiceNumber"));
            refundResponse.setToken(body.getString("token"));
            refundResponse.setOrigTrxNumber(body.getString("origTrxNumber"));
            refundResponse.setPan(body.getString("pan"));
            // REFUND, unlike VOID, also reads card data here: read type, pan, auth code and
            // reference number.
            refundResponse.setReadType(body.getInt("readType"));
            refundResponse.setAuthCode(body.getString("authCode"));
            refundResponse.setRefNumber(body.getString("refNumber"));

            result = refundResponse;
        } else if (operation == Operation.BALANCE) {
            BalanceResponse balanceResponse = new BalanceResponse();
            balanceResponse.setAmount(body.getLong("amount"));
            balanceResponse.setCurrency(body.getInt("currency"));
            balanceResponse.setOpCode(body.getInt("operationCode"));
            balanceResponse.setRespCode(body.getString("respCode"));
            balanceResponse.setTrxStatus(body.getString("trxStatus"));
            balanceResponse.setPrintData(body.getString("printData"));
            balanceResponse.setExtDeviceDateTime(body.getString("extDeviceDateTime"));
            balanceResponse.setToken(body.getString("token"));
            balanceResponse.setUniqTrxNumber(body.getString("uniqTrxNumber"));

            result = balanceResponse;
        } else if (operation == Operation.RECONCILIATION) {
            ReconciliationResponse reconciliationResponse = new ReconciliationResponse();
            reconciliationResponse.setOpCode(body.getInt("operationCode"));
            reconciliationResponse.setRespCode(body.getString("respCode"));
            reconciliationResponse.setTrxStatus(body.getString("trxStatus"));
            reconciliationResponse.setPrintData(body.getString("printData"));
            reconciliationResponse.setMerchantId(body.getString("merchantId"));
            reconciliationResponse.setExtDeviceId(body.getString("extDeviceId"));
            reconciliationResponse.setUniqTrxNumber(body.getString("uniqTrxNumber"));
            reconciliationResponse.setExtDeviceDateTime(body.getString("extDeviceDateTime"));
            reconciliationResponse.setToken(body.getString("token"));

            result = reconciliationResponse;
        } else if (operation == Operation.LOG) {
            LogResponse logResponse = new LogResponse();
            logResponse.setOpCode(body.getInt("operationCode"));
            logResponse.setUniqTrxNumber(body.getString("uniqTrxNumber"));
            logResponse.setTrxStatus(body.getString("trxStatus"));
            logResponse.setAmount(body.getLong("amount"));
            logResponse.setCurrency(body.getInt("currency"));
            logResponse.setHostDateTime(body.getString("hostDateTime"));
            logResponse.setReadType(body.getInt("readType"));
            logResponse.setPan(body.getString("pan"));
            logResponse.setAuthCode(body.getString("authCode"));
            logResponse.setRefNumber(body.getString("refNumber"));
            logResponse.setRespCode(body.getString("respCode"));
            logResponse.setExtDeviceDateTime(body.getString("extDeviceDateTime"));
            logResponse.setExtDeviceId(body.getString("extDeviceId"));
            logResponse.setMerchantId(body.getString("merchantId"));
            logResponse.setPrintData(body.getString("printData"));
            logResponse.setServerTrxId(body.getString("serverTrxId"));
            logResponse.setAcquiringBank(body.getString("acquiringBank"));
            logResponse.setInvoiceNumber(body.getString("invoiceNumber"));
            logResponse.setToken(body.getString("token"));

            result = logResponse;
        } else if (operation == Operation.REPORT) {
            ReportResponse reportResponse = new ReportResponse();
            reportResponse.setOpCode(body.getInt("operationCode"));
            reportResponse.setUniqTrxNumber(body.getString("uniqTrxNumber"));
            reportResponse.setTrxStatus(body.getString("trxStatus"));
            // REPORT is the only branch that reads commandMode.
            reportResponse.setCommandMode(body.getInt("commandMode"));
            reportResponse.setPrintData(body.getString("printData"));

            result = reportResponse;
        } else if (operation == Operation.CARD_DATA) {
            CardDataResponse cardDataResponse = new CardDataResponse();
            cardDataResponse.setOpCode(body.getInt("operationCode"));
            cardDataResponse.setUniqTrxNumber(body.getString("uniqTrxNumber"));
            cardDataResponse.setTrxStatus(body.getString("trxStatus"));
            cardDataResponse.setAmount(body.getLong("amount"));
            cardDataResponse.setCurrency(body.getInt("currency"));
            cardDataResponse.setReadType(body.getInt("readType"));
            cardDataResponse.setPan(body.getString("pan"));
            cardDataResponse.setRespCode(body.getString("respCode"));

            result = cardDataResponse;
        }
        // Still null if no branch matched.
        return result;
    }

    /**
     * Sets the outcome fields shared by every response type. A missing "success" key reads as
     * false and a missing "errorReason" as 0.
     */
    private void applyStatus(Response response, Bundle body) {
        response.setSuccess(body.getBoolean("success"));
        // The error reason is overwritten only when fromValue maps the int to a constant;
        // otherwise the response keeps whatever it already holds.
        ErrorReason errorReason = ErrorReason.fromValue(body.getInt("errorReason"));
        if (errorReason != null) {
            response.setErrorReason(errorReason);
        }
    }

    /**
     * Entry point for a reply Intent. onSuccess here means only that a typed response was built. A
     * response whose success flag is false still triggers onSuccess, so callers must inspect the
     * returned object for the transaction result.
     */
    @Override
    public Response parseResponse(Intent intent) {
        Response response = this.extractResponse(intent);
        if (response == null) {
            this.actionResult.onFail();
        } else {
            this.actionResult.onSuccess();
        }
        return response;
    }

    /**
     * The strings are parsed before the activity is called, so "1500" and "643" become 1500L and
     * 643. A non-numeric or empty string throws NumberFormatException, and in that case neither
     * callback runs.
     */
    @Override
    public Initable initSale(String amount, String currency, String trxNumber) {
        return this.notifyResult(AriaPaymentActivity.initSale(Long.parseLong(amount), Integer.parseInt(currency), trxNumber));
    }

    /**
     * Same parsing and callback rule as initSale, using the payment entry point of the activity.
     */
    @Override
    public Initable initPayment(String amount, String currency, String trxNumber) {
        return this.notifyResult(AriaPaymentActivity.initPayment(Long.parseLong(amount), Integer.parseInt(currency), trxNumber));
    }

    /**
     * invoiceNumber is passed through unparsed alongside the transaction number.
     */
    @Override
    public Initable initRefund(String amount, String currency, String invoiceNumber, String trxNumber) {
        return this.notifyResult(AriaPaymentActivity.initRefund(Long.parseLong(amount), Integer.parseInt(currency), invoiceNumber, trxNumber));
    }

    /**
     * rrn is passed as a string; only amount and currency are converted.
     */
    @Override
    public Initable initVoid(String amount, String currency, String rrn, String trxNumber) {
        return this.notifyResult(AriaPaymentActivity.initVoid(Long.parseLong(amount), Integer.parseInt(currency), rrn, trxNumber));
    }

    /**
     * Only currency is parsed, and no amount is sent.
     */
    @Override
    public Initable initBalance(String currency, String trxNumber) {
        return this.notifyResult(AriaPaymentActivity.initBalance(Integer.parseInt(currency), trxNumber));
    }

    /**
     * Takes no numeric input, so it cannot fail on parsing; the callback depends only on whether
     * the activity returns an Initable.
     */
    @Override
    public Initable initReconciliation(String trxNumber) {
        return this.notifyResult(AriaPaymentActivity.initReconciliation(trxNumber));
    }

    /**
     * Like initReconciliation, this passes only the transaction number.
     */
    @Override
    public Initable initLog(String trxNumber) {
        return this.notifyResult(AriaPaymentActivity.initLog(trxNumber));
    }

    /**
     * commandMode is already an int and is passed through as is.
     */
    @Override
    public Initable initReport(String trxNumber, int commandMode) {
        return this.notifyResult(AriaPaymentActivity.initReport(trxNumber, commandMode));
    }
}
