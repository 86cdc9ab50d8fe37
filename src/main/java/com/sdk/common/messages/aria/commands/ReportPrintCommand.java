/*
 * Prints a report of every key-value entry stored in the database through PrintCommand's printing
 * path. execute first places the report text in the details as the receipt, so buildReceipt
 * returns it instead of rendering a template. It then copies the resulting error code into a
 * ReportPrintMessage.
 */
package com.sdk.common.messages.aria.commands;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.messages.aria.entities.KeyValueEntry;
import com.sdk.common.messages.terminal.ReportPrintMessage;
import com.sdk.common.messages.terminal.PrintMessage;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.processing.transactioncontext.CommandExecutorTransactionContext;
import com.sdk.common.services.DatabaseService;

import java.util.List;

public class ReportPrintCommand extends PrintCommand {

    public ReportPrintCommand(PrintCommand cmd) {
        super(cmd);
    }

    /**
     * A separator line starts each run of entries whose non-null trxId differs from the last one
     * seen. Entries with a null trxId stay in the current group. Separators follow the order
     * getAll returns, so ids A, A, B give two separators and A, B, A give three. A "name: value"
     * line longer than 32 characters is cut once at 32, and the rest goes on one more line
     * whatever its length.
     */
    private String buildReportText() {
        List<KeyValueEntry> entries = DatabaseService.getInstance().getService().getKeyValueDao().getAll();
        StringBuilder sb = new StringBuilder();
        String groupName = "";
        for (KeyValueEntry p : entries) {
            if (p.getTrxId() != null && !groupName.equals(p.getTrxId())) {
                groupName = p.getTrxId();
                sb.append("\r\n").append("           **********           ").append("\r\n");
            }
            String val = new StringBuilder().append(p.getFieldName()).append(": ").append(p.getFieldValue()).toString();
            if (val.length() <= 32) {
                sb.append(val).append("\r\n");
            } else {
                sb.append(val.substring(0, 32)).append("\r\n");
                sb.append(val.substring(32)).append("\r\n");
            }
        }
        sb.append("\r\n");
        sb.append("\r\n");
        sb.append("\r\n");
        sb.append("\r\n");

        return sb.toString();
    }

    @Override
    public TerminalMessage execute(StateRouter stateRouter, CommandExecutorTransactionContext executorContext) {
        super.getDetails().setReceipt(buildReportText());

        // The cast holds because PrintCommand.execute always returns a PrintMessage. Only its
        // error code is carried into the ReportPrintMessage.
        PrintMessage msg = (PrintMessage) super.execute(stateRouter, executorContext);

        ReportPrintMessage res = new ReportPrintMessage();
        res.setCommandId(details.getCommandId());
        res.setTerminalSN(AbstractTerminal.getInstance().getSN());
        res.setErrorCode(msg.getErrorCode());
        return res;
    }

    @Override
    public ReportPrintCommand copy() {
        return new ReportPrintCommand(this);
    }

    @Override
    public long getTimeout() {
        // 5 × 60 × 1000 = 300000 ms, which is five minutes.
        return 5 * 60 * 1000;
    }
}
