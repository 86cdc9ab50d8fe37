package com.sdk.common.logics.common.staterouter;

/**
 * Failures the state router reports.
 */
public enum StateRouterErrors {
    INITIALIZATION_FAIL
}
