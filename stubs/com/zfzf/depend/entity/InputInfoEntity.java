/*
 * Stand-in for the zfzf partner SDK's data class (com.zfzf.depend.entity.InputInfoEntity), which is not
 * available: the MF reader SDK's device/BluetoothPosManager reads it.
 */
package com.zfzf.depend.entity;

public class InputInfoEntity {
    private int inputType;
    private int timeout;
    private String pan;

    public int getInputType() {
        return inputType;
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }
}
