/*
 * Lists four actions: offline approve, offline refuse, turn online and turn payoff.
 */
package com.mf.mpos.lefu;

public enum TransactionAction {
    OFFLINE_APPROVE,
    OFFLINE_REFUSE,
    TURN_ONLINE,
    TURN_PAYOFF
}
