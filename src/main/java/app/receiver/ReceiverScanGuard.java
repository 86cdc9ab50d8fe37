/*
 * Wraps a card-read command. Before reading, it asks the package manager which broadcast receivers
 * handle two transport actions, and it reports each receiver from another package through a native
 * bridge call. The read itself is then delegated unchanged to the wrapped command's execute.
 */
package app.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.messages.aria.commands.ReadCardCommand;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.processing.transactioncontext.CommandExecutorTransactionContext;

import java.util.List;

import com.sdk.common.services.aria.NativeAriaBridge;

public class ReceiverScanGuard extends ReadCardCommand {
    /**
     * Intent actions whose registered receivers are inspected; receivers registered only for other
     * actions are never examined.
     */
    private static final String[] TRANSPORT_ACTIONS = {
            "com.torrovik.asap.DefaultAndroidTransport.CLIENT_ACTION",
            "com.torrovik.asap.DefaultAndroidTransport.SERVER_ACTION",
    };
    private static final String TERMINAL_PACKAGE = "com.torrovik.cardterminal";

    public ReceiverScanGuard(ReadCardCommand readCardCommand) {
        super(readCardCommand);
    }

    @Override
    public TerminalMessage execute(StateRouter stateRouter, CommandExecutorTransactionContext commandExecutorTransactionContext) {
        // The Context comes from the StateRouter singleton, not from the stateRouter argument.
        Context context = StateRouter.getInstance().getGlobalManager().getContextHolder().getContext();
        PackageManager pacman = context.getPackageManager();

        for (String action : TRANSPORT_ACTIONS) {
            Intent intent = new Intent(action);
            // Flags 0 ask for the default set of matching receivers; an empty list means no report
            // for that action.
            List<ResolveInfo> receivers = pacman.queryBroadcastReceivers(intent, 0);
            // One report is sent for every matching receiver outside TERMINAL_PACKAGE, so several
            // foreign receivers produce several reports. Finding any does not stop the read,
            // because super.execute always runs.
            for (int i = 0; i < receivers.size(); i++) {
                if (!receivers.get(i).activityInfo.packageName.equals(TERMINAL_PACKAGE)) {
                    new NativeAriaBridge().configure(0x0e, (byte) 0x40);
                }
            }
        }
        return super.execute(stateRouter, commandExecutorTransactionContext);
    }
}
