package com.dorvovan.oaf.apiv3.emv;

/**
 * 交易操作实体类
 * 控制EMV交易的各种选项和行为
 */
public class TransactionOptions {

    /**
     * 是否允许脱机交易
     */
    private boolean offlineAllowed;
    
    /**
     * 是否允许PIN绕过
     */
    private boolean pinBypassAllowed = true;
    
    /**
     * 交易完成后是否打印收据
     */
    public boolean printReceipt = true;
    
    /**
     * 是否回退允许
     */
    private boolean fallbackAllowed = false;
    
    /**
     * 商户提示消息
     */
    private String merchantPrompt;
    
    /**
     * 检查是否允许脱机交易。
     * @return true如果允许脱机交易，false如果不允许
     */
    public boolean isOfflineAllowed() {
        // Starts false by the Java default, so offline stays off unless it is set.
        return offlineAllowed;
    }
    
    /**
     * 设置是否允许脱机交易。
     * @param offlineAllowed 脱机交易允许标志
     */
    public void setOfflineAllowed(boolean offlineAllowed) {
        this.offlineAllowed = offlineAllowed;
    }
    
    /**
     * 检查是否允许PIN旁路。
     * @return true如果允许PIN旁路，false如果不允许
     */
    public boolean isPinBypassAllowed() {
        // Starts true, so bypass is allowed unless it is turned off.
        return pinBypassAllowed;
    }
    
    /**
     * 设置是否允许PIN旁路。
     * @param pinBypassAllowed PIN旁路允许标志
     */
    public void setPinBypassAllowed(boolean pinBypassAllowed) {
        this.pinBypassAllowed = pinBypassAllowed;
    }
    
    /**
     * 检查交易完成后是否打印收据。
     * @return true如果交易完成后打印收据，false如果不打印
     */
    public boolean isPrintReceipt() {
        // printReceipt is public, so code can write it directly and skip this getter and setter.
        return printReceipt;
    }
    
    /**
     * 设置交易完成后是否打印收据。
     * @param printReceipt 收据打印标志
     */
    public void setPrintReceipt(boolean printReceipt) {
        this.printReceipt = printReceipt;
    }
    
    /**
     * 检查是否允许回退
     * @return true如果允许回退，false如果不允许
     */
    public boolean isFallbackAllowed() {
        // Starts false, which is set explicitly to the same value as the Java default.
        return fallbackAllowed;
    }
    
    /**
     * 设置是否允许回退
     * @param fallbackAllowed 回退允许标志
     */
    public void setFallbackAllowed(boolean fallbackAllowed) {
        this.fallbackAllowed = fallbackAllowed;
    }
    
    /**
     * 获取商户提示消息。
     * @return 商户提示消息
     */
    public String getMerchantPrompt() {
        // Null until set.
        return merchantPrompt;
    }
    
    /**
     * 设置商户提示消息。
     * @param merchantPrompt 商户提示消息
     */
    public void setMerchantPrompt(String merchantPrompt) {
        this.merchantPrompt = merchantPrompt;
    }
}
