package com.sdk.common.ui.controls;

/**
 * A control the user types into; its edit mode comes from the option's edit mask.
 */
public interface Editable extends FormControl {

    enum EditMode {
        AMOUNT,
        AMOUNT_MANUAL_DOT,
        NUM,
        PIN,
        PASSWORD,
        TEXT,
        VSN
    }

    boolean isValid();

    String getData();
}
