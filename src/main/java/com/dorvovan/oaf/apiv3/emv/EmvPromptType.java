package com.dorvovan.oaf.apiv3.emv;

/**
 * Prompts the kernel asks the application to show (kernel prompt codes 0 to 3).
 */
public enum EmvPromptType {
    APP_SELECTION_IS_NOT_ACCEPTED,
    OFFLINE_PIN_INCORRECT,
    OFFLINE_PIN_CORRECT,
    OFFLINE_PIN_INCORRECT_TRY_AGAIN
}
