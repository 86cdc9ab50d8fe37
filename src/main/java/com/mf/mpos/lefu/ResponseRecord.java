/*
 * Response fields held as public values; status is a boxed Byte, so it may be null.
 */
package com.mf.mpos.lefu;

public class ResponseRecord {

    public Byte status;
    public String code;
    public String message;
    public String data;
    public String remark;

}
