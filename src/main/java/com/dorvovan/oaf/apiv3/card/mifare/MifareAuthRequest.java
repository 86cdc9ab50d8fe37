/*
 * Input to MifareCardHandler.authenticate. authenticate rejects a null key type, an empty serial,
 * a null password or a block above 255, and it expects serialNo as hex.
 */
package com.dorvovan.oaf.apiv3.card.mifare;

public class MifareAuthRequest {
    protected KeyType keyType;
    protected int blockNo;
    protected byte[] password;
    protected String serialNo;

    public void setBlockNo(int blockNo) {
        this.blockNo = blockNo;
    }

    public void setKeyType(KeyType keyType) {
        this.keyType = keyType;
    }

    public void setPassword(byte[] password) {
        this.password = password;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }
}
