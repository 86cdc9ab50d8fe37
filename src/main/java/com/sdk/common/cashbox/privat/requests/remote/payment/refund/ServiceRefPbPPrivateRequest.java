package com.sdk.common.cashbox.privat.requests.remote.payment.refund;

/**
 * An installment purchase's refund (ServiceRefPbPPrivateRequest): runs as a refund and answers with the agreement.
 */
public class ServiceRefPbPPrivateRequest extends RefundRequest {
}
