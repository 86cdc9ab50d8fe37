/*
 * Contract for building transaction launchers from string amounts and currencies and for turning a
 * result Intent into a Response. Every init method returns an AsapExecutor.Initable, which the
 * caller later starts with an activity and a request code.
 */
package com.sdk.common.logics.common.transactionmediator;

import android.content.Intent;

import com.sdk.common.cashbox.response.Response;
import com.sdk.common.logics.sdk.AsapExecutor;

public interface TransactionMediator {

    Response parseResponse(Intent intent);

    AsapExecutor.Initable initSale(String amount, String currency, String trxNumber);

    AsapExecutor.Initable initPayment(String amount, String currency, String trxNumber);

    AsapExecutor.Initable initVoid(String amount, String currency, String receipt, String trxNumber);

    AsapExecutor.Initable initRefund(String amount, String currency, String rrn, String trxNumber);

    AsapExecutor.Initable initBalance(String currency, String trxNumber);

    AsapExecutor.Initable initReconciliation(String trxNumber);

    AsapExecutor.Initable initLog(String trxNumber);

    AsapExecutor.Initable initReport(String trxNumber, int commandMode);

}
