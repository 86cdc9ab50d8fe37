/*
 * String constants for the form-layout code; the class holds no state and cannot be instantiated.
 */
package com.sdk.common.ui;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Names used in the form layouts: the namespace of the controls' own attributes (app:id,
 * button_click_code, ...), the Android namespace, the prefix of the resource names of child views and the tags
 * of the elements that are controls.
 */
public final class AttributeNamespace {
    /**
     * The controls' own attributes are read under this URI, as AttributeStyler does with
     * parser.getAttributeValue.
     */
    public static final String NAMESPACE = "http://schemas.android.com/apk/res-auto";
    /**
     * The Android framework namespace, under which standard attributes such as android:id are
     * read.
     */
    public static final String ANDROID = "http://schemas.android.com/apk/res/android";
    /**
     * Ends with "id/", so the bare id name follows it directly.
     */
    public static final String RESOURCE_PREFIX = "com.torrovik.cardterminal:id/";

    private static final String WIDGETS = "com.torrovik.cardterminal.widgets.";

    /**
     * Tags are matched against full class names, exactly and with case. An element whose class is
     * not in this set is not taken as a control, so a new widget class has to be listed here. The
     * set cannot be changed at run time.
     */
    public static final Set<String> CONTROL_TAGS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            WIDGETS + "ActionbarMenuButtonWidget",
            WIDGETS + "BottomBarSerialNumberTextViewWidget",
            WIDGETS + "CustomQrScannerWidget",
            WIDGETS + "DynamicAnimatedRelativeLayoutWidget",
            WIDGETS + "DynamicAnimatedViewWidget",
            WIDGETS + "DynamicButtonWidget",
            WIDGETS + "DynamicEditableTextViewWidget",
            WIDGETS + "DynamicEditableTextViewWithKeyboardForAmountWidget",
            WIDGETS + "DynamicEditableTextViewWithKeyboardForPanWidget",
            WIDGETS + "DynamicEditableTextViewWithKeyboardWidget",
            WIDGETS + "DynamicImageButtonWidget",
            WIDGETS + "DynamicImageViewWidget",
            WIDGETS + "DynamicListViewWidget",
            WIDGETS + "DynamicProgressBarWidget",
            WIDGETS + "DynamicShareButtonWidget",
            WIDGETS + "DynamicTextViewWidget",
            WIDGETS + "DynamicalEditTextWidget",
            WIDGETS + "MCSuccessViewWidget",
            WIDGETS + "PinpadBackDynamicButtonWidget",
            WIDGETS + "PinpadCancelDynamicButtonWidget",
            WIDGETS + "PinpadNumericDynamicButtonWidget",
            WIDGETS + "PinpadSuccessDynamicButtonWidget",
            WIDGETS + "VisaSuccessLayoutWidget")));

    private AttributeNamespace() {
    }
}
