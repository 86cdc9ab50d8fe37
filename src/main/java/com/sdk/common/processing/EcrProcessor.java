/*
 * Drives the exchange between terminal commands and ECR commands over the default EventBus. Most
 * command events run directly and post their message as a ResponseEvent. Special commands are
 * instead stored in the transaction context while this thread waits for an ECR command. An ECR
 * command arrives as an IdleEvent on a background thread, is stored in the ECR transaction
 * context, starts a timeout watcher and releases the waiting latch. Pending commands turn the
 * terminal's final details into a posted EcrResult and clear the stored command, which both the
 * watcher and handleResponse read to decide whether a timeout or idle reset is due.
 */
package com.sdk.common.processing;

import com.torrovik.common.ErrorCode;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.entities.EcrResult;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.messages.aria.commands.IdleCommand;
import com.sdk.common.messages.aria.commands.ChoiceCommand;
import com.sdk.common.messages.aria.commands.EcrCommand;
import com.sdk.common.messages.aria.commands.EcrResultCommand;
import com.sdk.common.messages.aria.commands.EndTransactionCommand;
import com.sdk.common.messages.aria.commands.ShowFormCommand;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.messages.aria.details.EcrResultCommandDetails;
import com.sdk.common.messages.aria.details.EcrResultCommandDetails2;
import com.sdk.common.messages.aria.details.EndTrxCommandDetails;
import com.sdk.common.messages.aria.details.IdleCommandDetails;
import com.sdk.common.messages.aria.details.LocalEcrResultCommandDetails;
import com.sdk.common.messages.aria.entities.AriaEntityType;
import com.sdk.common.messages.terminal.IdleMessage;
import com.sdk.common.messages.terminal.MarkedResultMessage;
import com.sdk.common.messages.terminal.MarkedSwitcherMessage;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.processing.events.CommandEvent;
import com.sdk.common.processing.events.EcrResultEvent;
import com.sdk.common.processing.events.IdleEvent;
import com.sdk.common.processing.events.IdleMode;
import com.sdk.common.processing.events.InitRequestEvent;
import com.sdk.common.processing.events.ResponseEvent;
import com.sdk.common.processing.exceptions.ProcessingException;
import com.sdk.common.processing.transactioncontext.CommandExecutorTransactionContext;
import com.sdk.common.processing.transactioncontext.EcrTransactionContext;
import com.sdk.common.ui.FormResult;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.NonNull;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import static com.torrovik.common.ErrorCode.Code.ERROR_EXECUTE_WRONG_END_TRX;
import static com.torrovik.common.ErrorCode.Code.ERROR_OK;
import static com.torrovik.common.ErrorCode.Code.ERROR_PROCESSING;
import static com.torrovik.common.ErrorCode.Code.ERROR_USER_TIMEOUT;

public class EcrProcessor extends BaseProcessor {

    private static final String LOG_TAG = "com.sdk.common.processing.EcrProcessor";

    /**
     * Static latch that waitForEcrInput blocks on and executeEcrCommand counts down. It is
     * replaced with a fresh one before and after each wait, so the wait checks the stored ECR
     * command first rather than relying on an earlier countdown.
     */
    private static CountDownLatch idleLatch = new CountDownLatch(1);

    /**
     * Set lazily by getInstance. The public constructor can still build further instances, each
     * registering itself on the EventBus.
     */
    private static EcrProcessor instance = null;
    /**
     * The watcher allows five minutes (300,000 ms) and checks every WATCH_INTERVAL of five
     * seconds, so a timeout is seen up to about five seconds late.
     */
    private static final long WATCH_TIMEOUT = 300_000L;
    private static final long WATCH_INTERVAL = 5_000;

    /**
     * A single worker thread, so a newly started watcher queues behind one that is still looping,
     * which then ends at its next check.
     */
    private ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
    /**
     * True while a watcher should keep looping. It is set by startTimeoutWatcher and cleared
     * wherever the stored command is reset, which ends the watcher at its next check.
     */
    private AtomicBoolean running = new AtomicBoolean(false);

    private final EcrTransactionContext ecrTransactionContext;

    /**
     * Builds the shared instance from the arguments only on the first call; the arguments of later
     * calls are ignored.
     */
    public static EcrProcessor getInstance(CommandExecutorTransactionContext transactionContext,
                                           EcrTransactionContext ecrTransactionContext,
                                           MessageProcessor contextSwitcher) {

        if (instance == null) {
            instance = new EcrProcessor(
                    transactionContext, ecrTransactionContext,
                    contextSwitcher
            );
        }
        return instance;
    }

