/*
 * Selects which processing path EmvTransactionParams holds in processFlow.
 */
package com.dorvovan.oaf.apiv3.emv;

public enum EmvProcessFlow
{
    EMV_PROCESS_FLOW_STANDARD,
    EMV_PROCESS_FLOW_READ_APPDATA
}
