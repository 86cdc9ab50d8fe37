package com.sdk.common.cashbox.privat.requests.remote.payment.purchase;

/**
 * An installment purchase (ServicePbPPrivateRequest): runs as a purchase and answers with the agreement.
 */
public class ServicePbPPrivateRequest extends PurchaseRequest {
}
