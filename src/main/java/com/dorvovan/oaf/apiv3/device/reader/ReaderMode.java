package com.dorvovan.oaf.apiv3.device.reader;

/** The reader used for contactless cards: the terminal's own (INNER) or an external one (OUTER). */
public enum ReaderMode {
    INNER,
    OUTER
}
