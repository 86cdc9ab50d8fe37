package com.sdk.common.entities;

/**
 * The certificates of the terminal's chain.
 */
public enum CertificateType {
    ROOT,
    CAD,
    TERMINAL
}
