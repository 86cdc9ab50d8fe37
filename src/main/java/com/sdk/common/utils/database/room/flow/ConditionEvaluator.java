/*
 * Evaluates a tree of Condition operands against a terminal message and a list of set variables,
 * returning whether the condition holds. evaluateCondition and evaluateOperand walk the tree the
 * same way: a node whose children have children of their own is recursed into, while a node whose
 * children are leaves becomes one OperationDetails comparison. Each comparison goes through
 * evaluateOperator, which tries the error code, control and variable forms in that order, looks
 * values up with findControl and findSetVar, and compares them in compareValues. Results at each
 * level are merged by the node's AND or OR type in combineResults.
 */
package com.sdk.common.utils.database.room.flow;

import app.flow.OperationDetails;
import com.sdk.common.messages.aria.entities.AriaEntities.Condition;
import com.sdk.common.messages.aria.entities.AriaEntities.Condition.Operand;
import com.sdk.common.messages.aria.entities.AriaEntities.Condition.Operand.FlowData;
import com.sdk.common.messages.aria.entities.AriaEntities.SetVar;
import com.sdk.common.messages.terminal.ExecFormMessage;
import com.sdk.common.messages.terminal.ExecFormMessage.Result;
import com.sdk.common.messages.terminal.TerminalMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import static com.sdk.common.messages.aria.entities.AriaEntities.Condition.Operand.FlowData.AND;
import static com.sdk.common.messages.aria.entities.AriaEntities.Condition.Operand.FlowData.CONTROL;
import static com.sdk.common.messages.aria.entities.AriaEntities.Condition.Operand.FlowData.ERR_CODE;
import static com.sdk.common.messages.aria.entities.AriaEntities.Condition.Operand.FlowData.OR;
import static com.sdk.common.messages.aria.entities.AriaEntities.Condition.Operand.FlowData.VALUE;
import static com.sdk.common.messages.aria.entities.AriaEntities.Condition.Operand.FlowData.VAR;

public class ConditionEvaluator {

