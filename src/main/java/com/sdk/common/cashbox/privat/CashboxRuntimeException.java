/*
 * Unchecked exception that carries only a message string, handed straight to RuntimeException.
 */
package com.sdk.common.cashbox.privat;

public class CashboxRuntimeException extends RuntimeException {
    public CashboxRuntimeException(String errorMessage) {
        super(errorMessage);
    }
}
