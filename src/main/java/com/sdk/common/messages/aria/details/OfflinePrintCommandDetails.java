/*
 * Extends print command details with a FIELDS map and a TEMPLATE string read through Gson, plus a
 * templates value that has no Gson annotations. Lombok generates the getters, setters and
 * toString. getFilteredFields gives callers the field map without values that cannot be used.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.sdk.common.utils.database.room.flow.FlowUtils;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * <p><i>com.sdk.common.messages.aria.details</i></p>
 **/
@Getter
@Setter
@ToString
public class OfflinePrintCommandDetails extends PrintCommandDetails {

    @SerializedName("FIELDS")
    @Expose
    private Map<String, String> fields;

    @SerializedName("TEMPLATE")
    @Expose
    private String template;

    private BaseFlowCommandDetails.FlowTemplate templates;

    /**
     * The fields map reference is shared with the source, not duplicated.
     */
    public OfflinePrintCommandDetails(OfflinePrintCommandDetails commandDetails) {
        super(commandDetails);
        this.fields = commandDetails.fields;
        this.template = commandDetails.template;
        this.templates = commandDetails.templates;
    }

    /**
     * Returns null when no fields were set. Otherwise it builds a new HashMap, so changing the
     * result never touches fields. Entries whose value FlowUtils reports as blank or as a
     * placeholder are left out, and every other key keeps its value.
     */
    public Map<String, String> getFilteredFields() {
        if (fields == null) {
            return null;
        }

        Map<String, String> filteredFields = new HashMap<>();

        for (Map.Entry<String, String> entry : fields.entrySet()) {
            if (FlowUtils.isBlank(entry.getValue()) ||
                    FlowUtils.isPlaceholder(entry.getValue())) {
                continue;
            }

            filteredFields.put(entry.getKey(), entry.getValue());
        }

        return filteredFields;
    }

    @Override
    public CommandDetails copy() {
        return new OfflinePrintCommandDetails(this);
    }

}
