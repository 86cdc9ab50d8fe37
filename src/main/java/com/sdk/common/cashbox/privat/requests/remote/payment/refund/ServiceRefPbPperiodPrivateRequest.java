package com.sdk.common.cashbox.privat.requests.remote.payment.refund;

/**
 * An installment purchase's refund (ServiceRefPbPperiodPrivateRequest): runs as a refund and answers with the agreement.
 */
public class ServiceRefPbPperiodPrivateRequest extends RefundRequest {
}