    public EcrProcessor(CommandExecutorTransactionContext transactionContext,
                        EcrTransactionContext ecrTransactionContext,
                        MessageProcessor contextSwitcher) {
        super(transactionContext, contextSwitcher);

        this.ecrTransactionContext = ecrTransactionContext;

        // Registers once so the @Subscribe methods receive CommandEvent, IdleEvent and
        // EcrResultEvent. EventBus throws when the same subscriber is registered twice, hence the
        // check.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    private void recordCommand(IdleCommand command) {
        transactionContext.setCommand(command);
    }

    /**
     * Posts the command's message as a ResponseEvent. A ProcessingException, thrown for a null
     * command or for a pending command with nothing stored, instead requests re-initialisation
     * through an InitRequestEvent.
     */
    private void processCommand(AriaCommand command) {
        try {
            EventBus.getDefault().post(new ResponseEvent(runCommand(command)));
        } catch (ProcessingException e) {
            logger.e(LOG_TAG, "NEED GO INIT. While execute command: " + e, null);
            EventBus.getDefault().post(new InitRequestEvent());
        }
    }

    private TerminalMessage runCommand(AriaCommand command) throws ProcessingException {
        if (command != null) {
            // A pending command requires a stored special command. The result is published, an
            // IdleEvent carrying no ECR command clears the stored ECR command, the stored command
            // is cleared and the watcher is told to stop; the command then still runs like any
            // other.
            if (CommandKinds.isPendingCommand(command)) {

                if (transactionContext.getCommand() == null)
                    throw new ProcessingException(ERROR_EXECUTE_WRONG_END_TRX);

                handleCommandResult(command);
                EventBus.getDefault().post(new IdleEvent(null));
                recordCommand(null);
                running.set(false);
            }

            TerminalMessage result;
            // The message may be null; it is logged only when present and returned either way.
            if ((result = command.run(StateRouter.getInstance(), transactionContext)) != null) {
                logger.d(LOG_TAG, result.getClass().getSimpleName());
            }
            return result;
        } else {
            throw new ProcessingException(ERROR_PROCESSING);
        }
    }

    // Posts a timeout result if no command was recorded within WATCH_TIMEOUT
    private void startTimeoutWatcher() {
        running.set(true);
        // The loop ends when running is cleared, when another task waits in the queue, or once the
        // limit passes. Each watcher measures from its own start, so the newest one restarts the
        // five-minute window.
        executor.execute(() -> {
            final long creationTime = System.currentTimeMillis();
            while (running.get() && executor.getQueue().isEmpty()) {
                if (!isTimedOut(creationTime, WATCH_TIMEOUT)) {
                    try {
                        Thread.sleep(WATCH_INTERVAL);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and keeps looping; the loop conditions, not
                        // the interrupt, end the watcher.
                        Thread.currentThread().interrupt();
                    }
                } else {
                    // A timeout result and an idle reset are posted only if no special command is
                    // stored at that moment; otherwise the watcher simply stops.
                    if (transactionContext.getCommand() == null) {
                        postTimeout();
                        EventBus.getDefault().post(new IdleEvent(null));
                    }
                    break;
                }
            }
        });
    }

    /**
     * Builds a failed EcrResult with ERROR_USER_TIMEOUT and posts it, and setEcrResult then stores
     * it in the ECR transaction context.
     */
    private void postTimeout() {
        final EcrResult ecrResult = new EcrResult();
        ecrResult.setSuccess(false);
        final ErrorCode.Code errorCode = ERROR_USER_TIMEOUT;
        ecrResult.setErrorCode(errorCode.code());
        ecrResult.setErrorMessage("Error message:Timeout. ErrorCode:" + errorCode.code());
        EventBus.getDefault().post(new EcrResultEvent(ecrResult));
    }

