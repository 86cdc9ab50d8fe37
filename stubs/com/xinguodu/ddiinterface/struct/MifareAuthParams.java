package com.xinguodu.ddiinterface.struct;

/** Stand-in for the N5 driver's struct (not available here): a Mifare Classic authentication. */
public class MifareAuthParams {
    private byte blockNo;
    private byte keyType;
    private byte[] password;
    private byte[] serialNo;

    public void setBlockNo(byte blockNo) {
        this.blockNo = blockNo;
    }

    public void setKeyType(byte keyType) {
        this.keyType = keyType;
    }

    public void setPassword(byte[] password) {
        this.password = password;
    }

    public void setSerialNo(byte[] serialNo) {
        this.serialNo = serialNo;
    }

    public byte getBlockNo() {
        return blockNo;
    }

    public byte getKeyType() {
        return keyType;
    }

    public byte[] getPassword() {
        return password;
    }

    public byte[] getSerialNo() {
        return serialNo;
    }
}
