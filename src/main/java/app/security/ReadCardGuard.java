package app.security;

import android.content.Context;

import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.messages.aria.commands.ReadCardCommand;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.processing.transactioncontext.CommandExecutorTransactionContext;

import handlers.ReadCardHandler;
import reporting.EventReporter;

/*
 *************************************************************
 * CAD PROTECT
 * */

public class ReadCardGuard extends ReadCardHandler {

    public ReadCardGuard(ReadCardCommand readCardCommand) {
        super(readCardCommand);
    }

    /**
     * Same checks and reports as the end-transaction guard, run before card reading. Each
     * condition reports separately, and reading always proceeds through super.process.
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
