/*
 * Adds device-state checks in front of the receiver scan inherited from ReceiverScanGuard. Reading
 * a card therefore runs the checks here, then the receiver scan, then the card read.
 */
package app.security;

import android.content.Context;

import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.messages.aria.commands.ReadCardCommand;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.processing.transactioncontext.CommandExecutorTransactionContext;

import app.receiver.ReceiverScanGuard;
import com.sdk.common.services.aria.NativeAriaBridge;

/*
 *************************************************************
 * CAD PROTECT
 * */

public class ReadCardGuard extends ReceiverScanGuard {

    /**
     * The command is handed up through ReceiverScanGuard to ReadCardCommand's constructor.
     */
    public ReadCardGuard(ReadCardCommand readCardCommand) {
        super(readCardCommand);
    }

    /**
     * Same checks and reports as the end-transaction guard, run before card reading. Each
     * condition reports separately, and reading always proceeds through super.execute.
     */
    @Override
    public TerminalMessage execute(StateRouter stateRouter, CommandExecutorTransactionContext commandExecutorTransactionContext) {

        Context context = StateRouter.getInstance().getGlobalManager().getContextHolder().getContext();
        // A missing battery broadcast makes isCharging throw, which skips the remaining checks,
        // the receiver scan and the read.
        if(DeviceStateChecks.isCharging(context)){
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
        // super is ReceiverScanGuard.execute, so its receiver reports come after all the reports
        // above.
        return super.execute(stateRouter, commandExecutorTransactionContext);
    }
}
