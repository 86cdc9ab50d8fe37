/*
 * An immutable record of one control's outcome on a form: which control it was, the value entered,
 * its error code, whether the value is secret and whether validation may be skipped. The shorter
 * constructors set secure and canIgnoreValidation to false, and copy builds a new instance from
 * the same five fields.
 */
package com.sdk.common.ui;

/**
 * What the user did on a form: the control, the value entered and the error code ("0" is OK).
 */
public class FormResult {
    private final String idControl;
    private final String value;
    private final String errorCode;
    /**
     * When true, toString shows *** in place of the value, but getValue still returns the real
     * text.
     */
    private final boolean secure;
    /**
     * The flag is only stored and reported here; no code in this class acts on it.
     */
    private final boolean canIgnoreValidation;

    public FormResult(String idControl, String value, String errorCode) {
        this(idControl, value, errorCode, false, false);
    }

    public FormResult(String idControl, String value, String errorCode, boolean secure) {
        this(idControl, value, errorCode, secure, false);
    }

    public FormResult(String idControl, String value, String errorCode, boolean secure, boolean canIgnoreValidation) {
        this.idControl = idControl;
        this.value = value;
        this.errorCode = errorCode;
        this.secure = secure;
        this.canIgnoreValidation = canIgnoreValidation;
    }

    public String getIdControl() {
        return idControl;
    }

    public String getValue() {
        return value;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public boolean isSecure() {
        return secure;
    }

    public boolean isCanIgnoreValidation() {
        return canIgnoreValidation;
    }

    public FormResult copy() {
        return new FormResult(idControl, value, errorCode, secure, canIgnoreValidation);
    }

    @Override
    public String toString() {
        // A secure value is never written out.
        return "FormResult(idControl=" + idControl + ", value=" + (secure ? "***" : value)
                + ", errorCode=" + errorCode + ")";
    }
}
