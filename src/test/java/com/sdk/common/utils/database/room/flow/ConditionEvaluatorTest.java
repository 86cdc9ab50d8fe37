/*
 * Checks ConditionEvaluator.evaluateCondition on flow conditions parsed from host-style JSON
 * through FlowTypeAdapter. condition() puts one comparison of two operand JSON strings inside an
 * AND, attaches it to a GOTO action, parses that as AriaEntities and returns its condition. vars()
 * gives the single-variable list evaluated against, and the middle argument is always passed as
 * null.
 */
package com.sdk.common.utils.database.room.flow;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sdk.common.messages.aria.entities.AriaEntities;
import com.sdk.common.messages.aria.entities.AriaEntities.Condition;
import com.sdk.common.messages.aria.entities.AriaEntities.SetVar;
import com.sdk.common.utils.json.flow.FlowTypeAdapter;

import org.junit.Test;

import java.util.Collections;
import java.util.List;

public class ConditionEvaluatorTest {

    // Operators are read as the host's commands are (utils/json/CustomCommandDeserializer).
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(AriaEntities.Condition.Operand.FlowData.class, new FlowTypeAdapter()).create();

    // A flow action as the host sends it: go to step 2 when the condition holds.
    private static Condition condition(String operator, String first, String second) {
        // For condition("GT", AMOUNT, value("99")) this builds an AND whose only operand is GT
        // over the AMOUNT variable and the value "99".
        String json = "{\"GOTO\":\"2\",\"CONDITION\":{\"TYPE\":\"AND\",\"OPERANDS\":[{\"TYPE\":\"" + operator + "\",\"OPERANDS\":["
                + first + "," + second + "]}]}}";
        return GSON.fromJson(json, AriaEntities.class).getCondition();
    }

    private static List<SetVar> vars(String name, String value) {
        return Collections.singletonList(new SetVar(name, value));
    }

    /**
     * A VAR operand, looked up in the variables by the name AMOUNT.
     */
    private static final String AMOUNT = "{\"TYPE\":\"VAR\",\"VAR\":\"AMOUNT\"}";

    private static String value(String value) {
        return "{\"TYPE\":\"VALUE\",\"VALUE\":\"" + value + "\"}";
    }

    @Test
    public void flowConditionComparesAVariableWithAValue() {
        Condition condition = condition("GT", AMOUNT, value("99"));

        // 100 > 99 holds; 99 > 99 does not.
        assertTrue(ConditionEvaluator.evaluateCondition(condition, null, vars("AMOUNT", "100")));
        assertFalse(ConditionEvaluator.evaluateCondition(condition, null, vars("AMOUNT", "99")));
    }

    @Test
    public void orderedComparisonsAreNumericAndFalseForNonNumbers() {
        // 10 > 9 holds because the comparison is numeric; as strings "10" would sort before "9".
        assertTrue(ConditionEvaluator.evaluateCondition(condition("GT", AMOUNT, value("9")), null, vars("AMOUNT", "10")));
        // "1O" ends in the letter O, so it is no number and GT gives false.
        assertFalse(ConditionEvaluator.evaluateCondition(condition("GT", AMOUNT, value("9")), null, vars("AMOUNT", "1O")));
        // Only OTHER is set, so AMOUNT has no value and even LE against 9 is false.
        assertFalse(ConditionEvaluator.evaluateCondition(condition("LE", AMOUNT, value("9")), null, vars("OTHER", "1")));
    }
}
