/*
 * Turns terminal messages into the next command of a flow. getCommand checks the flow, answers an
 * online flow's InitMessage with REINIT, and re-roots the transaction context at step 0 for the
 * four flow message kinds. It then either jumps to the flow's first step or takes the first action
 * of the last command whose condition matches the message. Variables are merged from flow
 * defaults, the context and the action, with placeholders resolved from the message's JSON fields,
 * earlier values or system values. The chosen step's details are rewritten with those values
 * through a JSON round trip, while the targets RESTART, FINISH, REINIT, END_TRX and GO_ONLINE
 * produce synthetic commands instead.
 */
package com.sdk.common.processing.flow;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.utils.logger.Logger;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.sdk.common.messages.aria.commands.EndTransactionCommand;
import com.sdk.common.messages.aria.commands.FinishCommand;
import com.sdk.common.messages.aria.commands.GoOnlineCommand;
import com.sdk.common.messages.aria.commands.NoOpCommand;
import com.sdk.common.messages.aria.commands.PrintCommand;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.messages.aria.details.BaseFlowCommandDetails;
import com.sdk.common.messages.aria.details.CommandDetails;
import com.sdk.common.messages.aria.details.EndTrxCommandDetails;
import com.sdk.common.messages.aria.details.FlowStepCommandDetails;
import com.sdk.common.messages.aria.details.MinimalCommandDetails;
import com.sdk.common.messages.aria.details.OfflinePrintCommandDetails;
import com.sdk.common.messages.aria.details.SetFlowStepCommandDetails;
import com.sdk.common.messages.aria.entities.AriaEntities;
import com.sdk.common.messages.terminal.ExecFormMessage;
import com.sdk.common.messages.terminal.FlowMessage;
import com.sdk.common.messages.terminal.InitMessage;
import com.sdk.common.messages.terminal.MarkedResultMessage;
import com.sdk.common.messages.terminal.MarkedSwitcherMessage;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.processing.transactioncontext.MessageHandlerTransactionContext;
import com.sdk.common.services.DatabaseService;
import com.sdk.common.utils.database.preferences.recept.ReceiptPreferences;
import com.sdk.common.utils.database.room.flow.ConditionEvaluator;
import com.sdk.common.utils.database.room.flow.FlowUtils;
import com.sdk.common.utils.json.flow.FlowJson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class FlowEngine {

    private final String tag = FlowEngine.class.getCanonicalName();
    private final DatabaseService databaseService;
    private final AbstractTerminal terminal;
    private final ReceiptPreferences receiptPreferences;
    private final Logger logger;

    public FlowEngine() {
        databaseService = DatabaseService.getInstance();
        terminal = AbstractTerminal.getInstance();
        receiptPreferences = ReceiptPreferences.getInstance();
        logger = Logger.instance();
    }

    /**
     * These four message kinds restart evaluation from the root step. Any other message is matched
     * against the actions of whatever command the context last recorded.
     */
    private boolean isFlowMessage(TerminalMessage message){
        return message instanceof InitMessage || message instanceof FlowMessage || message instanceof MarkedSwitcherMessage || message instanceof MarkedResultMessage;
    }

    /**
     * Precondition: steps is non-empty, which getCommand checks before any call. Step 0 is treated
     * as the root whose actions are matched next.
     */
    private void initContext(BaseFlowCommandDetails flow, MessageHandlerTransactionContext transactionContext){
        transactionContext.reset();
        AriaCommand rootCommand = flow.getSteps().get(0);
        transactionContext.setLastCommand(rootCommand);
    }

    private AriaCommand resolveCommand(FlowBase.Callback callback, Context context, BaseFlowCommandDetails flow, TerminalMessage message, MessageHandlerTransactionContext transactionContext){

        AriaCommand lastCommand = null;

        // A null message yields null without touching the context.
        if(message != null){
            // When the flow names a first step, that jump takes priority and the last command's
            // actions are not evaluated at all.
            if(flow.getFirstStep() != null){
                lastCommand = resolveGoToCommand(callback, context, flow, message, transactionContext);
            }else{
                lastCommand = findMatchingCommand(callback, context, flow, message, transactionContext);
            }
        }

        return lastCommand;
    }

    /**
     * Actions are tried in list order, and only the first whose condition holds against the
     * message and the context's variables is used; later matching actions are ignored. If none
     * matches, null is returned and the context is left unchanged.
     */
    private AriaCommand findMatchingCommand(FlowBase.Callback callback, Context context, BaseFlowCommandDetails flow, TerminalMessage message, MessageHandlerTransactionContext transactionContext){
        AriaCommand<?> lastCommand = transactionContext.getLastCommand();
        for(AriaEntities action : lastCommand.getActions()){
            if(ConditionEvaluator.evaluateCondition(action.getCondition(), message, transactionContext.getSetVarList())){

                List<AriaEntities.SetVar> setVars = mergeVars(action.getSetVars(), transactionContext.getSetVarList(), flow.getSetVars(), message, context);

                if(isSpecialTarget(action.getGoTo())){
                    // The step id passed here is that of the step whose action fired, so synthetic
                    // FINISH, REINIT and GO_ONLINE commands carry the step being left.
                    return dispatchGoTo(action.getGoTo(), callback, flow, message, setVars, context, lastCommand.getStepId(), transactionContext);
                }

                return navigateTo(action.getGoTo(), flow, setVars, context, transactionContext);
            }
        }
        return null;
    }

    /**
     * Only the step whose id equals firstStep is used. No action variables are passed, so the
     * merge sees just the context and the flow defaults. The callback fires only when such a step
     * exists; with no matching id nothing is called and null is returned.
     */
    private AriaCommand resolveGoToCommand(FlowBase.Callback callback, Context context, BaseFlowCommandDetails flow, TerminalMessage message, MessageHandlerTransactionContext transactionContext){
        for(AriaCommand command : flow.getSteps()){
            if(command.getStepId().equals(flow.getFirstStep())){
                List<AriaEntities.SetVar> setVars = mergeVars(null, transactionContext.getSetVarList(), flow.getSetVars(), message, context);

                AriaCommand gotoCommand = navigateTo(flow.getFirstStep(), flow, setVars, context, transactionContext);
                callback.onComplete();
                return gotoCommand;
            }
        }
        return null;
    }

    /**
     * Finds the first step with this id, records the variables in the context and rewrites the
     * step's details with them. The rewritten details are stored back on the flow's own step
     * object, so substituted values persist in the flow for later visits. An unknown id returns
     * null with the context untouched.
     */
    private AriaCommand navigateTo(String stepId, BaseFlowCommandDetails flow, List<AriaEntities.SetVar> setVars, Context context, MessageHandlerTransactionContext transactionContext){
        for(AriaCommand command : flow.getSteps()){
            if(command.getStepId().equals(stepId)){
                transactionContext.addSetVars(setVars);
                command.setDetails(applySetVarsToDetails(command.getDetails(), setVars, context));
                mergeSetVars(command, setVars);
                return command;
            }
        }
        return null;
    }

    /**
     * Only print commands are affected. Each variable whose name is not already a print field is
     * added, so existing fields keep their values. Example: fields {AMT=5} with vars AMT=7 and
     * REF=x give {AMT=5, REF=x}.
     */
    private void mergeSetVars(AriaCommand command, List<AriaEntities.SetVar> setVars){
        if (command instanceof PrintCommand) {
            Map<String, String> cVars = ((OfflinePrintCommandDetails) ((PrintCommand) command).getDetails()).getFields();
            for (AriaEntities.SetVar setVar : setVars) {
                if (!cVars.containsKey(setVar.getVar())) {
                    cVars.put(setVar.getVar(), setVar.getValue());
                }
            }
            ((OfflinePrintCommandDetails) ((PrintCommand) command).getDetails()).setFields(cVars);
        }
    }

    /**
     * goTo must be non-null. These five names are reserved and are never looked up as step ids.
     */
    private boolean isSpecialTarget(String goTo){
        return goTo.equals("RESTART") || goTo.equals("FINISH") || goTo.equals("REINIT") || goTo.equals("END_TRX") || goTo.equals("GO_ONLINE");
    }

    /**
     * Context variables go in first and collected ones overwrite them by name; the flow's
     * defaults only fill names the context lacks. Example: old A=1,B=2 plus new B=3 gives A=1,B=3.
     * Output order follows HashMap iteration, not input order.
     */
    private List<AriaEntities.SetVar> mergeVars(List<AriaEntities.SetVar> newSetVars, List<AriaEntities.SetVar> oldSetVars, List<AriaEntities.SetVar> detailsSetVars, TerminalMessage message, Context context){
        Map<String, String> mergedMap = new HashMap<>();
        List<AriaEntities.SetVar> output = new ArrayList<>();

        List<AriaEntities.SetVar> varlist = collectSetVars(newSetVars, oldSetVars, detailsSetVars, message, context);

        if(oldSetVars != null) {
            for (int i = 0; i < oldSetVars.size(); i++) {
                mergedMap.put(oldSetVars.get(i).getVar(), oldSetVars.get(i).getValue());
            }
        }

        // varlist holds the flow defaults first and the action's variables after them, so the
        // first defaultCount entries are defaults. Only those defaults skip names already present,
        // while action variables always overwrite. Example: context A=1, defaults A=9,C=5 and
        // action B=3 give A=1,B=3,C=5.
        int defaultCount = detailsSetVars == null ? 0 : detailsSetVars.size();
        for(int i = 0; i < varlist.size(); i++){
            if(i < defaultCount && mergedMap.containsKey(varlist.get(i).getVar())){
                continue;
            }
            mergedMap.put(varlist.get(i).getVar(), varlist.get(i).getValue());
        }
        for (Map.Entry<String, String> entry : mergedMap.entrySet()) {
            output.add(new AriaEntities.SetVar(entry.getKey(), entry.getValue()));
        }
        return output;
    }

    /**
     * RESTART re-roots the context at step 0 and resolves the same message again. A flow with a
     * first step then jumps there; otherwise the root step's actions are matched.
     */
    private AriaCommand dispatchGoTo(String goTo, FlowBase.Callback callback, BaseFlowCommandDetails flow, TerminalMessage message, List<AriaEntities.SetVar> setVars, Context context, String stepId, MessageHandlerTransactionContext transactionContext){
        if(goTo.equals("RESTART")){
            initContext(flow, transactionContext);
            return resolveCommand(callback, context, flow, message, transactionContext);
        }else if(goTo.equals("FINISH")){
            // An offline flow does not receive FINISH here; it gets GO_ONLINE with the same step
            // and flow ids.
            if(flow.getOffline()){
                return createGoOnlineCommand(stepId, flow.getFlowId(), setVars, transactionContext);
            }else{
                return createFinishCommand(stepId, flow.getFlowId(), setVars, transactionContext);
            }
        }else if(goTo.equals("REINIT")){
            return createReinitCommand(stepId, flow.getFlowId(), setVars, transactionContext);
        }else if(goTo.equals("END_TRX")){
            // END_TRX leaves the context's step, flow id and variables as they are.
            return createEndTransactionCommand(setVars);
        }else if(goTo.equals("GO_ONLINE")){
            return createGoOnlineCommand(stepId, flow.getFlowId(), setVars, transactionContext);
        }
        return null;
    }

    /**
     * REINIT is sent as a NoOpCommand carrying the command name and empty details. Like FINISH and
     * GO_ONLINE, it records the step id, flow id and variables in the context.
     */
    private AriaCommand createReinitCommand(String stepId, String flowId, List<AriaEntities.SetVar> setVars, MessageHandlerTransactionContext transactionContext){
        AriaCommand command = new NoOpCommand();
        MinimalCommandDetails reinitDetails = new MinimalCommandDetails();
        command.setCommand("REINIT");
        command.setStepId(stepId);
        command.setDetails(reinitDetails);
        transactionContext.setStepId(stepId);
        transactionContext.setFlowId(flowId);
        transactionContext.addSetVars(setVars);
        return command;
    }

    private GoOnlineCommand createGoOnlineCommand(String stepId, String flowId, List<AriaEntities.SetVar> setVars, MessageHandlerTransactionContext transactionContext){
        GoOnlineCommand command = new GoOnlineCommand();
        FlowStepCommandDetails goOnlineDetails = new FlowStepCommandDetails();

        command.setCommand("GO_ONLINE");
        command.setStepId(stepId);

        goOnlineDetails.setStepId(stepId);
        goOnlineDetails.setFlowId(flowId);

        command.setDetails(goOnlineDetails);

        transactionContext.setStepId(stepId);
        transactionContext.setFlowId(flowId);
        transactionContext.addSetVars(setVars);

        return command;
    }

    /**
     * This has the same shape as createGoOnlineCommand but uses SetFlowStepCommandDetails.
     */
    private FinishCommand createFinishCommand(String stepId, String flowId, List<AriaEntities.SetVar> setVars, MessageHandlerTransactionContext transactionContext){
        FinishCommand command = new FinishCommand();
        SetFlowStepCommandDetails finishDetails = new SetFlowStepCommandDetails();

        command.setCommand("FINISH");
        command.setStepId(stepId);

        finishDetails.setStepId(stepId);
        finishDetails.setFlowId(flowId);

        command.setDetails(finishDetails);

        transactionContext.setStepId(stepId);
        transactionContext.setFlowId(flowId);
        transactionContext.addSetVars(setVars);

        return command;
    }

    /**
     * The last ERROR_CODE and ERROR_MESSAGE variables win, and absent ones leave the detail fields
     * unset. Example: ERROR_CODE=05 followed by ERROR_CODE=91 gives errCode 91.
     */
    private EndTransactionCommand createEndTransactionCommand(List<AriaEntities.SetVar> setVars){
        EndTransactionCommand command = new EndTransactionCommand();
        EndTrxCommandDetails details = new EndTrxCommandDetails();

        String errCode = null;
        String errMessage = null;

        command.setCommand("END_TRX");

        for(AriaEntities.SetVar setVar : setVars){
            if(setVar.getVar().equals("ERROR_CODE")){
                errCode = setVar.getValue();
            }

            if(setVar.getVar().equals("ERROR_MESSAGE")){
                errMessage = setVar.getValue();
            }
        }

        if(errCode != null){
            details.setErrCode(errCode);
        }

        if(errMessage != null){
            details.setErrMessage(errMessage);
        }

        command.setDetails(details);

        return command;
    }

    private List<AriaEntities.SetVar> collectSetVars(List<AriaEntities.SetVar> newSetVars, List<AriaEntities.SetVar> oldSetVars, List<AriaEntities.SetVar> detailsSetVars, TerminalMessage message, Context context){
        List<AriaEntities.SetVar> output = new ArrayList<>();
        // The message is turned into a generic JSON map once, so placeholders can be looked up by
        // field name at any depth.
        String json = FlowJson.toJson(message, message.getClass());
        LinkedTreeMap map = FlowJson.fromJson(json, new TypeToken<LinkedTreeMap<String, Object>>(){}.getType());

        // Flow defaults go first and unresolved, which mergeVars relies on to tell them apart from
        // action variables.
        if(detailsSetVars != null){
            output.addAll(detailsSetVars);
        }

        if(newSetVars != null){
            for(AriaEntities.SetVar var : newSetVars){
                String value = var.getValue();

                // Values that FlowUtils treats as neither a variable nor a form result pass
                // through unchanged.
                if(FlowUtils.isVariable(value) || FlowUtils.isFormResult(value)) {
                    String newValue = null;

                    if(FlowUtils.isVariable(value)){
                        // A variable is looked up in the message fields (with system values as
                        // fallback), then in the context's variables, then in the flow defaults;
                        // the first non-null value wins.
                        newValue = findValueInMap(context, FlowUtils.clearWrapper(value), map);
                        if(newValue == null){
                            newValue = findOldValue(FlowUtils.clearWrapper(value), oldSetVars);
                        }
                        if (newValue == null){
                            newValue = findOldValue(FlowUtils.clearWrapper(value), detailsSetVars);
                        }
                    }

                    // A form result is read from an ExecFormMessage's results and replaces any
                    // variable lookup above, even when it finds nothing.
                    if(FlowUtils.isFormResult(value)){
                        newValue = findMessageValue(FlowUtils.clearWrapper(value), message);
                    }

                    // Unresolved values keep their placeholder text. setValue changes the action's
                    // own SetVar object, so the resolved value stays in the flow definition for
                    // later passes through the same action.
                    if (newValue != null) {
                        var.setValue(newValue);
                    }
                }

                output.add(var);
            }
        }

        return output;
    }

    /**
     * Returns the value of the first entry with that name, or null for a null list or no match.
     */
    private String findOldValue(String key, List<AriaEntities.SetVar> vars){
        if (vars == null) {
            return null;
        }

        for(int j = 0; j < vars.size(); j++){
            if(vars.get(j).getVar().equals(key)){
                return vars.get(j).getValue();
            }
        }

        return null;
    }
    /**
     * Only ExecFormMessage carries form results. The first result whose id equals key wins, and
     * any other message type gives null.
     */
    private String findMessageValue(String key, TerminalMessage message) {
        if(message instanceof ExecFormMessage) {
            List<ExecFormMessage.Result> results = ((ExecFormMessage) message).getResults();

            if (results != null) {
                for (ExecFormMessage.Result res : results) {
                    if (key.equals(res.getResultId())) {
                        return res.getResultValue();
                    }
                }
            }
        }

        return null;
    }

    /**
     * Depth-first search in map order: a String entry with a matching key is returned, lists are
     * searched only through their map elements, and nested maps are searched recursively.
     * Non-String leaves such as numbers or booleans are never matched. If nothing matches, the key
     * is tried as a system value; each recursive call does this too, so a system key is answered
     * inside the first nested map reached.
     */
    private String findValueInMap(Context context, String key, LinkedTreeMap<String, Object> map) {
        Set<Map.Entry<String, Object>> entrySet = map.entrySet();
        for (Map.Entry<String, Object> entry : entrySet) {
            if (entry.getValue() instanceof String) {
                if (entry.getKey().equals(key)) {
                    return entry.getValue().toString();
                }
            } else if (entry.getValue() instanceof ArrayList) {
                ArrayList innerList = ((ArrayList) entry.getValue());
                for (int i = 0; i < innerList.size(); i++) {
                    if (innerList.get(i) instanceof LinkedTreeMap) {
                        String res = findValueInMap(context, key, (LinkedTreeMap) innerList.get(i));
                        if (res != null) {
                            return res;
                        }
                    }
                }
            }

            // This is not an else branch: after the String and list checks, a nested map value is
            // searched as well.
            if (entry.getValue() instanceof LinkedTreeMap) {
                String res = findValueInMap(context, key, (LinkedTreeMap) entry.getValue());
                if (res != null) {
                    return res;
                }
            }
        }

        return resolveSystemValue(context, key);
    }

    /**
     * Date and time use the device's default locale and time zone at call time. SYS_TIMESTAMP,
     * SYS_RCPT_NO and SYS_STOPLISTS_TS are matched with contains, so prefixed keys such as
     * ++SYS_RCPT_NO also hit, while the first five keys must match exactly. Unknown keys give
     * null.
     */
    private String resolveSystemValue(Context context, String key){
        if(key.equals("SYS_DATE")){
            return formatDate("yyyy-MM-dd");
        }
        if(key.equals("SYS_TIME")){
            return formatDate("HH:mm:ss");
        }
        if(key.equals("SYS_DATETIME")){
            return formatDate("yyyy-MM-dd HH:mm:ss");
        }
        if(key.equals("SYS_SN")){
            return terminal.getSN();
        }
        if(key.equals("SYS_UUID")){
            return UUID.randomUUID().toString();
        }
        if(key.contains("SYS_TIMESTAMP")){
            return String.valueOf(System.currentTimeMillis());
        }
        // The number is read before any change, so ++SYS_RCPT_NO returns the current number and
        // then increments the stored one, and a key without a prefix only reads. Example: a stored
        // 41 with key ++SYS_RCPT_NO returns 41 and leaves 42.
        if(key.contains("SYS_RCPT_NO")){

            String receipNo = receiptPreferences.getReceiptNo(context);

            if(key.startsWith("++")){
                receiptPreferences.incrementReceiptNo(context);
            }else if(key.startsWith("--")){
                receiptPreferences.decrementReceiptNo(context);
            }

            return receipNo;
        }

        if(key.contains("SYS_STOPLISTS_TS")){
            String ts = databaseService.getService().stopListDao().getTimestamp();
            // When no stop list timestamp exists yet, it reads as "0".
            if(ts == null){
                ts = "0";
            }
            return ts;
        }

        return null;
    }

    /**
     * Details are serialized to JSON and parsed into a generic map, and placeholders are replaced
     * in place. The map is then serialized again and parsed back into the same concrete class, so
     * the result is a new object of the original type. Null details stay null.
     */
    private CommandDetails applySetVarsToDetails(CommandDetails details, List<AriaEntities.SetVar> setVars, Context context){
        if(details == null){
            return null;
        }

        String json = FlowJson.toJson(details, details.getClass());
        LinkedTreeMap map = FlowJson.fromJson(json, new TypeToken<LinkedTreeMap<String, Object>>(){}.getType());

        replaceVarsInMap(map, setVars, context);

        json = FlowJson.toJson(map);

        return FlowJson.fromJson(json, details.getClass());
    }

    /**
     * Only String values are rewritten. Strings sitting directly in a list are not, only maps
     * inside lists. setValue on an entry is a non-structural change, so the entry set can be
     * walked while it is updated.
     */
    private void replaceVarsInMap(LinkedTreeMap<String, Object> map, List<AriaEntities.SetVar> setVars, Context context){
        Set<Map.Entry<String, Object>> entrySet = map.entrySet();

        for(Map.Entry<String, Object> entry : entrySet){
            if(entry.getValue() instanceof String){
                String res = replaceVars(entry.getValue().toString(), setVars, context);
                entry.setValue(res);
            }else if(entry.getValue() instanceof ArrayList){
                ArrayList innerList = ((ArrayList)entry.getValue());
                for(int i = 0; i < innerList.size(); i++){
                    if(innerList.get(i) instanceof LinkedTreeMap){
                        replaceVarsInMap((LinkedTreeMap) innerList.get(i), setVars, context);
                    }
                }
            }

            if(entry.getValue() instanceof LinkedTreeMap){
                replaceVarsInMap((LinkedTreeMap<String, Object>)entry.getValue(), setVars, context);
            }
        }
    }

    /**
     * Each pass takes the first placeholder in q and replaces every occurrence of it, for as long
     * as FlowUtils.isVariable accepts q. The loop stops at the first placeholder with no value,
     * leaving it and any later ones unreplaced. Example: "%A%-%B%-%A%" with A=1 and no B gives
     * "1-%B%-1".
     */
    private String replaceVars(String q, List<AriaEntities.SetVar> setVars, Context context){
        boolean allReplaced = false;
        while(!allReplaced){
            if(FlowUtils.isVariable(q)){
                String key = FlowUtils.clearWrapper(extractPlaceholder(q));
                String replacement = lookupVar(key, setVars, context);

                if (replacement != null){
                    String s_key = extractPlaceholder(q);
                    q = q.replace(s_key, replacement);
                } else{
                    allReplaced = true;
                }
            }else{
                allReplaced = true;
            }
        }

        return q;
    }

    /**
     * A name bound to a value that is itself still a variable counts as unresolved and returns
     * null without trying system values. Only names absent from the list fall back to
     * resolveSystemValue.
     */
    private String lookupVar(String key, List<AriaEntities.SetVar> vars, Context context){
        for(AriaEntities.SetVar var : vars){
            if(var.getVar().equals(key)){
                String value = var.getValue();
                if(FlowUtils.isVariable(value)){
                    return null;
                }
                return value;
            }
        }
        return resolveSystemValue(context, key);
    }

    // Returns the first %...% placeholder found in the string
    private String extractPlaceholder(String s){
        // Example: "Total %AMT% EUR" gives "%AMT%". The substring starts at the first '%', and the
        // closing '%' is searched from index 1, so the opening one is skipped.
        String s1 = s.substring(s.indexOf("%"));
        return s1.substring(0, s1.indexOf("%", 1) + 1);
    }

    private String formatDate(String format){
        long ts = System.currentTimeMillis();
        Date d = new Date(ts);
        // A formatter is built per call, so no SimpleDateFormat instance, which is not
        // thread-safe, is shared.
        SimpleDateFormat date = new SimpleDateFormat(format, Locale.getDefault());
        return  date.format(d);
    }

    /**
     * Entry point. A null, step-less or empty flow gives null. Otherwise the result is a flow step
     * with substituted details, a synthetic REINIT, FINISH, GO_ONLINE or END_TRX command, or null
     * when no step or action matches.
     */
    public AriaCommand getCommand(FlowBase.Callback callback, BaseFlowCommandDetails flow, Context context, MessageHandlerTransactionContext transactionContext, TerminalMessage message){
        if(flow == null || flow.getSteps() == null || flow.getSteps().isEmpty()){
            logger.d(tag, "getCommand flow is null or empty");
            return null;
        }

        if(message instanceof InitMessage && !flow.getOffline()) {
            logger.d(tag, "On InitMessage and offline=false do ReinitCommand");
            // Online flows are not run on InitMessage. A bare REINIT with no variables is
            // returned, which also sets the context's step and flow ids to empty strings instead
            // of resetting it.
            return createReinitCommand("", "", new ArrayList<>(), transactionContext);
        }

        logger.v(tag,"getCommand flow = " + flow.toString());
        logger.d(tag,"getCommand transactionContext = " + transactionContext.toString());
        logger.d(tag,"getCommand message = " + message.toString());

        // This reset discards the previous position, so resolution sees step 0 as the last
        // command.
        if(isFlowMessage(message)){
            initContext(flow, transactionContext);
        }

        return resolveCommand(callback, context, flow, message, transactionContext);
    }
}
