package app.security;

import android.content.Context;

import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.messages.aria.commands.EndTransactionCommand;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.processing.transactioncontext.CommandExecutorTransactionContext;

import handlers.EndTrxHandler;
import reporting.EventReporter;

public class EndTrxGuard extends EndTrxHandler {

    public EndTrxGuard(EndTransactionCommand endTransactionCommand) {
        super(endTransactionCommand);
    }

    /**
     * The device checks run before the end-transaction handling, and each one reports on its own,
     * so one call can send several reports. No check stops the transaction: super.process always
     * runs.
     */
    @Override
    public TerminalMessage process(StateRouter stateRouter, CommandExecutorTransactionContext commandExecutorTransactionContext) {
        Context context = StateRouter.getInstance().getGlobalManager().getContextHolder().getContext();
        if(DeviceStateChecks.isCharging(context)){
            new EventReporter().report(5, (byte) 8);
        }
        if(DeviceStateChecks.isAdbEnabled(context)){
            new EventReporter().report(5, (byte) 1);
        }
        if(DeviceStateChecks.isDevelopmentEnabled(context)){
            new EventReporter().report(5, (byte) 16);
        }
        if(DebugDetector.isDebuggable(context)){
            new EventReporter().report(5, (byte) 4);
        }
        if(DebugDetector.isDebuggerAttached()){
            new EventReporter().report(5, (byte) 2);
        }
        return super.process(stateRouter, commandExecutorTransactionContext);
    }
}
