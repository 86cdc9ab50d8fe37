package com.sdk.common.cashbox.transport;

import com.sdk.common.cashbox.CashboxHandler;

/**
 * A link to the cash register: run receives its requests until stop, each handed to the handler,
 * whose answer goes back over the same link.
 */
public abstract class MessageTransport<Q, A> implements Runnable {

    private volatile CashboxHandler<Q, A> handler;

    public abstract void stop();

    public CashboxHandler<Q, A> getHandler() {
        return handler;
    }

    public void setHandler(final CashboxHandler<Q, A> handler) {
        this.handler = handler;
    }
}
