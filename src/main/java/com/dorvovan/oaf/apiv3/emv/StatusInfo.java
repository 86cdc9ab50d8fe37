/*
 * Pairs a success flag, false by default, with a message, null by default; both fields are public,
 * so direct writes and the setters change the same state.
 */
package com.dorvovan.oaf.apiv3.emv;

/**
 * 状态信息实体类
 * 表示操作的成功或失败状态以及相关消息
 */
public class StatusInfo {

    /**
     * 操作成功标志
     */
    public boolean success = false;

    /**
     * 状态消息
     */
    public String message;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
