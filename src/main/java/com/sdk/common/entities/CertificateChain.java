/*
 * Plain holder pairing a chain type with one state per certificate; the list is stored and
 * returned by reference, without a copy, and stays null until set.
 */
package com.sdk.common.entities;

import java.util.List;

public class CertificateChain {
    private CertificateChainType type;
    private List<CertificateInfo> chain;

    public CertificateChainType getType() {
        return type;
    }

    public void setType(CertificateChainType type) {
        this.type = type;
    }

    public List<CertificateInfo> getChain() {
        return chain;
    }

    public void setChain(List<CertificateInfo> chain) {
        this.chain = chain;
    }

    @Override
    public String toString() {
        return "CertificateChain(type=" + type + ", chain=" + chain + ")";
    }
}