    /**
     * Each branch casts the details to the type that command class carries, clears the card
     * reader's card data, posts the built EcrResult and resets the global manager. A command
     * matching none of the four classes posts nothing. Only the end-transaction and ECR-result
     * branches derive success from the error code and add the terminal serial number.
     */
    private void handleCommandResult(AriaCommand command) {

        if(command instanceof EndTransactionCommand){

            EndTrxCommandDetails endTrxDetails = (EndTrxCommandDetails) command.getDetails();

            StateRouter.getInstance().getPaymentLogic().getCardReaderMediator().setCardData("");


            EcrResult ecrResult = new EcrResult(endTrxDetails);
            // Success means the code is exactly the string "0", so "0" gives true while "05" or
            // null give false.
            boolean success = "0".equals(endTrxDetails.getErrCode());
            ecrResult.setSuccess(success);

            ecrResult.setErrorCode(endTrxDetails.getErrCode());
            // For example, message "Declined" with code "51" gives "Error message:Declined.
            // ErrorCode:51".
            ecrResult.setErrorMessage("Error message:" + endTrxDetails.getErrMessage() + ". ErrorCode:" + endTrxDetails.getErrCode());

            ecrResult.setTerminalSN( StateRouter.getInstance().getGlobalManager().getTerminalSN() );

            EventBus.getDefault().post(new EcrResultEvent(ecrResult));

            // setEcrResult runs synchronously on this posting thread, so the result is already
            // stored before this reset.
            StateRouter.getInstance().getGlobalManager().reset();

        }


        if(command instanceof EcrResultCommand) {

            EcrResultCommandDetails2 ecrDetails2 = (EcrResultCommandDetails2) command.getDetails();

            StateRouter.getInstance().getPaymentLogic().getCardReaderMediator().setCardData("");


            EcrResult ecrResult = new EcrResult(ecrDetails2);
            boolean success = "0".equals(ecrDetails2.getErrorCode());
            ecrResult.setSuccess(success);

            ecrResult.setErrorCode(ecrDetails2.getErrorCode());

            ecrResult.setTerminalSN( StateRouter.getInstance().getGlobalManager().getTerminalSN() );


            EventBus.getDefault().post(new EcrResultEvent(ecrResult));

            StateRouter.getInstance().getGlobalManager().reset();
        }

        if(command instanceof ChoiceCommand){
            EcrResultCommandDetails ecrDetails = (EcrResultCommandDetails) command.getDetails();

            StateRouter.getInstance().getPaymentLogic().getCardReaderMediator().setCardData("");

            EcrResult ecrResult = new EcrResult(ecrDetails);

            EventBus.getDefault().post(new EcrResultEvent(ecrResult));

            StateRouter.getInstance().getGlobalManager().reset();
        }

        if(command instanceof ShowFormCommand){
            LocalEcrResultCommandDetails localDetails = (LocalEcrResultCommandDetails) command.getDetails();

            StateRouter.getInstance().getPaymentLogic().getCardReaderMediator().setCardData("");

            EcrResult ecrResult = new EcrResult(localDetails);

            EventBus.getDefault().post(new EcrResultEvent(ecrResult));

            StateRouter.getInstance().getGlobalManager().reset();

        }

    }

    /**
     * Used in NO_INTENT mode. It runs the stored special command again and returns its message
     * cast to IdleMessage, which replaces the message handed in; the logged timeout comes from the
     * command details.
     */
    private IdleMessage applyAppIdleTimeout(IdleMessage idleMessage) {
        Logger.instance().v(LOG_TAG, "execute application idle timeout = " + transactionContext.getCommand().getDetails().getOpTimeout() + "`s");
        return (IdleMessage) transactionContext.getCommand().run(StateRouter.getInstance(), transactionContext);
    }

    /**
     * Blocks the calling thread until executeEcrCommand stores an ECR command and counts down
     * idleLatch. A timeout of 0 waits without limit; any other value waits that many milliseconds
     * and marks the message with ERROR_USER_TIMEOUT if nothing arrived. For example, with 30000
     * and no IdleEvent, the message carries the timeout code after 30 s, and handleResponse turns
     * that into an idle reset and a failed response.
     */
    private IdleMessage waitForEcrInput(@NonNull IdleMessage idleMessage) {
        AriaCommand command = transactionContext.getCommand();
        try {
            idleLatch = new CountDownLatch(1);
            long timeout = command.getTimeoutMillis();
            if (timeout == 0) {
                // no timeout: wait until an ECR command arrives
                Logger.instance().v(LOG_TAG, "execute sdk idle timeout = " + 0);
                // The stored command is checked before each wait, so one already present skips
                // waiting entirely.
                while (ecrTransactionContext.getEcrCommand() == null) {
                    idleLatch.await();
                }
            } else {
                Logger.instance().v(LOG_TAG, "execute sdk idle timeout = " + timeout + "`ms");
                if (ecrTransactionContext.getEcrCommand() == null)
                    idleLatch.await(timeout, TimeUnit.MILLISECONDS);

                // transaction timeout
                if (ecrTransactionContext.getEcrCommand() == null) {
                    idleMessage.setErrorCode(ERROR_USER_TIMEOUT.code());
                }
            }
        } catch (InterruptedException e) {
            // On interrupt the message is returned without the timeout code. handleResponse then
            // treats it as "no ECR command" when none is stored.
            e.printStackTrace();
        } finally {
            idleLatch = new CountDownLatch(1);
        }
        return idleMessage;
    }

