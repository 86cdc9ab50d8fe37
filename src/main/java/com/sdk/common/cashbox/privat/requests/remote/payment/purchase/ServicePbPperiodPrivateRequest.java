package com.sdk.common.cashbox.privat.requests.remote.payment.purchase;

/**
 * An installment purchase (ServicePbPperiodPrivateRequest): runs as a purchase and answers with the agreement.
 */
public class ServicePbPperiodPrivateRequest extends PurchaseRequest {
}
