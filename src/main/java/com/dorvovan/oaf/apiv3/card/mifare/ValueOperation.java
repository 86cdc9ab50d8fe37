/*
 * Operation for updateValue: INCREMENT and DECREMENT send request.value, while BACKUP sends
 * operand.
 */
package com.dorvovan.oaf.apiv3.card.mifare;

public enum ValueOperation {
    INCREMENT,
    DECREMENT,
    BACKUP
}
