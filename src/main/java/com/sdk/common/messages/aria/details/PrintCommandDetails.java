package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.messages.aria.details.BaseFlowCommandDetails.FlowTemplate;

import java.util.HashMap;
import java.util.Map;

/**
 * Print request: COPIES is final, so it is set only by deserialization or the copy constructor,
 * while RECEIPT has a setter.
 */
public class PrintCommandDetails extends CommandDetails {
    @Expose
    @SerializedName("COPIES")
    private final String copies;

    @Expose
    @SerializedName("RECEIPT")
    private String receipt;

    @Expose
    @SerializedName("TEMPLATE_ID")
    private String templateId;

    @Expose
    @SerializedName("VARIABLES")
    private Map<String, String> variables;

    /**
     * The flow template named by TEMPLATE_ID, set when the flow step is prepared.
     */
    private transient FlowTemplate template;

    /**
     * A null source throws here; only the base constructor accepts null.
     */
    public PrintCommandDetails(final PrintCommandDetails commandDetails) {
        super(commandDetails);
        copies = commandDetails.copies;
        receipt = commandDetails.receipt;
        templateId = commandDetails.templateId;
        if (commandDetails.variables != null) {
            variables = new HashMap<>(commandDetails.variables);
        }
        template = commandDetails.template;
    }

    @Override
    public CommandDetails copy() {
        return new PrintCommandDetails(this);
    }

    @Override
    public String toString() {
        return "PrintCommandDetails(copies=" + getCopies() + ", receipt=" + getReceipt() + ", templateId=" + getTemplateId() + ", variables=" + variables + ")";
    }

    public String getCopies() {
        return this.copies;
    }

    public String getReceipt() {
        return this.receipt;
    }

    public void setReceipt(final String receipt) {
        this.receipt = receipt;
    }

    public String getTemplateId() {
        return this.templateId;
    }

    /**
     * Never null: a step sent without VARIABLES starts with an empty map.
     */
    public Map<String, String> getVariables() {
        if (this.variables == null) {
            this.variables = new HashMap<>();
        }
        return this.variables;
    }

    public void setVariables(final Map<String, String> variables) {
        this.variables = variables;
    }

    public FlowTemplate getTemplate() {
        return this.template;
    }

    public void setTemplate(final FlowTemplate template) {
        this.template = template;
    }
}
