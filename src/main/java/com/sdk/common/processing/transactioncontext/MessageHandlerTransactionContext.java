/*
 * Tracks the state of a message-handling transaction: the current flow and step identifiers, a map
 * of variable names to values, the last command and a refreshable flag. Variables arrive either as
 * SetVar entries or as a plain map and are merged into one map, with later values replacing
 * earlier ones for the same name. They are read back as freshly built SetVar lists, and getFinVars
 * narrows that list to FIN_ variables with non-empty values. reset returns every field to its
 * initial state.
 */
package com.sdk.common.processing.transactioncontext;

import com.sdk.common.messages.aria.entities.AriaEntities;
import com.sdk.common.utils.database.room.flow.FlowUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageHandlerTransactionContext extends TransactionContext {
    private String flowId;
    private String stepId;
    /**
     * Keyed by variable name, so each name appears at most once; iteration follows HashMap order,
     * not the order values arrived in.
     */
    private Map<String, String> setVars = new HashMap<>();

    private com.sdk.common.messages.aria.common.AriaCommand lastCommand = null;
    private boolean refreshable =false;

    public void addSetVars(List<AriaEntities.SetVar> setVarList){
        for (AriaEntities.SetVar setVar : setVarList){
            setVars.put(setVar.getVar(), setVar.getValue());
        }
    }

    public void addSetVars(Map<String,String> setVars){
        for (Map.Entry<String, String> var: setVars.entrySet()){
            this.setVars.put(var.getKey(), var.getValue());
        }
    }

    /**
     * Builds new SetVar objects on each call, so editing the returned entries does not change the
     * stored map.
     */
    public List<AriaEntities.SetVar> getSetVarList(){
        List<AriaEntities.SetVar> setVarList = new ArrayList<>();
        for (Map.Entry<String, String> var: setVars.entrySet()){
            setVarList.add(new AriaEntities.SetVar(var.getKey(), var.getValue()));
        }
        return setVarList;
    }


    public List<AriaEntities.SetVar> getFinVars() {
        List<AriaEntities.SetVar> setVars = new ArrayList<>();

        List<AriaEntities.SetVar> allVars = getSetVarList();
        for (int i = 0; i < allVars.size(); i++) {
            AriaEntities.SetVar setVar = allVars.get(i);
            // Values that FlowUtils treats as null or empty are dropped, whatever their name.
            if (FlowUtils.isNullValue(setVar.getValue()) || FlowUtils.isEmptyValue(setVar.getValue())) {
               continue;
            } else {
                if (setVar.getVar().startsWith("FIN_")){
                    if("FIN_AMOUNT".equals(setVar.getVar())){
                        // Dots are stripped from the amount, e.g. 12.50 becomes 1250. The change
                        // applies only to the copy built by getSetVarList, not to the stored map.
                        setVar.setValue(setVar.getValue().replace(".",""));
                        setVars.add(setVar);
                    }else{
                        setVars.add(allVars.get(i));
                    }
                }
            }
        }

        return setVars;
    }

    public void reset(){
        this.flowId = null;
        this.stepId = null;
        // A new map is assigned rather than the old one cleared, so a map previously handed out by
        // getSetVars keeps its old contents.
        setVars = new HashMap<>();
        this.lastCommand = null;
        this.refreshable = false;
    }

    public String getFlowId() {
        return flowId;
    }

    public String getStepId() {
        return stepId;
    }

    public Map<String, String> getSetVars() {
        return setVars;
    }

    public com.sdk.common.messages.aria.common.AriaCommand getLastCommand() {
        return lastCommand;
    }

    public boolean isRefreshable() {
        return refreshable;
    }

    public void setFlowId(final String flowId) {
        this.flowId = flowId;
    }

    public void setStepId(final String stepId) {
        this.stepId = stepId;
    }

    public void setSetVars(final Map<String, String> setVars) {
        this.setVars = setVars;
    }

    public void setLastCommand(final com.sdk.common.messages.aria.common.AriaCommand lastCommand) {
        this.lastCommand = lastCommand;
    }

    public void setRefreshable(final boolean refreshable) {
        this.refreshable = refreshable;
    }

    public String toString() {
        return "MessageHandlerTransactionContext(flowId=" + this.getFlowId() + ", stepId=" + this.getStepId() + ", setVars=" + this.getSetVars() + ", lastCommand=" + this.getLastCommand() + ", isRefreshable=" + this.isRefreshable() + ")";
    }
}
