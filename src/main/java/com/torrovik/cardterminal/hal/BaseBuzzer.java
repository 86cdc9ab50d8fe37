/*
 * Gives the terminal's two feedback beeps: one for an error, one for success.
 */
package com.torrovik.cardterminal.hal;

public interface BaseBuzzer {
    void beepError();

    void beepSuccess();
}
