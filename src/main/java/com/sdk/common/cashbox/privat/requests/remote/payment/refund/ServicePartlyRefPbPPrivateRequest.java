package com.sdk.common.cashbox.privat.requests.remote.payment.refund;

/**
 * An installment purchase's refund (ServicePartlyRefPbPPrivateRequest): runs as a refund and answers with the agreement.
 */
public class ServicePartlyRefPbPPrivateRequest extends RefundRequest {
}
