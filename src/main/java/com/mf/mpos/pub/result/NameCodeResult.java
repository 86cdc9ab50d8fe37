package com.mf.mpos.pub.result;

/**
 * name starts null and code starts at 0 until the setters run.
 */
public class NameCodeResult extends BaseResult {

    private String name;
    private byte code;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public byte getCode() {
        return code;
    }

    public void setCode(byte code) {
        this.code = code;
    }
}
