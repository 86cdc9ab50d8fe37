/*
 * Runs commands delivered as ProcessorCommandEvent on the default EventBus and posts each
 * resulting terminal message as a ResponseEvent. Commands run only while the message processor
 * reports the processor running. When it is not running, or when the command is null, an
 * InitRequestEvent is posted so initialisation starts again. One instance is shared through
 * getInstance.
 */
package com.sdk.common.processing;

import com.torrovik.utils.logger.Logger;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.processing.events.InitRequestEvent;
import com.sdk.common.processing.events.ProcessorCommandEvent;
import com.sdk.common.processing.events.ResponseEvent;
import com.sdk.common.processing.exceptions.ProcessingException;
import com.sdk.common.processing.transactioncontext.CommandExecutorTransactionContext;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import static com.torrovik.common.ErrorCode.Code.ERROR_PROCESSING;

public class Processor extends BaseProcessor {

    private static final String LOG_TAG = "com.sdk.common.processing.Processor";

    private static Processor instance;

    /**
     * Builds the instance only on the first call and ignores the arguments of later calls; the
     * private constructor keeps creation here.
     */
    public static Processor getInstance(CommandExecutorTransactionContext transactionContext,
                                        MessageProcessor contextSwitcher) {

        if (instance == null) {
            instance = new Processor(transactionContext, contextSwitcher);
        }

        return instance;
    }

    private Processor(CommandExecutorTransactionContext transactionContext,
                      MessageProcessor contextSwitcher) {
        super(transactionContext, contextSwitcher);
        // Registers once so executeCommand receives events, because EventBus rejects a second
        // registration of the same subscriber.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    /**
     * A null command throws ERROR_PROCESSING, which executeCommand turns into an InitRequestEvent.
     * A null result is still returned and posted.
     */
    private TerminalMessage runCommand(AriaCommand command) throws ProcessingException{
        if (command != null) {
            TerminalMessage result;
            if ((result = command.run(StateRouter.getInstance(), transactionContext)) != null) {
                logger.d(LOG_TAG, result.toString());
            }
            return result;
        } else {
            throw new ProcessingException(ERROR_PROCESSING);
        }
    }

    @Subscribe
    public void executeCommand(ProcessorCommandEvent event) {
        Logger.instance().i(LOG_TAG, "processor running = " + contextSwitcher.isProcessorRunning() +
                " idle mode = " + contextSwitcher.getIdleMode());
        if (contextSwitcher.isProcessorRunning()) {
            try {
                EventBus.getDefault().post(new ResponseEvent(runCommand(event.getCommand())));
            } catch (ProcessingException e) {
                logger.e(LOG_TAG, "NEED GO INIT. While execute command: " + e, null);
                EventBus.getDefault().post(new InitRequestEvent());
            }
        } else {
            // Logs the skipped command's name, or "null" when the event carries no command.
            Logger.instance().i(LOG_TAG, "Skip command " + (event.getCommand() != null ? event.getCommand().getCommand() : "null"));
            Logger.instance().i(LOG_TAG, "GO init!");
            EventBus.getDefault().post(new InitRequestEvent());
        }
    }
}
