package com.selderix.i9000s.api.emv;

/**
 * The listener an app hands to the EMV API for the kernels' requests and results.
 */
public interface EmvListener {
}
