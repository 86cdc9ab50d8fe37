package com.sdk.common.utils.database.room.flow;

/**
 * Value checks of the flow engine. A variable is referenced as %NAME%, a form result (a control
 * of the last form) as #CONTROL_ID#.
 */
public class FlowUtils {

    private static final char VARIABLE_WRAPPER = '%';
    private static final char FORM_RESULT_WRAPPER = '#';

    private FlowUtils() {
    }

    /**
     * True when the text holds a %...% placeholder anywhere, e.g. "Total %AMT% EUR".
     */
    public static boolean isVariable(String value) {
        if (value == null) {
            return false;
        }
        int start = value.indexOf(VARIABLE_WRAPPER);
        return start >= 0 && value.indexOf(VARIABLE_WRAPPER, start + 1) > start;
    }

    /**
     * True for a whole #CONTROL_ID# reference.
     */
    public static boolean isFormResult(String value) {
        return value != null && value.length() > 2
                && value.charAt(0) == FORM_RESULT_WRAPPER
                && value.charAt(value.length() - 1) == FORM_RESULT_WRAPPER;
    }

    /**
     * Strips one wrapper pair: "%AMT%" gives "AMT", "#2#" gives "2"; other text is returned as is.
     */
    public static String clearWrapper(String value) {
        if (value != null && value.length() >= 2) {
            char first = value.charAt(0);
            if ((first == VARIABLE_WRAPPER || first == FORM_RESULT_WRAPPER) && value.charAt(value.length() - 1) == first) {
                return value.substring(1, value.length() - 1);
            }
        }
        return value;
    }

    // A variable name given as a reference (%NAME%), as isVariable.
    public static boolean isScoped(String name) {
        return isVariable(name);
    }

    // A variable name given as a form result reference (#ID#), as isFormResult.
    public static boolean isIndexed(String name) {
        return isFormResult(name);
    }

    public static String normalize(String name) {
        return clearWrapper(name);
    }

    // An unresolved placeholder, as isVariable.
    public static boolean isPlaceholder(String value) {
        return isVariable(value);
    }

    /**
     * Null, or the text "null" that a missing value becomes once written out.
     */
    public static boolean isNullValue(String value) {
        return value == null || "null".equals(value);
    }

    public static boolean isEmptyValue(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Masked data such as a PAN "4111********1111".
     */
    public static boolean isMaskedValue(String value) {
        return value != null && value.indexOf('*') >= 0;
    }

    /**
     * Anything but an optionally signed run of digits.
     */
    public static boolean isNotNumeric(String value) {
        return value == null || !value.matches("[+-]?\\d+");
    }

    /**
     * True when the text does not fit a long.
     */
    public static boolean isNotLong(String value) {
        try {
            Long.parseLong(value);
            return false;
        } catch (NumberFormatException e) {
            return true;
        }
    }
}
