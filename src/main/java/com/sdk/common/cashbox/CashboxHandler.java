package com.sdk.common.cashbox;

/**
 * Carries out one request that a cash-register transport received and gives the answer that goes
 * back (null: nothing is sent).
 */
public interface CashboxHandler<Q, A> {
    A handle(Q request);
}
