/*
 * Holds the flow a command carries: FLOW_ID, FLOW_HASH, the step commands, variables to set,
 * templates, the first step and the SPIN and DK strings. merge overlays a newer, partial flow on
 * the result of copying a held one. It also routes dk and spin through FlowPreferences, so the
 * merged result carries the stored values. fromRecord rebuilds a flow by parsing a stored
 * FlowEntity's JSON. Copies go through the abstract createCopy that each subclass supplies, and
 * the copy constructor copies list fields element by element.
 */
package com.sdk.common.messages.aria.details;

import android.content.Context;

import app.flow.FlowEntity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.messages.aria.entities.AriaEntities;
import com.sdk.common.utils.database.preferences.flow.FlowPreferences;
import com.sdk.common.utils.json.flow.FlowJson;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseFlowCommandDetails extends CommandDetails {
    @Expose
    @SerializedName(value = "FLOW_ID")
    private String flowId;

    /**
     * Kept as the wire string: getOffline reads "1" as true and any other value as false, and
     * setOffline writes "1" or "0".
     */
    @Expose
    @SerializedName(value = "OFFLINE")
    private String offline;

    @Expose
    @SerializedName(value = "FLOW_HASH")
    private String flowHash;

    @Expose
    @SerializedName(value = "STEPS")
    private List<AriaCommand> steps;

    @Expose
    @SerializedName(value = "SPIN")
    private String spin;

    @Expose
    @SerializedName(value = "DK")
    private String dk;

    @Expose
    @SerializedName(value = "SET_VARS")
    private List<AriaEntities.SetVar> setVars;

    @Expose
    @SerializedName(value = "FIRST_STEP")
    private String firstStep;

    @Expose
    @SerializedName(value = "TEMPLATES")
    private List<FlowTemplate> templates;

    /**
     * Scalar fields are copied as is. steps, templates and setVars get new lists whose elements
     * are each copied with their own copy(), so editing the copy's lists leaves the source's lists
     * alone; a null list stays null.
     */
    public BaseFlowCommandDetails(final BaseFlowCommandDetails details) {
        super(details);
        flowId = details.flowId;
        offline = details.offline;
        flowHash = details.flowHash;
        steps = copySteps(details.steps);
        templates = copyTemplates(details.templates);
        setVars = copySetVars(details.setVars);
        firstStep = details.firstStep;
        spin = details.spin;
        dk = details.dk;
    }

    public BaseFlowCommandDetails() {}

    /**
     * offline, flowHash, commandId, steps and templates replace the copied value only when
     * newDetails has a non-null one. setVars and firstStep are always taken from newDetails, so a
     * null there clears them, and flowId is never taken from newDetails. For example, old offline
     * "1" with new offline null keeps "1", but old setVars [a] with new setVars null gives null.
     * New lists are assigned by reference, not copied.
     */
    public static BaseFlowCommandDetails merge(final Context context, final BaseFlowCommandDetails details, final BaseFlowCommandDetails newDetails) {
        final BaseFlowCommandDetails merged = details.copy();
        if (newDetails.getOffline() != null) {
            merged.setOffline(newDetails.getOffline());
        }
        if (newDetails.getFlowHash() != null) {
            merged.setFlowHash(newDetails.getFlowHash());
        }
        if (newDetails.getCommandId() != null) {
            merged.setCommandId(newDetails.getCommandId());
        }
        if (newDetails.getSteps() != null) {
            merged.setSteps(newDetails.getSteps());
        }
        if (newDetails.getSetVars() != null) {
            merged.setSetVars(newDetails.getSetVars());
        } else {
            merged.setSetVars((List<AriaEntities.SetVar>) null);
        }
        if (newDetails.getTemplates() != null) {
            merged.setTemplates(newDetails.getTemplates());
        }
        // Non-null dk and spin are saved to FlowPreferences before the reads below, so merged gets
        // dk and spin from preferences, not from either argument.
        if (newDetails.getDk() != null) {
            FlowPreferences.getInstance().saveDk(context, newDetails.getDk());
        }
        if (newDetails.getSpin() != null) {
            FlowPreferences.getInstance().saveSpin(context, newDetails.getSpin());
        }
        merged.setFirstStep(newDetails.getFirstStep());
        merged.setDk(FlowPreferences.getInstance().getDk(context));
        merged.setSpin(FlowPreferences.getInstance().getSpin(context));
        return merged;
    }

    /**
     * Unlike merge this changes details in place and touches only the command id; a null id in
     * newDetails leaves the old one.
     */
    public static void updateCommandId(final BaseFlowCommandDetails details, final BaseFlowCommandDetails newDetails) {
        if (newDetails.getCommandId() != null) {
            details.setCommandId(newDetails.getCommandId());
        }
    }

    /**
     * Parses the record's flow JSON as ExecFlowCommandDetails and overwrites its command id with
     * the record's cmdId; returns null for a null record or when FlowJson yields null.
     */
    public static BaseFlowCommandDetails fromRecord(final FlowEntity flowDB) {
        if (flowDB == null) {
            return null;
        }
        final ExecFlowCommandDetails execFlow;
        if ((execFlow = FlowJson.fromJson(flowDB.getFlowJson(), ExecFlowCommandDetails.class)) != null) {
            execFlow.setCommandId(flowDB.getCmdId());
            return execFlow;
        }
        return execFlow;
    }

    /**
     * The three copy helpers differ only in element type: each returns null for a null list,
     * otherwise a new ArrayList of element copies in the same order.
     */
    private List<AriaCommand> copySteps(final List<AriaCommand> steps) {
        if (steps == null) {
            return null;
        }
        final List<AriaCommand> list = new ArrayList<>();
        for (final AriaCommand step : steps) {
            list.add(step.copy());
        }
        return list;
    }

    private List<FlowTemplate> copyTemplates(final List<FlowTemplate> templates) {
        if (templates == null) {
            return null;
        }
        final List<FlowTemplate> list = new ArrayList<>();
        for (final FlowTemplate template : templates) {
            list.add(template.copy());
        }
        return list;
    }

    private List<AriaEntities.SetVar> copySetVars(final List<AriaEntities.SetVar> setVars) {
        if (setVars == null) {
            return null;
        }
        final List<AriaEntities.SetVar> list = new ArrayList<>();
        for (final AriaEntities.SetVar setVar : setVars) {
            list.add(setVar.copy());
        }
        return list;
    }

    /**
     * Each concrete flow type returns a copy of its own class; copy() forwards here so merge gets
     * a BaseFlowCommandDetails without a cast.
     */
    public abstract BaseFlowCommandDetails createCopy();

    @Override
    public BaseFlowCommandDetails copy() {
        return this.createCopy();
    }

    /**
     * Three states: null when the field is absent, true for "1", false for any other string such
     * as "0".
     */
    public Boolean getOffline() {
        final String offline;
        if ((offline = this.offline) != null) {
            return offline.equals("1");
        }
        return null;
    }

    /**
     * The Boolean is unboxed, so the argument must be non-null; merge calls this only after a null
     * check.
     */
    public void setOffline(final Boolean offline) {
        if (offline) {
            this.offline = "1";
        } else {
            this.offline = "0";
        }
    }

    @Override
    public String toString() {
        return "BaseFlowCommandDetails(flowId=" + getFlowId() + ", offline=" + getOffline() + ", flowHash=" + getFlowHash() + ", steps=" + getSteps() + ", spin=" + getSpin() + ", dk=" + getDk() + ", setVars=" + getSetVars() + ", firstStep=" + getFirstStep() + ", templates=" + getTemplates() + ")";
    }

    public String getFlowId() {
        return this.flowId;
    }

    public void setFlowId(final String flowId) {
        this.flowId = flowId;
    }

    public String getFlowHash() {
        return this.flowHash;
    }

    public void setFlowHash(final String flowHash) {
        this.flowHash = flowHash;
    }

    public List<AriaCommand> getSteps() {
        return this.steps;
    }

    public void setSteps(final List<AriaCommand> steps) {
        this.steps = steps;
    }

    public String getSpin() {
        return this.spin;
    }

    public void setSpin(final String spin) {
        this.spin = spin;
    }

    public String getDk() {
        return this.dk;
    }

    public void setDk(final String dk) {
        this.dk = dk;
    }

    public List<AriaEntities.SetVar> getSetVars() {
        return this.setVars;
    }

    public void setSetVars(final List<AriaEntities.SetVar> setVars) {
        this.setVars = setVars;
    }

    public String getFirstStep() {
        return this.firstStep;
    }

    public void setFirstStep(final String firstStep) {
        this.firstStep = firstStep;
    }

    public List<FlowTemplate> getTemplates() {
        return this.templates;
    }

    public void setTemplates(final List<FlowTemplate> templates) {
        this.templates = templates;
    }

    /**
     * A template id and body pair; copy() builds a new instance with the same two strings.
     */
    public static class FlowTemplate {
        @Expose
        @SerializedName("TEMPLATE_ID")
        private String templateId;

        @Expose
        @SerializedName("TEMPLATE_BODY")
        private String templateBody;

        public FlowTemplate() {}

        public FlowTemplate(final FlowTemplate templates) {
            templateId = templates.templateId;
            templateBody = templates.templateBody;
        }

        public FlowTemplate copy() {
            return new FlowTemplate(this);
        }

        public String getTemplateId() {
            return this.templateId;
        }

        public String getTemplateBody() {
            return this.templateBody;
        }

        public void setTemplateId(final String templateId) {
            this.templateId = templateId;
        }

        public void setTemplateBody(final String templateBody) {
            this.templateBody = templateBody;
        }

        @Override
        public String toString() {
            return "BaseFlowCommandDetails.Templates(templateId=" + getTemplateId() + ", templateBody=" + getTemplateBody() + ")";
        }
    }
}
