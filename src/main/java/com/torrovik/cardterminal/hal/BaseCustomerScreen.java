/*
 * Drives the customer-facing display. Its size is reported as a number of lines and a line width,
 * both as bytes. It shows free text, text on a given line, timed bitmaps and fixed prompts for
 * each payment step.
 */
package com.torrovik.cardterminal.hal;

/** The screen a customer sees on an external pinpad. */
public interface BaseCustomerScreen {
    byte getNumberOfLines();

    byte getLineWidth();

    void clear();

    void displayTextCP1251(String text);

    void displayTextAtLine(String text, int line);

    void displayBitmap(int imgId, boolean clear, int displayTime);

    void clearCustomerScreen();

    void displayWelcomeStr();

    void displayWait();

    void displayEnterCard(String amount, boolean magnetic, boolean icc, boolean ctls);

    void displayEnterPin();

    void displaySuccess();

    void displayDecline();

    void displayFormMessage(int formId);
}
