package com.mf.mpos.command;

/**
 * What a card read, MAC or script call of BaseCommandController hands back and, for a card read,
 * gives DeviceController.setListener: the card's status, number, expiry, sequence number, tracks,
 * chip data, PIN block, the PSAM's number and random, MAC and KSN.
 */
public class CommandResult {
    public int cardStatus;
    public byte[] cardNo;
    public byte[] expiryDate;
    public byte[] cardSerial;
    public byte[] track2;
    public byte[] track3;
    public byte[] emvData;
    public byte[] pinBlock;
    public byte[] psamNo;
    public byte[] psamRandom;
    public byte[] mac;
    public byte authResult;
    public String ksn;
}
