/*
 * Collects a status byte, a card number, three track strings and four flags for PIN, signature,
 * online and reversal. The fields are public, and the setters only assign them.
 */
package com.mf.mpos.lefu;

public class TerminalStatus {

    /**
     * Boxed, so it stays null until setStatus runs; setStatus autoboxes its primitive byte
     * argument.
     */
    public Byte status;
    public String cardNumber;
    /**
     * These four flags default to false when they are never set.
     */
    public boolean hasPin;
    public boolean hasSignature;
    public boolean online;
    public boolean reversal;
    public String track1;
    public String track2;
    public String track3;

    public void setTrack1(String track1) {
        this.track1 = track1;
    }

    public void setTrack3(String track3) {
        this.track3 = track3;
    }

    public void setStatus(byte status) {
        this.status = status;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public void setHasPin(boolean hasPin) {
        this.hasPin = hasPin;
    }

    public void setHasSignature(boolean hasSignature) {
        this.hasSignature = hasSignature;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setReversal(boolean reversal) {
        this.reversal = reversal;
    }

    public void setTrack2(String track2) {
        this.track2 = track2;
    }

}
