/*
 * Receives output as text, as an int code or as a line, with one method for each.
 */
package com.mf.mpos.lefu;

public interface PrintSink {

    void printText(String text);

    void printCode(int code);

    void printLine(String line);

}
