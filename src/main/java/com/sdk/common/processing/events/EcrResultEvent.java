package com.sdk.common.processing.events;

import com.sdk.common.entities.EcrResult;

/**
 * The result of the cash register's operation; null when the operation was dropped.
 */
public class EcrResultEvent {
    private final EcrResult ecrResult;

    public EcrResultEvent(EcrResult ecrResult) {
        this.ecrResult = ecrResult;
    }

    public EcrResult getEcrResult() {
        return ecrResult;
    }
}
