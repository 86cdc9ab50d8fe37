/*
 * Flattens a condition's operator and its child operands into named fields. The constructor takes
 * type and variable from the first two operands only. Control id and value are taken from
 * whichever operands carry them, and a later operand overrides an earlier one.
 */
package app.flow;

import com.sdk.common.messages.aria.entities.AriaEntities.Condition;

import java.util.List;

public class OperationDetails {

    private Condition.Operand.FlowData operator;
    private Condition.Operand.FlowData firstType;
    private Condition.Operand.FlowData secondType;
    private String firstVar;
    private String secondVar;
    private String controlId;
    private String value;

    /**
     * With operands [A with controlId c1 and value 3, B with value 7], firstType and firstVar come
     * from A, secondType and secondVar come from B, controlId is c1 and value is 7. An empty list
     * leaves everything but operator null, and a null list throws NullPointerException.
     */
    public OperationDetails(Condition.Operand.FlowData operator, List<Condition.Operand> childOperands) {
        this.operator = operator;
        for (int i = 0; i < childOperands.size(); i++) {
            if (i == 0) {
                this.firstType = childOperands.get(i).getType();
                this.firstVar = childOperands.get(i).getVar();
            }
            if (i == 1) {
                this.secondType = childOperands.get(i).getType();
                this.secondVar = childOperands.get(i).getVar();
            }
            // The null checks stop a later operand that lacks a control id or value from clearing
            // one set by an earlier operand.
            if (childOperands.get(i).getControlId() != null) {
                this.controlId = childOperands.get(i).getControlId();
            }
            if (childOperands.get(i).getValue() != null) {
                this.value = childOperands.get(i).getValue();
            }
        }

    }

    public Condition.Operand.FlowData getOperator() {
        return operator;
    }

    public void setOperator(Condition.Operand.FlowData operator) {
        this.operator = operator;
    }

    public Condition.Operand.FlowData getFirstType() {
        return firstType;
    }

    public void setFirstType(Condition.Operand.FlowData firstType) {
        this.firstType = firstType;
    }

    public Condition.Operand.FlowData getSecondType() {
        return secondType;
    }

    public void setSecondType(Condition.Operand.FlowData secondType) {
        this.secondType = secondType;
    }

    public String getFirstVar() {
        return firstVar;
    }

    public void setFirstVar(String firstVar) {
        this.firstVar = firstVar;
    }

    public String getSecondVar() {
        return secondVar;
    }

    public void setSecondVar(String secondVar) {
        this.secondVar = secondVar;
    }

    public String getControlId() {
        return controlId;
    }

    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
