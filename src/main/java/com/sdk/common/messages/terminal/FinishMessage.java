package com.sdk.common.messages.terminal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.messages.aria.entities.AriaEntities.SetVar;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds variables, paperState and lastStep, under VARIABLES, PAPER_STATE and LAST_STEP, on top of
 * GoOnlineMessageSwitcher.
 */
public class FinishMessage extends GoOnlineMessageSwitcher {

    //region constructors

    public FinishMessage() {}

    public FinishMessage(final FinishMessage finishMessage) {
        super(finishMessage);
        if (finishMessage == null) {
            return;
        }
        // variables gets its own list of copied entries, so adding, removing or changing them in
        // one message does not show in the other. The two Strings need no deeper copy.
        if (finishMessage.variables != null) {
            variables = new ArrayList<>();
            for (SetVar variable : finishMessage.variables) {
                variables.add(variable.copy());
            }
        }
        paperState  = finishMessage.paperState;
        lastStep    = finishMessage.lastStep;
    }

    //endregion

    //region methods

    @Override
    public TerminalMessage copy() {
        return new FinishMessage(this);
    }

    //endregion

    //region getters setters

    @SerializedName("VARIABLES")
    @Expose
    private List<SetVar> variables;

    @SerializedName("PAPER_STATE")
    @Expose
    private String paperState;

    @SerializedName("LAST_STEP")
    @Expose
    private String lastStep;

    public List<SetVar> getVariables() {
        return variables;
    }

    public String getPaperState() {
        return paperState;
    }

    public String getLastStep() {
        return lastStep;
    }

    public void setVariables(final List<SetVar> variables) {
        this.variables = variables;
    }

    public void setPaperState(final String paperState) {
        this.paperState = paperState;
    }

    public void setLastStep(final String lastStep) {
        this.lastStep = lastStep;
    }

    //endregion
}
