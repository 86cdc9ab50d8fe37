package com.sdk.common.cashbox.privat.requests.remote.payment.purchase;

/**
 * An installment purchase (ServicePbIActPrivateRequest): runs as a purchase and answers with the agreement.
 */
public class ServicePbIActPrivateRequest extends PurchaseRequest {
}
