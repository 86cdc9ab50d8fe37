/*
 * Runs a terminal's message-to-command cycle over the EventBus. Each ResponseEvent adds a terminal
 * message to a pending queue, and handleMessages filters that queue, switching the stored
 * online/offline context when a marker or switcher message appears. The batch then goes to the
 * handler for the current context, and one command from the resulting queue is dispatched per
 * call. Commands leave as CommandEvent or ProcessorCommandEvent posts, and an InitRequestEvent
 * comes back as a fresh InitMessage through goInit. The context type and ECR flags live in
 * ContextPreferences, while running, processorRunning, ecrPending and initPending gate which steps
 * may proceed.
 */
package com.sdk.common.processing;

import android.content.Context;
import android.util.Log;

import com.torrovik.common.BaseException;
import com.torrovik.common.ErrorCode;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.AppConfig;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.messages.aria.commands.CheckFilesCommand;
import com.sdk.common.messages.aria.commands.LoadKeysCommand;
import com.sdk.common.messages.aria.commands.LoadKlkCommand;
import com.sdk.common.messages.aria.commands.SendCertCommand;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.messages.terminal.ExecFlowMessage;
import com.sdk.common.messages.terminal.FinishMessage;
import com.sdk.common.messages.terminal.GoOnlineMessage;
import com.sdk.common.messages.terminal.GoOnlineMessageSwitcher;
import com.sdk.common.messages.terminal.ReinitMessage;
import com.sdk.common.messages.terminal.GoPreviousContextCopySwitcher;
import com.sdk.common.messages.terminal.GoPreviousContextSwitcher;
import com.sdk.common.messages.terminal.InitMessage;
import com.sdk.common.messages.terminal.MarkedResultMessage;
import com.sdk.common.messages.terminal.MarkedSwitcherMessage;
import com.sdk.common.messages.terminal.TerminalMarker;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.processing.events.CommandEvent;
import com.sdk.common.processing.events.ErrorEvent;
import com.sdk.common.processing.events.IdleMode;
import com.sdk.common.processing.events.InitRequestEvent;
import com.sdk.common.processing.events.ProcessingEvent;
import com.sdk.common.processing.events.ProcessorCommandEvent;
import com.sdk.common.processing.events.ProcessorStateEvent;
import com.sdk.common.processing.events.ResponseEvent;
import com.sdk.common.processing.exceptions.ContextSwitchException;
import com.sdk.common.processing.exceptions.OfflineContextException;
import com.sdk.common.processing.exceptions.ProcessingException;
import com.sdk.common.processing.handlers.MessagesHandler;
import com.sdk.common.processing.handlers.OfflineHandler;
import com.sdk.common.processing.handlers.OnlineHandler;
import com.sdk.common.processing.transactioncontext.CommandExecutorTransactionContext;
import com.sdk.common.services.DatabaseService;
import com.sdk.common.services.SyncService;
import com.sdk.common.services.aria.CertificationAuthorityService;
import com.sdk.common.services.aria.CommandServiceFactory;
import com.sdk.common.utils.database.room.flow.FlowDao;

