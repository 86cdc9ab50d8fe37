package com.dorvovan.oaf.apiv3.emv;

/**
 * 响应信息实体类
 * 表示交易响应的成功或失败状态及描述性消息
 */
public class ResponseInfo {

    /**
     * 成功标志
     */
    public boolean success = false;
    
    /**
     * 响应消息
     */
    public String message;
    
    /**
     * 检查交易是否成功。
     * @return true如果交易成功，false如果失败
     */
    public boolean isSuccess() {
        // success and message are public and can be written directly. success starts false and
        // message starts null, the same shape as StatusInfo.
        return success;
    }
    
    /**
     * 设置交易成功状态。
     * @param success 成功状态标志
     */
    public void setSuccess(boolean success) {
        this.success = success;
    }
    
    /**
     * 获取响应消息
     * @return 响应消息
     */
    public String getMessage() {
        return message;
    }
    
    /**
     * 设置消息
     * @param message 响应消息
     */
    public void setMessage(String message) {
        this.message = message;
    }
}
