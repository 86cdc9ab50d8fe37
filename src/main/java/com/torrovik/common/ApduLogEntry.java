/*
 * Formats APDUCommand objects as hex log lines; one instance writes either requests or responses,
 * as fixed by the constructor flag.
 */
package com.torrovik.common;

import com.torrovik.utils.logger.LogFormatter;

/** Writes an APDU for the log: the command as sent, or the answer with its status word. */
public class ApduLogEntry implements LogFormatter<APDUCommand> {
    private final boolean request;

    public ApduLogEntry(boolean request) {
        this.request = request;
    }

    @Override
    public String format(APDUCommand command) {
        if (command == null) {
            return "";
        }
        if (request) {
            // Requests are always shown in the contactless form, so Le is printed even when data
            // is present; cla 00, ins A4, p1 04, p2 00 with lc 0 and le 0 gives ">> 00A4040000".
            return ">> " + hex(command.buildArrayFromCommand(true), -1);
        }
        // Only the first dataOutLen bytes of the buffer are printed; data 6F10, status 90 00 and
        // 1200 ns read "<< 6F10 SW=9000 (1200 ns)".
        return "<< " + hex(command.getDataOut(), command.getDataOutLen())
                + String.format(" SW=%02X%02X (%d ns)", command.getSwa(), command.getSwb(), command.getExecutionTime());
    }

    private static String hex(byte[] data, int length) {
        StringBuilder sb = new StringBuilder();
        if (data != null) {
            // A length of -1 prints the whole array; any other length is capped at the array size.
            int n = length < 0 ? data.length : Math.min(length, data.length);
            for (int i = 0; i < n; i++) {
                sb.append(String.format("%02X", data[i]));
            }
        }
        return sb.toString();
    }
}
