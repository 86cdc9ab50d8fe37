package com.dorvovan.oaf.apiv3.card.mifare;

/**
 * sak, atqa, ats, sfgt and cid each hold a single byte. The uid array is stored by reference. A
 * fresh instance has present false and every number zero.
 */
public class DataFileParams {

    private boolean present;
    private byte[] uid;
    private byte sak;
    private byte atqa;
    private byte ats;
    private byte sfgt;
    private byte cid;
    private int timeout;

    public boolean isPresent() {
        return present;
    }

    public void setPresent(boolean present) {
        this.present = present;
    }

    public byte[] getUid() {
        return uid;
    }

    public void setUid(byte[] uid) {
        this.uid = uid;
    }

    public byte getSak() {
        return sak;
    }

    public void setSak(byte sak) {
        this.sak = sak;
    }

    public byte getAtqa() {
        return atqa;
    }

    public void setAtqa(byte atqa) {
        this.atqa = atqa;
    }

    public byte getAts() {
        return ats;
    }

    public void setAts(byte ats) {
        this.ats = ats;
    }

    public byte getSfgt() {
        return sfgt;
    }

    public void setSfgt(byte sfgt) {
        this.sfgt = sfgt;
    }

    public byte getCid() {
        return cid;
    }

    public void setCid(byte cid) {
        this.cid = cid;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
