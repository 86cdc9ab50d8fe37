package com.torrovik.asap.protocol;

/** How a field's data is written: text, a decimal number, or Base64 text. */
public enum Format {
    STR,
    INT,
    B64
}
