/*
 * Null-object customer screen for terminals that have none. Callers can invoke any display method
 * without checking for a screen, because each body is empty and the reported size is zero.
 */
package com.torrovik.cardterminal.hal;

/** The customer screen of a terminal that has none: every call does nothing. */
public class CustomerScreenEmpty implements BaseCustomerScreen {
    /**
     * Zero lines and zero width, so a caller sizing text from these values gets a 0-by-0 screen.
     */
    @Override
    public byte getNumberOfLines() {
        return 0;
    }

    @Override
    public byte getLineWidth() {
        return 0;
    }

    @Override
    public void clear() {
    }

    @Override
    public void displayTextCP1251(String text) {
    }

    @Override
    public void displayTextAtLine(String text, int line) {
    }

    @Override
    public void displayBitmap(int imgId, boolean clear, int displayTime) {
    }

    @Override
    public void clearCustomerScreen() {
    }

    @Override
    public void displayWelcomeStr() {
    }

    @Override
    public void displayWait() {
    }

    @Override
    public void displayEnterCard(String amount, boolean magnetic, boolean icc, boolean ctls) {
    }

    @Override
    public void displayEnterPin() {
    }

    @Override
    public void displaySuccess() {
    }

    @Override
    public void displayDecline() {
    }

    @Override
    public void displayFormMessage(int formId) {
    }
}
