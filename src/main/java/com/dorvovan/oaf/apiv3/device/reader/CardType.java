package com.dorvovan.oaf.apiv3.device.reader;

/** The card slots: the contact card slot and the contactless field. */
public enum CardType {
    ICC1,
    RF
}
