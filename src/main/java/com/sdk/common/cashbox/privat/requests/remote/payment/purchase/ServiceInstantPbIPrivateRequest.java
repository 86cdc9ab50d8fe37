package com.sdk.common.cashbox.privat.requests.remote.payment.purchase;

/**
 * An installment purchase (ServiceInstantPbIPrivateRequest): runs as a purchase and answers with the agreement.
 */
public class ServiceInstantPbIPrivateRequest extends PurchaseRequest {
}
