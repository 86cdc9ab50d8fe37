/*
 * Stand-in for the P2000L platform's printer (com.pos.sdk.printer), which is not available: the
 * print parameters the device service's printer takes.
 */
package com.pos.sdk.printer;

public class PosPrinter {

    public static class Parameters {
        private int lineSpace;

        public int getLineSpace() {
            return lineSpace;
        }

        public void setLineSpace(int lineSpace) {
            this.lineSpace = lineSpace;
        }
    }
}