    /**
     * A null condition returns true, so an absent condition never blocks. Only the first child of
     * an operand decides whether that operand is a branch (its children have children) or a
     * comparison (its children are leaves), so a mixed child list is classified by its first
     * entry.
     */
    public static boolean evaluateCondition(Condition condition, final TerminalMessage terminalMessage, final List<SetVar> setVar) {
        if (condition == null) {
            return true;
        }

        List<Operand> operands = condition.getOperands();
        List<Boolean> resultList = new ArrayList<>();
        boolean result;

        for (Operand operand : operands) {
            List<Operand> operandList = operand.getOperands();
            Boolean innerOperandResult;
            if (operandList != null && !operandList.isEmpty()) {
                if (operandList.get(0).getOperands() != null) {
                    resultList.add(evaluateOperand(operand, terminalMessage, setVar));
                } else {
                    innerOperandResult = evaluateOperator(new OperationDetails(operand.getType(), operandList), terminalMessage, setVar);
                    // A null result means no evaluator recognised the operand types, so that
                    // comparison is dropped rather than counted. With AND it therefore cannot fail
                    // the group, and with OR the other results still decide.
                    if (innerOperandResult != null) {
                        resultList.add(innerOperandResult);
                    }
                }
            } else {
                // An operand with no children means the condition's own operands are the leaves of
                // a single comparison. The whole list goes in with the condition's type, and the
                // result is returned at once, which ends the loop on the first operand.
                innerOperandResult = evaluateOperator(new OperationDetails(condition.getType(), operands), terminalMessage, setVar);
                return innerOperandResult != null && innerOperandResult;
            }
        }
        // If every comparison was dropped, the list is empty and the condition is false.
        if (!resultList.isEmpty()) {
            result = combineResults(resultList, condition.getType());
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Performs the same walk as evaluateCondition one level down. mainOperand stands in for the
     * condition: its type combines the child results, and it is the operator when its children are
     * leaves.
     */
    private static boolean evaluateOperand(final Operand mainOperand, final TerminalMessage terminalMessage, final List<SetVar> setVar) {
        List<Operand> operands = mainOperand.getOperands();
        List<Boolean> resultList = new ArrayList<>();
        boolean result;

        for (Operand operand : operands) {
            List<Operand> operandList = operand.getOperands();
            Boolean innerOperandResult;
            if (operandList != null && !operandList.isEmpty()) {
                if (operandList.get(0).getOperands() != null) {
                    resultList.add(evaluateOperand(operand, terminalMessage, setVar));
                } else {
                    innerOperandResult = evaluateOperator(new OperationDetails(operand.getType(), operandList), terminalMessage, setVar);
                    if (innerOperandResult != null) {
                        resultList.add(innerOperandResult);
                    }
                }
            } else {
                // The leaf case at this level returns immediately, as in evaluateCondition.
                innerOperandResult = evaluateOperator(new OperationDetails(mainOperand.getType(), operands), terminalMessage, setVar);
                return innerOperandResult != null && innerOperandResult;
            }
        }
        if (!resultList.isEmpty()) {
            result = combineResults(resultList, mainOperand.getType());
        } else {
            result = false;
        }

        return result;
    }

    // Tries error code, control and variable comparisons in turn; null if none applies.
    private static Boolean evaluateOperator(final OperationDetails operator, final TerminalMessage terminalMessage, final List<SetVar> setVar) {
        Boolean result = evaluateErrorCodeOperator(operator, terminalMessage);
        if (result != null) {
            return result;
        }

        result = evaluateControlOperator(operator, terminalMessage, setVar);

        if (result != null) {
            return result;
        }

        result = evaluateVariableOperator(operator, terminalMessage, setVar);

        return result;
    }

    /**
     * Handles a variable on either side and returns null when neither side is VAR. findSetVar
     * returns an empty value instead of null for a missing variable, so these lookups need no null
     * checks. A pair with a CONTROL side normally returns earlier from evaluateControlOperator and
     * reaches this method only when that control was not found. findControl then returns null
     * again, and the result is false.
     */
    private static Boolean evaluateVariableOperator(final OperationDetails operator, final TerminalMessage terminalMessage, final List<SetVar> setVar) {
        if (operator.getFirstType() == VAR || operator.getSecondType() == VAR) {
            SetVar var;
            Result control;
            if (operator.getFirstType() == VAR) {
                var = findSetVar(operator.getFirstVar(), setVar);
                if (operator.getSecondType() == VALUE) {
                    return compareValues(operator.getOperator(), var.getValue(), operator.getValue());
                }
                if (operator.getSecondType() == CONTROL) {
                    control = findControl(operator.getControlId(), terminalMessage);
                    if (control != null) {
                        return compareValues(operator.getOperator(), var.getValue(), control.getResultValue());
                    }
                }
                if (operator.getSecondType() == VAR) {
                    SetVar secondVar = findSetVar(operator.getSecondVar(), setVar);
                    return compareValues(operator.getOperator(), var.getValue(), secondVar.getValue());
                }
            }
            if (operator.getSecondType() == VAR) {
                var = findSetVar(operator.getSecondVar(), setVar);
                if (operator.getFirstType() == VALUE) {
                    return compareValues(operator.getOperator(), operator.getValue(), var.getValue());
                }
                if (operator.getFirstType() == CONTROL) {
                    control = findControl(operator.getControlId(), terminalMessage);
                    if (control != null) {
                        return compareValues(operator.getOperator(), control.getResultValue(), var.getValue());
                    }
                }
                if (operator.getFirstType() == VAR) {
                    SetVar firstVar = findSetVar(operator.getFirstVar(), setVar);
                    return compareValues(operator.getOperator(), firstVar.getValue(), var.getValue());
                }
            }
            // A missing control or an unhandled pairing returns false, not null. The comparison
            // therefore still counts in the parent's results.
            return false;
        }
        return null;
    }

    /**
     * Finds the control result by the operator's single control id before checking either side.
     * When no control matches, the method returns null rather than false, so evaluateOperator goes
     * on to evaluateVariableOperator.
     */
    private static Boolean evaluateControlOperator(final OperationDetails operator, final TerminalMessage terminalMessage, final List<SetVar> setVar) {
        if (operator.getFirstType() == CONTROL || operator.getSecondType() == CONTROL) {
            Result control = findControl(operator.getControlId(), terminalMessage);
            if (control != null) {
                if (operator.getFirstType() == CONTROL) {
                    if (operator.getSecondType() == VALUE) {
                        return compareValues(operator.getOperator(), control.getResultValue(), operator.getValue());
                    }
                    if (operator.getSecondType() == VAR) {
                        SetVar var = findSetVar(operator.getSecondVar(), setVar);
                        return compareValues(operator.getOperator(), control.getResultValue(), var.getValue());
                    }
                }
                if (operator.getSecondType() == CONTROL) {
                    if (operator.getFirstType() == VALUE) {
                        return compareValues(operator.getOperator(), operator.getValue(), control.getResultValue());
                    }
                    if (operator.getFirstType() == VAR) {
                        SetVar var = findSetVar(operator.getFirstVar(), setVar);
                        return compareValues(operator.getOperator(), var.getValue(), control.getResultValue());
                    }
                }
                // A found control paired with anything other than VALUE or VAR, including CONTROL
                // with CONTROL, is false.
                return false;
            }
        }
        return null;
    }

    /**
     * Compares the terminal message's error code with a literal value, in either order. Any other
     * pairing with ERR_CODE, including ERR_CODE on both sides, is false; null means neither side
     * is ERR_CODE.
     */
    private static Boolean evaluateErrorCodeOperator(final OperationDetails operator, final TerminalMessage terminalMessage) {
        if (operator.getFirstType() == ERR_CODE || operator.getSecondType() == ERR_CODE) {
            if (operator.getFirstType() == ERR_CODE && operator.getSecondType() == VALUE) {
                return compareValues(operator.getOperator(), terminalMessage.getErrorCode(), operator.getValue());
            } else if (operator.getSecondType() == ERR_CODE && operator.getFirstType() == VALUE) {
                return compareValues(operator.getOperator(), operator.getValue(), terminalMessage.getErrorCode());
            }
            return false;
        }
        return null;
    }

    /**
     * A null on either side is false for every operator, even NOT_EQUAL. An operator the switch
     * does not list also falls through to false.
     */
    private static boolean compareValues(FlowData operand, String firstValue, String secondValue) {
        if (firstValue != null && secondValue != null) {
            switch (operand) {
                case EQUAL:
                    return firstValue.equals(secondValue);
                case NOT_EQUAL:
                    return !firstValue.equals(secondValue);
                // Ordering operators compare as longs, not as text: "9" LT "10" is true here,
                // although "9" sorts after "10" as a string. Empty text, non-numeric text, or text
                // that FlowUtils reports as not a long gives false instead of a parse exception.
                case LT:
                    if (firstValue.isEmpty() || secondValue.isEmpty()) {
                        return false;
                    }

                    if (FlowUtils.isNotNumeric(firstValue) || FlowUtils.isNotNumeric(secondValue) || FlowUtils.isNotLong(firstValue) || FlowUtils.isNotLong(secondValue)) {
                        return false;
                    }

                    return Long.parseLong(firstValue) < Long.parseLong(secondValue);
                // Uses the same guards as LT, so "abc" GT "1" and "" GT "1" are both false.
                case GT:
                    if (firstValue.isEmpty() || secondValue.isEmpty()) {
                        return false;
                    }

                    if (FlowUtils.isNotNumeric(firstValue) || FlowUtils.isNotNumeric(secondValue) || FlowUtils.isNotLong(firstValue) || FlowUtils.isNotLong(secondValue)) {
                        return false;
                    }
                    return Long.parseLong(firstValue) > Long.parseLong(secondValue);
                case LE:
                    if (firstValue.isEmpty() || secondValue.isEmpty()) {
                        return false;
                    }

                    if (FlowUtils.isNotNumeric(firstValue) || FlowUtils.isNotNumeric(secondValue) || FlowUtils.isNotLong(firstValue) || FlowUtils.isNotLong(secondValue)) {
                        return false;
                    }

                    return Long.parseLong(firstValue) <= Long.parseLong(secondValue);
                case GE:

                    if (firstValue.isEmpty() || secondValue.isEmpty()) {
                        return false;
                    }

                    if (FlowUtils.isNotNumeric(firstValue) || FlowUtils.isNotNumeric(secondValue) || FlowUtils.isNotLong(firstValue) || FlowUtils.isNotLong(secondValue)) {
                        return false;
                    }

                    return Long.parseLong(firstValue) >= Long.parseLong(secondValue);
                // The second value is the pattern, and find() accepts a match anywhere in the
                // first value: "ab12" against \d+ is true. A whole-string match needs anchors in
                // the pattern.
                case REGEX:
                    return Pattern.compile(secondValue).matcher(firstValue).find();
            }
        }

        return false;
    }

    /**
     * AND needs every result true and OR needs at least one; for [true, false], AND gives false
     * and OR gives true. Any other type, or an empty list, gives false.
     */
    private static boolean combineResults(List<Boolean> operandResult, FlowData operand) {
        if (operandResult == null || operandResult.isEmpty()) {
            return false;
        }
        if (operand == AND) {
            for (int i = 0; i < operandResult.size(); i++) {
                if (!operandResult.get(i)) {
                    return false;
                }
            }
            return true;
        }
        if (operand == OR) {
            for (int i = 0; i < operandResult.size(); i++) {
                if (operandResult.get(i)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Only an ExecFormMessage carries control results, so any other message type, or a null result
     * list, gives null. The first result whose id equals controlId wins, and later duplicates are
     * ignored.
     */
    private static Result findControl(final String controlId, TerminalMessage execFormMessage) {
        if (execFormMessage instanceof ExecFormMessage) {
            List<Result> results = ((ExecFormMessage) execFormMessage).getResults();
            if (results != null) {
                for (Result result : results) {
                    if (controlId.equals(result.getResultId())) {
                        return result;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the first variable whose name equals value. A null name, a null list or no match
     * returns an empty SetVar, so callers can read getValue without a null check. Its empty value
     * fails every ordering comparison and is EQUAL only to an empty string.
     */
    private static SetVar findSetVar(final String value, final List<SetVar> setVar) {
        if (value != null && setVar != null) {
            for (int i = 0; i < setVar.size(); i++) {
                if (setVar.get(i).getVar().equals(value)) {
                    return setVar.get(i);
                }
            }
        }

        return new SetVar("", "");
    }
}