    /**
     * Called right after a special command is recorded, and does nothing if none is stored. It
     * waits for an ECR command if none is present yet. A timeout or a missing command then leads
     * to an idle reset: the stored command is cleared, the watcher is stopped and the idle message
     * is posted as it is. Otherwise the ECR command is answered.
     */
    private void handleResponse() {
        if (transactionContext.getCommand() != null) {
            IdleMessage idleMessage = transactionContext.getCommand().getIdleMessage();

            if (ecrTransactionContext.getEcrCommand() == null) {

                // check whether Intent is used
                if (contextSwitcher.getIdleMode() == IdleMode.Mode.NO_INTENT) {
                    // and for application idle timeout
                    idleMessage = applyAppIdleTimeout(idleMessage);
                } else {
                    // and for sdk idle timeout
                    idleMessage = waitForEcrInput(idleMessage);
                }
            }

            if (ERROR_USER_TIMEOUT.code().equals(idleMessage.getErrorCode())) {
                EventBus.getDefault().post(new IdleEvent(null));
                recordCommand(null);
                running.set(false);
                // error message to Ecr -> FAIL
                EventBus.getDefault().post(new ResponseEvent(idleMessage));
            } else {
                if (ecrTransactionContext.getEcrCommand() != null) {
                    idleMessage.setErrorCode(ERROR_OK.code());
                    try {
                        // The ECR operation code chooses the reply: READ_CARD_BANK gets a
                        // MarkedSwitcherMessage, CARD_DATA gets a MarkedResultMessage, and any
                        // other operation gets the idle message filled from the ECR command. Each
                        // reply is posted as a ResponseEvent.
                        if (ecrTransactionContext.getEcrCommand().getOperation() == AriaEntityType.READ_CARD_BANK.getValue()) {
                            sendTerminalQueryReply(transactionContext.getCommand());
                        } else if (ecrTransactionContext.getEcrCommand().getOperation() == AriaEntityType.CARD_DATA.getValue()) {
                            sendTerminalStatusReply(transactionContext.getCommand());
                        } else {
                            fillResponse(idleMessage, ecrTransactionContext.getEcrCommand());
                        }
                    } catch (ProcessingException e) {
                        logger.e(LOG_TAG, e, null);
                    }
                } else {
                    // no ECR command arrived
                    EventBus.getDefault().post(new IdleEvent(null));
                    recordCommand(null);
                    running.set(false);
                    // error message to Ecr -> FAIL
                    EventBus.getDefault().post(new ResponseEvent(idleMessage));
                }
            }
        }
    }

    /**
     * Copies each set ECR field onto the idle message as text, so fields absent from the ECR
     * command keep the idle message's own values; the operation is always copied. For example,
     * amount 1500 and currency 643 become "1500" and "643", while an empty receipt number is
     * skipped like a null one.
     */
    private void fillResponse(IdleMessage idleMessage, EcrCommand ecrCommand) throws ProcessingException {
        if (ecrCommand.getCurrency() != null) {
            idleMessage.setCurrency(String.valueOf(ecrCommand.getCurrency()));
        }
        if (ecrCommand.getAmount() != null) {
            idleMessage.setAmount(String.valueOf(ecrCommand.getAmount()));
        }
        if ((ecrCommand.getReceiptNum() != null) && (!ecrCommand.getReceiptNum().isEmpty())) {
            idleMessage.setReceiptNum(ecrCommand.getReceiptNum());
        }
        if (ecrCommand.getRrn() != null) {
            idleMessage.setRrn(ecrCommand.getRrn());
        }
        if (ecrCommand.getMerchantId() != null) {
            idleMessage.setMerchantId(ecrCommand.getMerchantId());
        }
        if (ecrCommand.getEcrParam() != null) {
            idleMessage.setEcrParam(String.valueOf(ecrCommand.getEcrParam()));
        }
        if (ecrCommand.getTrn() != null) {
            idleMessage.setTrn(String.valueOf(ecrCommand.getTrn()));
        }
        if (ecrCommand.getToken() != null) {
            idleMessage.setToken(String.valueOf(ecrCommand.getToken()));
        }
        if (ecrCommand.getMid() != null) {
            idleMessage.setMid(String.valueOf(ecrCommand.getMid()));
        }
        if (ecrCommand.getOrigTrn() != null) {
            idleMessage.setOrigTrn(String.valueOf(ecrCommand.getOrigTrn()));
        }
        idleMessage.setOperation(String.valueOf(ecrCommand.getOperation()));

        // описываем актуальный набор полей для эквайринга
        idleMessage.setCommandsOfLocalLogic(ecrCommand.getCommandsOfLocalLogic());

        // client received the desired field set
        idleMessage.addSetVars(idleMessage.buildSetVars());

        // Posted only after all fields and the set-variable list are in place.
        EventBus.getDefault().post(new ResponseEvent(idleMessage));
    }

