/*
 * Plain holder whose public fields carry a card's ATQA, SAK, UID and mode bytes.
 */
package com.selderix.sdk.rfcard.utils;

public class CardInfo {
    public byte[] ATQA;
    public byte SAK;
    public byte[] UID;
    public byte MODE;
}
