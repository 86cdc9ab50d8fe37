/*
 * Wraps an end-transaction command. Before running it, it checks charging state, USB debugging,
 * developer settings, the debuggable flag and an attached debugger, and it sends a native bridge
 * report for each condition found.
 */
package app.security;

import android.content.Context;

import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.messages.aria.commands.EndTransactionCommand;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.processing.transactioncontext.CommandExecutorTransactionContext;

import com.sdk.common.services.aria.NativeAriaBridge;

public class EndTrxGuard extends EndTransactionCommand {

    public EndTrxGuard(EndTransactionCommand endTransactionCommand) {
        super(endTransactionCommand);
    }

    /**
     * The device checks run before the end-transaction handling, and each one reports on its own,
     * so one call can send several reports. No check stops the transaction: super.execute always
     * runs.
     */
    @Override
    public TerminalMessage execute(StateRouter stateRouter, CommandExecutorTransactionContext commandExecutorTransactionContext) {
        // The Context comes from the StateRouter singleton, not from the stateRouter argument.
        Context context = StateRouter.getInstance().getGlobalManager().getContextHolder().getContext();
        // If no battery broadcast is available, isCharging throws NullPointerException here, and
        // neither the later checks nor super.execute run.
        if(DeviceStateChecks.isCharging(context)){
            // Each check passes first argument 5 and a different second argument (8, 1, 16, 4, 2),
            // so reports from different checks stay distinct.
            new NativeAriaBridge().configure(5, (byte) 8);
        }
        if(DeviceStateChecks.isAdbEnabled(context)){
            new NativeAriaBridge().configure(5, (byte) 1);
        }
        if(DeviceStateChecks.isDevelopmentEnabled(context)){
            new NativeAriaBridge().configure(5, (byte) 16);
        }
        if(DebugDetector.isDebuggable(context)){
            new NativeAriaBridge().configure(5, (byte) 4);
        }
        if(DebugDetector.isDebuggerAttached()){
            new NativeAriaBridge().configure(5, (byte) 2);
        }
        return super.execute(stateRouter, commandExecutorTransactionContext);
    }
}
