/*
 * Shared in/out object for the block calls. readBlock and readValue fill data and value;
 * writeBlock sends data and writeValue sends value. updateValue uses operation together with value
 * or operand.
 */
package com.dorvovan.oaf.apiv3.card.mifare;

public class MifareBlockRequest {
    protected int blockNo;

    protected ValueOperation operation;
    protected int operand;

    private int value;
    private byte[] data;

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setBlockNo(int blockNo) {
        this.blockNo = blockNo;
    }

    public void setOperation(ValueOperation operation) {
        this.operation = operation;
    }

    public void setOperand(int operand) {
        this.operand = operand;
    }
}
