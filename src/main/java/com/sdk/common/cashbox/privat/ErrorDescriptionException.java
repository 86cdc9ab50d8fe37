/*
 * Checked exception that keeps a description in its own field; the inherited exception message
 * stays null.
 */
package com.sdk.common.cashbox.privat;

public class ErrorDescriptionException extends Exception {
    private final String errorDescription;

    public ErrorDescriptionException(String description){
        errorDescription = description;
    }

    public String getErrorDescription() {
        return errorDescription;
    }
}
