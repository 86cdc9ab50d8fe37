package com.sdk.common.cashbox.privat.requests.remote.payment.refund;

/**
 * An installment purchase's refund (ServicePartlyRefPbIPrivateRequest): runs as a refund and answers with the agreement.
 */
public class ServicePartlyRefPbIPrivateRequest extends RefundRequest {
}
