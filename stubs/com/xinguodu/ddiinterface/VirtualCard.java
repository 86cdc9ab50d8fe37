package com.xinguodu.ddiinterface;

/**
 * Stand-in part (Ddi driver): a card that a test or a run puts in the simulated reader, through
 * VirtualDevice.insertCard (contact slot) or VirtualDevice.tapCard (contactless field).
 */
public interface VirtualCard {

    /** The answer to reset (contact) or the ATS (contactless). */
    byte[] getAtr();

    /** The response to a command APDU, data followed by SW1 SW2. */
    byte[] transmit(byte[] command);
}
