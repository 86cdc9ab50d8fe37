/*
 * Three constants: KEY_ALL, KEY_FIRST and KEY_LAST; no behavior attached.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum KeyRange {
    KEY_ALL,
    KEY_FIRST,
    KEY_LAST

}
