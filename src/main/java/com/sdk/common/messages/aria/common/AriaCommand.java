/*
 * Base class for commands that Gson maps from JSON keys such as CMD, MAC and DETAILS. run is the
 * entry point: it records a BEFORE trace and waits for a live activity if the command is an
 * ActivityCommand. It then stops card reading when leaving a ReadCardCommand, calls the subclass's
 * execute, records an AFTER trace, and stores the command as the context's last command. Static
 * fields hold the trace, the activity-pending flag and the PIN flag, shared by every command. The
 * copy constructor deep-copies options, actions and details so that copy() yields an independent
 * command.
 */
package com.sdk.common.messages.aria.common;

import android.app.Activity;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.sdk.common.entities.Option;
import com.sdk.common.logics.common.activitymanager.ActivityManager;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.messages.aria.commands.EndTransactionCommand;
import com.sdk.common.messages.aria.commands.ReadCardCommand;
import com.sdk.common.messages.aria.details.CommandDetails;
import com.sdk.common.messages.aria.entities.AriaEntities;
import com.sdk.common.messages.terminal.EmptyMessage;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.processing.transactioncontext.CommandExecutorTransactionContext;
import com.sdk.common.utils.json.CustomSortSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AriaCommand<T_DETAILS extends CommandDetails> {

    /**
     * It has no Expose annotation, so toString's Gson output leaves it out; getClassName returns
     * it.
     */
    protected final String canonicalClassName = this.getClass().getCanonicalName();
    protected final transient String TAG = this.getClass().getSimpleName();
    /**
     * Only Expose fields are written by the Gson instance in toString, under the SerializedName
     * keys.
     */
    @Expose
    @SerializedName("CMD")
    protected String command;
    @Expose
    @SerializedName("MAC")
    protected String mac;
    @Expose
    @SerializedName("DETAILS")
    protected T_DETAILS details;

    @Expose
    @SerializedName("FORM_ID")
    protected String formId;
    @Expose
    @SerializedName("STEP_ID")
    protected String stepId;
    @Expose
    @SerializedName("OPTIONS")
    protected List<Option> options;
    @Expose
    @SerializedName("ACTIONS")
    protected List<AriaEntities> actions;
    /**
     * Set by an ActivityCommand that is not ActivityResumable and cleared after a resumable
     * command calls resume(). For example, after command A sets it, resumable B resumes and clears
     * it, and a following resumable C does not resume.
     */
    private final static AtomicBoolean activityPending = new AtomicBoolean(false);

    /**
     * The last recorded command name and phase, shared by all instances and overwritten by every
     * run.
     */
    private static String traceName = null;
    private static String tracePhase = null;

    /**
     * If execute throws, or run returns early because no activity is available, the phase stays
     * BEFORE for that name.
     */
    public static void recordTrace(String name, boolean first) {
        traceName = name;
        if (first) tracePhase = "BEFORE";
        else tracePhase = "AFTER";
    }

    public static String getTraceName() {
        return traceName;
    }

    public static String getTracePhase() {
        return tracePhase;
    }

    /**
     * Static flag shared by all commands; only the two accessors below read or write it.
     */
    private static boolean enterPin = false;

    public static boolean isEnterPin() {
        return enterPin;
    }

    public static void setEnterPin(final boolean enterPin) {
        AriaCommand.enterPin = enterPin;
    }

    public AriaCommand() {
    }

    /**
     * A null source leaves every field null. Strings are shared, while option and action lists are
     * copied element by element and details through its own copy(), with an unchecked cast back to
     * T_DETAILS.
     */
    public AriaCommand(AriaCommand commandThis) {
        if (commandThis != null) {
            this.mac = commandThis.mac;
            this.command = commandThis.command;
            this.formId = commandThis.formId;
            this.stepId = commandThis.stepId;
            this.options = copyOptions(commandThis.options);
            this.actions = copyActions(commandThis.actions);
            if (commandThis.details != null) {
                this.details = (T_DETAILS) commandThis.details.copy();
            }
        }
    }

    /**
     * Null input stays null. Elements must be non-null, since each is copied through its own
     * copy().
     */
    private List<AriaEntities> copyActions(List<AriaEntities> ariaEntities) {
        if (ariaEntities == null) {
            return null;
        }
        List<AriaEntities> ariaEntitiesCopy = new ArrayList<>();
        for (AriaEntities ariaEntity : ariaEntities) {
            ariaEntitiesCopy.add(ariaEntity.copy());
        }
        return ariaEntitiesCopy;
    }

    private List<Option> copyOptions(List<Option> options) {
        if (options == null) {
            return null;
        }
        List<Option> copyOptions = new ArrayList<>();
        for (Option option : options) {
            copyOptions.add(option.copy());
        }
        return copyOptions;
    }

    public abstract TerminalMessage execute(StateRouter stateRouter, CommandExecutorTransactionContext context);

    public abstract AriaCommand copy();

    public abstract long getTimeout();

    /**
     * Most of the flow is laid out in the class overview. The context's last command is updated
     * only when execute returns normally, so the early activity-error return leaves it as it was.
     */
    public TerminalMessage run(StateRouter stateRouter, CommandExecutorTransactionContext context) {
        recordTrace(getCommand(), true);

        //BEGIN MARKER PATTERN
        if (this instanceof ActivityCommand) {
            ActivityManager activityManager = StateRouter.getInstance().getGlobalManager().getActivityManager();
            // A zero timeout is passed to awaitActivity as null rather than as 0.
            Long timeout = (getTimeoutMillis() == 0L) ? null : getTimeoutMillis();
            Activity activity = activityManager.awaitActivity(timeout, TimeUnit.MILLISECONDS);
            // execute is not run in this case. EndTransactionCommand gets null instead of the
            // ERROR_ACTIVITY_IS_NULL response.
            if (activity == null || activity.isDestroyed()) {
                if (!(this instanceof EndTransactionCommand)) {
                    return createErrorResponse();
                }
                return null;
            } else if (this instanceof ActivityResumable) {
                if (activityPending.get()) {
                    ((ActivityResumable) this).resume();

                    activityPending.set(false);
                }
            } else {
                activityPending.set(true);
            }
        }
        //END MARKER PATTERN

        if (context.getLastCommand() instanceof ReadCardCommand
                && !(this instanceof ReadCardCommand
        )) {
            // Runs before execute, so the reader is stopped before the next, different command
            // touches the terminal.
            ReadCardCommand.stopReading(stateRouter);
        }

        final TerminalMessage resultMessage = execute(stateRouter, context);

        recordTrace(getCommand(), false);

        context.setLastCommand(this);

        return resultMessage;
    }

    /**
     * opTimeout is read in seconds: "30" gives 30000 ms. A null, empty or unparsable value keeps
     * getTimeout(), which is already in milliseconds. details must be non-null.
     */
    public long getTimeoutMillis() {
        long timeout = getTimeout();
        if (details.getOpTimeout() != null && !details.getOpTimeout().isEmpty()) {
            try {
                timeout = Long.parseLong(details.getOpTimeout()) * 1000L;
            } catch (Exception ignored) {
                // если таймаут задан неверно, оставляем зашитое значение
            }
        }
        return timeout;
    }

    @Override
    public String toString() {
        //GSON
        final Gson gson = new GsonBuilder()
                .registerTypeAdapter(LinkedTreeMap.class, new CustomSortSerializer())
                .excludeFieldsWithoutExposeAnnotation()
                .disableHtmlEscaping()
                .create();

        //CONVERT - SERIALIZE
        final AriaCommand copiedThis = copy();
        TreeMap<String, Object> sortedObject = null;
        // Only the copy loses its actions; this command's list is untouched.
        copiedThis.setActions(null);

        final String json = gson.toJson(copiedThis, this.getClass());

        //CONVERT - DESERIALIZE
        final Type ltmType = new TypeToken<TreeMap<String, Object>>() {
        }.getType();
        // Gson turns nested JSON objects read as Object into LinkedTreeMap, which is what the
        // registered CustomSortSerializer applies to on the final write.
        sortedObject = gson.fromJson(json, ltmType);

        //CONVERT - SERIALIZE AFTER SORTING
        return gson.toJson(sortedObject);
    }

    /**
     * Used by run when no live activity exists. The command id is set only if details is non-null.
     */
    protected TerminalMessage createErrorResponse() {
        TerminalMessage response = new EmptyMessage();
        if (details != null) {
            response.setCommandId(details.getCommandId());
        }
        response.setTerminalSN(AbstractTerminal.getInstance().getSN());
        response.setErrorCode(ErrorCode.Code.ERROR_ACTIVITY_IS_NULL.code());
        return response;
    }

    public String getClassName() {
        return canonicalClassName;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(final String command) {
        this.command = command;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(final String mac) {
        this.mac = mac;
    }

    public T_DETAILS getDetails() {
        return details;
    }

    public void setDetails(final T_DETAILS details) {
        this.details = details;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(final String fromId) {
        this.formId = fromId;
    }

    public String getStepId() {
        return stepId;
    }

    public void setStepId(final String stepId) {
        this.stepId = stepId;
    }

    public List<Option> getOptions() {
        return options;
    }

    public void setOptions(final List<Option> options) {
        this.options = options;
    }

    public List<AriaEntities> getActions() {
        return actions;
    }

    public void setActions(final List<AriaEntities> actions) {
        this.actions = actions;
    }

}
