package com.dorvovan.oaf.apiv3.device.pinpad;

/** MAC methods: the XOR-then-encrypt MAC of 96/06, ANSI X9.19, ECB and CBC. */
public enum MacModeEnum {
    MAC9606,
    X919,
    ECB,
    CBC
}
