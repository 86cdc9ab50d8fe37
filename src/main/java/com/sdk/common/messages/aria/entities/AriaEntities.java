/*
 * Models a flow action read from JSON by Gson: an optional GOTO target, an optional CONDITION tree
 * and a list of SET_VARS assignments. A Condition holds a type and operands, and each Operand can
 * hold nested operands, so a condition forms a tree whose node kind is a FlowData value. Every
 * copy() call goes through a copy constructor that duplicates lists and nested objects all the way
 * down, so a copy can be edited without changing the source. Only strings and enum values are
 * shared, and those cannot change.
 */
package com.sdk.common.messages.aria.entities;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

public class AriaEntities {

    @SerializedName("GOTO")
    @Expose
    private String goTo;

    @SerializedName("CONDITION")
    @Expose
    private Condition condition;

    @SerializedName("SET_VARS")
    @Expose
    private List<SetVar> setVars;

    public AriaEntities() {}

    /**
     * Makes a deep copy: setVars gets a new list of copied SetVar objects, and condition is copied
     * only when present and stays null otherwise.
     */
    public AriaEntities(AriaEntities action) {
        this.goTo = action.goTo;
        this.setVars = copySetVars(action.setVars);
        if (action.condition != null)
            this.condition = action.condition.copy();
    }

    /**
     * A null list stays null, so a missing SET_VARS does not turn into an empty list. Each element
     * must be non-null, because copy() is called on it.
     */
    private List<SetVar> copySetVars(List<SetVar> setVars) {
        if (setVars == null)
            return null;

        List<SetVar> varList = new ArrayList<>();
        for (SetVar setVar : setVars) {
            varList.add(setVar.copy());
        }
        return varList;
    }

    public AriaEntities copy() {
        return new AriaEntities(this);
    }

    public String getGoTo() {
        return goTo;
    }

    public void setGoTo(String goTo) {
        this.goTo = goTo;
    }

    public Condition getCondition() {
        return condition;
    }

    public void setCondition(Condition condition) {
        this.condition = condition;
    }

    public List<SetVar> getSetVars() {
        return setVars;
    }

    public void setSetVars(List<SetVar> setVars) {
        this.setVars = setVars;
    }

    @Override
    public String toString() {
        return "CommandAction(goTo=" + this.getGoTo() + ", condition=" + this.getCondition() + ", setVars=" + this.getSetVars() + ")";
    }

    @NoArgsConstructor
    @Getter
    public static class SetVar {

        @SerializedName("VAR")
        @Expose
        private String var;

        @SerializedName("VALUE")
        @Expose
        private String value;

        private static Gson gson =
                new GsonBuilder().create();

        public SetVar(String key, String value) {
            this.var = key;
            this.value = value;
        }

        public SetVar(SetVar setVar) {
            this.var = setVar.var;
            this.value = setVar.value;
        }

        public void setVar(String var) {
            this.var = var;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String toJson() {
            return gson.toJson(this, getClass());
        }

        public SetVar copy() {
            return new SetVar(this);
        }

        @Override
        public String toString() {
            return "CommandAction.SetVar(var=" + this.getVar() + ", value=" + this.getValue() + ")";
        }
    }

    @Getter
    @Setter
    public static class Condition {
        @SerializedName("TYPE")
        @Expose
        private Operand.FlowData type;

        @SerializedName("OPERANDS")
        @Expose
        private List<Operand> operands;

        public Condition() {
        }

        /**
         * Copies the operand list through Operand.copyOperands. Condition can call it even though
         * it is private, because both classes are nested in the same top-level class.
         */
        public Condition(Condition condition) {
            this.type = condition.type;
            this.operands = Operand.copyOperands(condition.operands);
        }

        public Condition copy() {
            return new Condition(this);
        }

        @Override
        public String toString() {
            return "CommandAction.Condition(type=" + this.getType() + ", operands=" + this.getOperands() + ")";
        }

        @NoArgsConstructor
        @Getter
        @Setter
        public static class Operand {
            @SerializedName("OPERANDS")
            @Expose
            private List<Operand> operands;

            @SerializedName("TYPE")
            @Expose
            private FlowData type;

            @SerializedName("VALUE")
            @Expose
            private String value;

            @SerializedName("CONTROL_ID")
            @Expose
            private String controlId;

            @SerializedName("VAR")
            @Expose
            private String var;

            /**
             * Recurses through copy(): each Operand copy calls back here for its own nested
             * operands, so the whole tree is duplicated depth first. A null list stays null, and
             * the recursion ends at operands whose nested list is null or empty.
             */
            private static List<Operand> copyOperands(List<Operand> operands) {
                if (operands == null)
                    return null;

                List<Operand> operandList = new ArrayList<>();
                for (Operand operand : operands) {
                    operandList.add(operand.copy());
                }
                return operandList;
            }

            public Operand(Operand operand) {
                this.operands = copyOperands(operand.operands);
                this.type = operand.type;
                this.value = operand.value;
                this.controlId = operand.controlId;
                this.var = operand.var;
            }

            public Operand copy() {
                return new Operand(this);
            }

            @Override
            public String toString() {
                return "CommandAction.Condition.Operand(operands=" + this.getOperands() + ", type=" + this.getType()
                        + ", value=" + this.getValue() + ", controlId=" + this.getControlId() + ", var=" + this.getVar() + ")";
            }

            public enum FlowData {
                @SerializedName("EQUAL")
                @Expose
                EQUAL("EQUAL"),

                @SerializedName("NOT_EQUAL")
                @Expose
                NOT_EQUAL("NOT_EQUAL"),

                @SerializedName("AND")
                @Expose
                AND("AND"),

                @SerializedName("OR")
                @Expose
                OR("OR"),

                @SerializedName("GT")
                @Expose
                GT("GT"),

                @SerializedName("GE")
                @Expose
                GE("GE"),

                @SerializedName("LT")
                @Expose
                LT("LT"),

                @SerializedName("LE")
                @Expose
                LE("LE"),

                @SerializedName("REGEX")
                @Expose
                REGEX("REGEX"),

                @SerializedName("ERR_CODE")
                @Expose
                ERR_CODE("ERR_CODE"),

                @SerializedName("VALUE")
                @Expose
                VALUE("VALUE"),

                @SerializedName("VAR")
                @Expose
                VAR("VAR"),

                @SerializedName("CONTROL")
                @Expose
                CONTROL("CONTROL");

                private final String value;

                FlowData(String v) {
                    value = v;
                }

                /**
                 * Scans the constants in order and compares the stored string exactly, so case
                 * matters: "EQUAL" gives EQUAL, while "equal" or null throws
                 * IllegalArgumentException.
                 */
                public static FlowData fromValue(String v) {
                    for (FlowData c : FlowData.values()) {
                        if (c.value.equals(v)) {
                            return c;
                        }
                    }
                    throw new IllegalArgumentException("Unknown value: " + v);
                }
            }
        }
    }
}
