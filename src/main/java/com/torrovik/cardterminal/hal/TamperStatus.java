/*
 * Gives a text message describing the device's tamper state.
 */
package com.torrovik.cardterminal.hal;

public interface TamperStatus {
    String getTamperMessage();
}
