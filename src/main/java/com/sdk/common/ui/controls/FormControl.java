package com.sdk.common.ui.controls;

import android.content.res.XmlResourceParser;

import com.sdk.common.entities.Option;

/**
 * A control of a server-driven form: told its control id, then configured from its own layout
 * XML element and the host's option for that id (null when the host sent none).
 */
public interface FormControl {
    void setId(String id);

    void parse(XmlResourceParser parser, Option option);
}
