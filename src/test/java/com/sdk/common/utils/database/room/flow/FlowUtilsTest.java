/*
 * Checks the FlowUtils string helpers. %NAME% marks a variable anywhere in a string, and #N# marks
 * a form result. clearWrapper strips either pair and leaves a plain name as it is. The numeric
 * checks accept a signed integer but reject a decimal and a value beyond the long range.
 */
package com.sdk.common.utils.database.room.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FlowUtilsTest {

    @Test
    public void variablesAndFormResultsAreRecognisedAndUnwrapped() {
        assertTrue(FlowUtils.isVariable("Total %AMT% EUR"));
        // "50%" has a single percent sign, so it holds no variable.
        assertFalse(FlowUtils.isVariable("50%"));
        assertEquals("AMT", FlowUtils.clearWrapper("%AMT%"));

        assertTrue(FlowUtils.isFormResult("#2#"));
        assertFalse(FlowUtils.isFormResult("2"));
        assertEquals("2", FlowUtils.clearWrapper("#2#"));
        assertEquals("AMT", FlowUtils.clearWrapper("AMT"));
    }

    @Test
    public void numbersOutsideALongAreRejected() {
        assertFalse(FlowUtils.isNotNumeric("-42"));
        assertTrue(FlowUtils.isNotNumeric("4.2"));
        // Twenty nines exceed Long.MAX_VALUE, which has nineteen digits.
        assertTrue(FlowUtils.isNotLong("99999999999999999999"));
    }
}
