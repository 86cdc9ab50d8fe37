package com.sdk.common.cashbox.privat.requests.remote.payment.refund;

/**
 * An installment purchase's refund (ServiceRefPbIActPrivateRequest): runs as a refund and answers with the agreement.
 */
public class ServiceRefPbIActPrivateRequest extends RefundRequest {
}
