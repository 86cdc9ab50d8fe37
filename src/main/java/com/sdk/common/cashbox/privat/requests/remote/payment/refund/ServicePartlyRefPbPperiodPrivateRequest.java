package com.sdk.common.cashbox.privat.requests.remote.payment.refund;

/**
 * An installment purchase's refund (ServicePartlyRefPbPperiodPrivateRequest): runs as a refund and answers with the agreement.
 */
public class ServicePartlyRefPbPperiodPrivateRequest extends RefundRequest {
}
