/*
 * Result holding an application's AID, ISO file id and DF name, as listed by getDfNames. Only this
 * package can set it, and the arrays are stored by reference.
 */
package com.dorvovan.oaf.apiv3.card.mifare;

public class DfNameInfo {
    protected byte[] aid;
    protected byte[] isoFileId;
    protected byte[] dfName;

    public byte[] getAid() {
        return aid;
    }

    public byte[] getIsoFileId() {
        return isoFileId;
    }

    public byte[] getDfName() {
        return dfName;
    }

    void setAid(byte[] aid) {
        this.aid = aid;
    }

    void setIsoFileId(byte[] isoFileId) {
        this.isoFileId = isoFileId;
    }

    void setDfName(byte[] dfName) {
        this.dfName = dfName;
    }
}
