package com.sdk.common.processing.transactioncontext;

/*
    Base class of the transaction contexts
 */
public class TransactionContext {
}
