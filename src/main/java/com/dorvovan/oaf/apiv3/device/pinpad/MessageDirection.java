/*
 * Two constants marking a message as a REQUEST or RESPONSE.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum MessageDirection {
    REQUEST, RESPONSE;

}