import connection.ConnectionException;
import errors.NoReinitException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MessageProcessor {

    private final String TAG = MessageProcessor.class.getCanonicalName();
    /**
     * Created on the first getInstance call; later calls return the same object and ignore their
     * argument.
     */
    private static MessageProcessor instance;
    public enum ContextType {
        ONLINE("ONLINE"),
        OFFLINE("OFFLINE");

        private final String value;

        ContextType(String value) {this.value = value;}

        public String getValue() {
            return value;
        }
    }

    private final OnlineHandler onlineHandler;
    private final OfflineHandler offlineHandler;
    private final CommandExecutorTransactionContext transactionContext;
    private final FlowDao dbFlow;
    private final ContextPreferences contextPreferences;
    private final Logger logger;
    private final Object lock = new Object();
    /**
     * When true, handleCommand posts no ProcessingEvent and the handler's transaction context is
     * marked refreshable.
     */
    private final AtomicBoolean refreshCommand = new AtomicBoolean(false);
    /**
     * Starts as INTENT; in that mode, with the processor stopped and ECR mode off, handleMessages
     * drops every queued message.
     */
    private IdleMode.Mode idleMode = IdleMode.Mode.INTENT;

    /**
     * Not final because processMessages replaces it with the handler's new queue and then takes
     * one command per call, so each ResponseEvent advances the queue by one command.
     */
    private Queue<AriaCommand> pendingCommands = new ArrayDeque<>();
    private final Queue<TerminalMessage> pendingMessages = new ArrayDeque<>();
    /**
     * Holds messages set aside by an ExecFlowMessage under the ONLINE key until a FinishMessage
     * appends them after itself.
     */
    private final Map<ContextType, Queue<TerminalMessage>> deferredMessages = new HashMap<>();
    /**
     * Copy of the last filtered batch; handleCommand checks it for an InitMessage to set
     * initPending.
     */
    private ArrayList<TerminalMessage> lastMessages = new ArrayList<>();
    /**
     * running follows start and stop and gates command dispatch, while processorRunning follows
     * ProcessorStateEvent and goInit and gates message intake.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final AtomicBoolean processorRunning = new AtomicBoolean(true);
    /**
     * Raised when a special command is posted and lowered by an options command in ECR mode; while
     * it is raised, goInit posts no InitMessage.
     */
    private final AtomicBoolean ecrPending = new AtomicBoolean(false);
    /**
     * Lets handleCommand go on after stop, from a batch holding an InitMessage until the next
     * options command.
     */
    private final AtomicBoolean initPending = new AtomicBoolean(false);

    public static MessageProcessor getInstance(CommandExecutorTransactionContext context) {
        if(instance == null){
            instance = new MessageProcessor(context);
        }
        return instance;
    }

    private MessageProcessor(CommandExecutorTransactionContext context) {
        // The guard matters because EventBus throws when the same subscriber is registered twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        transactionContext = context;
        onlineHandler = new OnlineHandler();
        offlineHandler = new OfflineHandler();
        dbFlow = DatabaseService.getInstance().getService().flowDao();
        contextPreferences = ContextPreferences.getInstance();
        logger = Logger.instance();
    }

    private String describeMessages() {
        String messagesString = "";
        for(TerminalMessage message : pendingMessages) {
            messagesString += message.getClass().getSimpleName() + ",";
        }
        return messagesString;
    }

    private String describeCommands() {
        String commandsString = "";
        for(AriaCommand command : pendingCommands) {
            commandsString += command.getClass().getSimpleName() + ",";
        }
        return commandsString;
    }

    private void processMessages(Queue<TerminalMessage> messages) throws BaseException {
        boolean needInitData;
        Queue<TerminalMessage> messagesForSend = filterMessages(messages);
        // Set before the early return below, so later calls see the batch just filtered.
        lastMessages = new ArrayList<>(messagesForSend);
        MessagesHandler handler = getHandler();
        handler.getTransactionContext().setRefreshable(refreshCommand.get());
        handler.setMessages(messagesForSend);

        // New commands are fetched only once the previous queue is drained; otherwise the batch
        // still reaches the handler, but the next queued command is dispatched.
        if(pendingCommands.isEmpty()) {
            if(!running.get()) return;
            Context context = StateRouter.getInstance().getGlobalManager().getContextHolder().getContext();
            // True when the first InitMessage in the batch has an endpoint; the offline endpoints
            // are then cleared after the new commands are built.
            needInitData = needsInitData(messagesForSend);
            pendingCommands = handler.handleCommands(context);

            if(needInitData){
                offlineHandler.clearEndpoints(context);
            }
        }

        // poll returns null on an empty queue, and that null still goes on; it fails every
        // instanceof test, so unless deferred it is posted as ProcessorCommandEvent(null).
        handleCommand(pendingCommands.poll());
    }

    private void handleException(BaseException exception, Queue<TerminalMessage> localPendingMessages) {
        logger.i(TAG, "handleByException: " + exception, null);
        // A failed init may fall back to the offline flow when one is available
        for(TerminalMessage message : localPendingMessages){
            // The fallback needs all three conditions: a connection failure, an InitMessage in the
            // batch and a finished offline main flow. It returns without posting an ErrorEvent.
            if(exception instanceof ConnectionException && message instanceof InitMessage && getOfflineHandler().getMainFlowHandler().isFlowFinished()){
                switchContext(ContextType.OFFLINE, false);
                Logger.instance().i(TAG, "handleByException GO init!");
                EventBus.getDefault().post(new InitRequestEvent());
                return;
            }
        }
        logger.w(TAG, Log.getStackTraceString(exception));
        // A failure in the offline context sets the stored context back to ONLINE before the error
        // is reported.
        if(exception instanceof OfflineContextException){
            switchContext(ContextType.ONLINE, false);
        }
        EventBus.getDefault().post(new ErrorEvent(exception));
        // In ECR mode, or when ECR is wanted, the error becomes a command for the ECR side;
        // otherwise a new init is requested unless the exception is NoReinitException.
        if(isEcrMode() || isWantEcr()){
            handleCommand(AriaCommandFactory.createErrorCommand(exception));
        } else if(!(exception instanceof NoReinitException)) {
            logger.d(TAG, "GO INIT by NotInitializedException");
            EventBus.getDefault().post(new InitRequestEvent());
        }
    }

    private void handleCommand(AriaCommand command) {
        logger.d(TAG, String.format("\t\tHANDLE %s <<< c[%s]", command == null ? "null" : command.getClass().getSimpleName(), describeCommands()));

        // After stop, dispatch goes on only while initPending is set.
        if(!running.get() && !initPending.get()) {
            return;
        }

        if(containsInitMessage(lastMessages)) {
            initPending.set(true);
        }

        if(!refreshCommand.get()) {
            EventBus.getDefault().post(new ProcessingEvent());
        }

        // A deferred command is replaced by a cashbox-inactive command, posted as a CommandEvent
        // like special commands.
        if(shouldDeferCommand(command)) {
            EventBus.getDefault().post(new CommandEvent(AriaCommandFactory.createCashboxInactiveCommand()));
            return;
        }

        if(CommandKinds.isSpecialCommand(command)) {
            // Marks that the ECR side has taken over; goInit starts no new init until an options
            // command in ECR mode clears this.
            ecrPending.set(true);
            EventBus.getDefault().post(new CommandEvent(command));
            return;
        }

        // An options command ends the init cycle. In ECR mode it also goes out as a CommandEvent
        // and stops the processor, so later calls return at the running check until start runs
        // again.
        if(CommandKinds.isPendingCommand(command)) {
            initPending.set(false);
            if(isEcrMode()) {
                ecrPending.set(false);
                EventBus.getDefault().post(new CommandEvent(command));
                stop();
            } else {
                EventBus.getDefault().post(new ProcessorCommandEvent(command));
            }

            return;
        }

        EventBus.getDefault().post(new ProcessorCommandEvent(command));
    }

    private boolean shouldDeferCommand(AriaCommand command) {
        // Example: an ECR flag is stored, ECR mode is off and ECR is wanted. A LoadKeysCommand or
        // an options command then passes through, while any other command, null included, is
        // deferred. With no stored ECR flag, nothing is deferred.
        return hasEcrSetting()
            && ( !isEcrMode()
            && isWantEcr()
            && !(command instanceof CheckFilesCommand)
            && !(command instanceof SendCertCommand)
            && !(command instanceof LoadKlkCommand)
            && !(command instanceof LoadKeysCommand)
            && !CommandKinds.isPendingCommand(command));

    }

    private TerminalMessage createInitMessage(boolean clearContext) {
        if(clearContext){
            transactionContext.reset();
        }
        // Dropping queued commands makes the next processMessages fetch a new queue for the init
        // batch.
        pendingCommands.clear();
        StateRouter router = StateRouter.getInstance();
        // Card data is cleared on every init, whether or not the transaction context is reset.
        router.getPaymentLogic().getCardReaderMediator().setCardData("");
        return InitMessage.create(
                router.getGlobalManager().getContextHolder().getContext(),
                offlineHandler.getMainFlowHandler().loadEntities()
        );
    }

    private boolean needsInitData(Queue<TerminalMessage> messages) {
        for(TerminalMessage m : new ArrayList<>(messages)){
            if(m instanceof InitMessage) {
                return ((InitMessage) m).getEndpoint() != null;
            }
        }
        return false;
    }

    private boolean containsInitMessage(ArrayList<TerminalMessage> messages) {
        for(TerminalMessage m : messages){
            if(m instanceof InitMessage) return true;
        }
        return false;
    }

    private void resetOnInit(TerminalMessage message) {
        if(message instanceof InitMessage){
            // An InitMessage discards all queued messages, so the init is processed on its own.
            pendingMessages.clear();
        }
    }

    private void switchContext(ContextType newContext, boolean saveAsPre){
        logger.d(TAG, "switchContext to " + newContext);
        // Saving the previous type and setting the new one run under the same lock that
        // getContextType takes.
        synchronized (lock) {
            // With saveAsPre, the type being replaced becomes the previous context that
            // GoPreviousContextCopySwitcher later restores.
            if(saveAsPre) {
                ContextType preContext = contextPreferences.getContextType(StateRouter.getInstance().getGlobalManager().getContextHolder().getContext());
                contextPreferences.setPreContextType(StateRouter.getInstance().getGlobalManager().getContextHolder().getContext(), preContext);
            }
            contextPreferences.setContextType(StateRouter.getInstance().getGlobalManager().getContextHolder().getContext(), newContext);
        }
    }

    private ContextType getContextType() {
        synchronized (lock){
            return contextPreferences.getContextType(StateRouter.getInstance().getGlobalManager().getContextHolder().getContext());
        }
    }

    // Collects messages up to the first context-switching one, which is routed by its own handler
    private Queue<TerminalMessage> filterMessages(Queue<TerminalMessage> messages) throws ContextSwitchException {
        logger.d(TAG, "current context is " + contextPreferences.getContextType(StateRouter.getInstance().getGlobalManager().getContextHolder().getContext()));

        Queue<TerminalMessage> messagesForSend = new ArrayDeque<>();
        // Check order matters: a message that is both a marker and a switcher goes to
        // routeOnlineMessage. Messages after the first marker or switcher are left out of this
        // batch.
        for(TerminalMessage message : messages){
            if(message instanceof TerminalMarker) {
                routeOnlineMessage(message, messagesForSend);
                break;
            } else if(message instanceof GoOnlineMessageSwitcher) {
                handleOnlineMessage(message, messagesForSend);
                break;
            } else if(message instanceof GoPreviousContextSwitcher) {
                handleMainMessage(message, messagesForSend);
                break;
            } else {
                messagesForSend.add(message);
            }
        }
        return messagesForSend;
    }

    private void routeOnlineMessage(TerminalMessage message, Queue<TerminalMessage> messagesForSend) throws ContextSwitchException {
        if (message instanceof ExecFlowMessage) {
            switchContext(ContextType.OFFLINE, false);
            // Messages collected so far are replayed once the offline flow finishes
            deferredMessages.put(ContextType.ONLINE, new LinkedList<>(messagesForSend));
            messagesForSend.clear();
        }
        // Marked messages switch to OFFLINE and save the current type as previous; unlike
        // ExecFlowMessage, they keep the messages collected so far.
        if (message instanceof MarkedSwitcherMessage) switchContext(ContextType.OFFLINE, true);
        if (message instanceof MarkedResultMessage) switchContext(ContextType.OFFLINE, true);
        messagesForSend.add(message);
    }

    private void handleOnlineMessage(TerminalMessage message, Queue<TerminalMessage> messagesForSend) {
        // Every online switcher sets ONLINE without recording a previous context.
        switchContext(ContextType.ONLINE, false);
        if (message instanceof GoOnlineMessage) {
            // GoOnlineMessage keeps the transaction context, whereas ReinitMessage resets
            // it.
            offlineHandler.saveEndpoints();
            messagesForSend.clear();
            messagesForSend.add(createInitMessage(false));
        }
        if (message instanceof ReinitMessage) {
            messagesForSend.clear();
            messagesForSend.add(createInitMessage(true));
        }
        if (message instanceof FinishMessage) {
            ((FinishMessage)message).setVariables(offlineHandler.getTransactionEntities());
            dbFlow.deleteFlowById("PRIVAT_LOCAL");
            dbFlow.deleteFlowById("RZD_LOCAL");
            messagesForSend.add(message);
            // Deferred online messages are replayed right after the FinishMessage and removed from
            // the map, so they are sent once.
            Collection<TerminalMessage> collection = deferredMessages.remove(ContextType.ONLINE);
            if (collection != null && !collection.isEmpty()) {
                messagesForSend.addAll(collection);
            }
        }
    }

    private void handleMainMessage(TerminalMessage message, Queue<TerminalMessage> messagesForSend) {
        // Only the copy switcher acts; any other GoPreviousContextSwitcher ends the batch without
        // adding itself.
        if(message instanceof GoPreviousContextCopySwitcher){
            ContextType previousContext = contextPreferences.getPreContextType(StateRouter.getInstance().getGlobalManager().getContextHolder().getContext());
            // Saving as previous while restoring swaps the two stored types, so repeated copy
            // switchers alternate between them.
            switchContext(previousContext, true);
            offlineHandler.switchContext(OfflineHandler.ContextType.MAIN);
            messagesForSend.clear();
            messagesForSend.add(createInitMessage(true));
        }
    }

    private MessagesHandler getHandler() throws ProcessingException {
        ContextType contextType = getContextType();
        // Picks the handler from the stored context type; that handler decides which commands the
        // batch produces.
        if (contextType == ContextType.ONLINE) return onlineHandler;
        else if (contextType == ContextType.OFFLINE) return offlineHandler;
        else throw new ProcessingException(ErrorCode.Code.ERROR_PROCESSING);
    }

    /**
     * Runs on a background thread. handleMessages, subscribed in posting mode, runs on that same
     * thread inside the post call. Both methods synchronize on this instance, so the reentrant
     * monitor lets it proceed.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public synchronized void goInit(InitRequestEvent event) {
        logger.d(TAG, "GO INIT");
        setProcessorRunning(true);
        // While a special command awaits the ECR side, no init is started.
        if(!ecrPending.get()) {
            EventBus.getDefault().post(new ResponseEvent(createInitMessage(true)));
        }
    }

    public void setRefreshCommand(boolean refreshCommand) {
        this.refreshCommand.set(refreshCommand);
    }

    @Subscribe
    public synchronized void handleMessages(ResponseEvent event) {
        logger.d(TAG, String.format("\tBEGIN %s >>> m[%s] c[%s]", event.getMessage() == null ? "null" : event.getMessage().getClass().getSimpleName(), describeMessages(), describeCommands()));

        // With the processor stopped, ECR mode off and idle mode INTENT, the incoming message is
        // dropped along with anything already queued.
        if(!isProcessorRunning() && !isEcrMode() && idleMode == IdleMode.Mode.INTENT) {
            while(pendingMessages.poll() != null);
            logger.v(TAG, String.format("\tSKIPP ALL MESSAGES c[%s]", describeCommands()));
            return;
        }

        if(event.getMessage() != null) {
            TerminalMessage message = event.getMessage();
            resetOnInit(message);
            pendingMessages.add(message);
        }
        if(pendingMessages.isEmpty()) {
            // An event with no message and nothing queued starts a fresh init with a reset
            // transaction context.
            pendingMessages.add(createInitMessage(true));
        }
        logger.v(TAG, String.format("\t\tEVALUATED m[%s] c[%s]", describeMessages(), describeCommands()));

        // Messages are kept while earlier commands are still pending
        boolean clearMessages = pendingCommands.size() == 0;
        try {
            processMessages(pendingMessages);
        } catch (BaseException b) {
            handleException(b, pendingMessages);
        } catch (Exception e) {
            logger.w(TAG, "Unhandled exception: " + Log.getStackTraceString(e));
        } finally {
            if(clearMessages) pendingMessages.clear();
            logger.v(TAG, String.format("\tEND m[%s] c[%s]", describeMessages(), describeCommands()));
        }
    }

    @Subscribe
    public void changeProcessorState(ProcessorStateEvent event) {
        Logger.instance().i(TAG, "set processor running = " + event.isRunning());
        setProcessorRunning(event.isRunning());
    }

    @Subscribe
    public void handleIdleMode(IdleMode event) {
        idleMode = event.getMode();
    }

    public void start() {
        // Does nothing while running; the posted InitRequestEvent reaches goInit, which feeds the
        // first InitMessage back through handleMessages.
        if(!running.get()) {
            Logger.instance().d(TAG, "Start ContextSwitcher");
            CommandServiceFactory.start();
            CertificationAuthorityService.Companion.getInstance().start();
            SyncService.Companion.getInstance().start();
            running.set(true);
            EventBus.getDefault().post(new InitRequestEvent());
        }
    }

    /**
     * Stops the services and clears running; processMessages then fetches no new commands, and
     * handleCommand returns unless initPending is set.
     */
    public void stop() {
        Logger.instance().d(TAG, "Stop ContextSwitcher");
        CommandServiceFactory.stop();
        CertificationAuthorityService.Companion.getInstance().stop();
        SyncService.Companion.getInstance().stop();
        running.set(false);
    }

    public boolean isEcrMode() {
        // ECR mode holds when the stored flag is set or AppConfig.isTap2Phone() returns true.
        return contextPreferences.isEcr(StateRouter.getInstance().getGlobalManager().getContextHolder().getContext()) || AppConfig.isTap2Phone();
    }

    public boolean hasEcrSetting() {
        return contextPreferences.hasEcrSetting(StateRouter.getInstance().getGlobalManager().getContextHolder().getContext());
    }

    public boolean isWantEcr() {
        return contextPreferences.isWantEcr(StateRouter.getInstance().getGlobalManager().getContextHolder().getContext());
    }

    public void setWantEcr(boolean want) {
        contextPreferences.setWantEcr(StateRouter.getInstance().getGlobalManager().getContextHolder().getContext(), want);
    }

    /**
     * goInit also sets this to true, so an init request reopens message intake.
     */
    public void setProcessorRunning(boolean isRunning) {
        Logger.instance().i(TAG, "!!! isProcessorRunning = " + isRunning);
        processorRunning.set(isRunning);
    }

    public boolean isProcessorRunning() {
        return processorRunning.get();
    }

    public OfflineHandler getOfflineHandler() {
        return offlineHandler;
    }

    public IdleMode.Mode getIdleMode() {
        return idleMode;
    }

}