    /**
     * Replies with the stored special command's id, ERROR_OK and the inherited terminal's serial
     * number. The two reply methods differ only in message class.
     */
    private void sendTerminalQueryReply(IdleCommand command) {
        IdleCommandDetails details = (IdleCommandDetails) command.getDetails();

        MarkedSwitcherMessage message = new MarkedSwitcherMessage();
        message.setCommandId(details.getCommandId());
        message.setErrorCode(ERROR_OK.code());
        message.setTerminalSN(terminal.getSN());

        EventBus.getDefault().post(new ResponseEvent(message));
    }

    private void sendTerminalStatusReply(IdleCommand command) {
        IdleCommandDetails details = (IdleCommandDetails) command.getDetails();

        MarkedResultMessage message = new MarkedResultMessage();
        message.setCommandId(details.getCommandId());
        message.setErrorCode(ERROR_OK.code());
        message.setTerminalSN(terminal.getSN());

        EventBus.getDefault().post(new ResponseEvent(message));
    }

    /**
     * A negative limit never expires. Otherwise the limit is exceeded once more than limit + 20 ms
     * have passed: with a start at 0 and 300000, time 300020 is not timed out and 300021 is.
     */
    private boolean isTimedOut(long creationTime, long operationTimeout) {

        if (operationTimeout < 0) {
            return false;
        }

        return System.currentTimeMillis() - creationTime > (operationTimeout + 20);
    }


    /**
     * Runs on the posting thread. Special commands stop the cashbox logic, are stored and go
     * through handleResponse, which may block this thread while waiting for an ECR command; all
     * other commands run through processCommand.
     */
    @Subscribe
    public void executeCommand(CommandEvent commandEvent) {
        if (CommandKinds.isSpecialCommand(commandEvent.getCommand())) {
            StateRouter.getInstance().getCashboxLogic().stop();
            recordCommand((IdleCommand) commandEvent.getCommand());
            handleResponse();
        } else {
            processCommand(commandEvent.getCommand());
        }
    }

    /**
     * ASYNC, so it runs on an EventBus background thread and can release a wait blocked in
     * waitForEcrInput. It always stores the event's ECR command, so a null one clears it. Only a
     * non-null one calls the wake-lock mediator's wakeUp, marks a refresh and starts a watcher. It
     * then either sets an OK form result in NO_INTENT mode or counts down idleLatch.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void executeEcrCommand(IdleEvent idleEvent) {
        ecrTransactionContext.setEcrCommand(idleEvent.getEcrCommand());

        if (idleEvent.getEcrCommand() != null) {
            StateRouter.getInstance().getPaymentLogic().getWakeLockerMediator().wakeUp();

            contextSwitcher.setRefreshCommand(true);
            startTimeoutWatcher();
            if (contextSwitcher.getIdleMode() == IdleMode.Mode.NO_INTENT) {
                StateRouter.getInstance().getPaymentLogic().getTerminalFragmentLogic().setFormResult(
                        new FormResult("", "", ERROR_OK.code()));
            } else {
                // release a waiting waitForEcrInput
                if (transactionContext.getCommand() != null) {
                    // Counted down only while a special command is stored, the state in which
                    // handleResponse can be waiting.
                    idleLatch.countDown();
                }
            }
        }
    }

    /**
     * Stores every posted result, whether it comes from a finishing command in handleCommandResult
     * or from the watcher's timeout.
     */
    @Subscribe
    public void setEcrResult(EcrResultEvent ecrResultEvent) {
        ecrTransactionContext.setEcrResult(ecrResultEvent.getEcrResult());
    }
}
