package com.dorvovan.oaf.apiv3.emv;

/**
 * 布尔标志实体类
 * 用于表示EMV操作中的布尔状态标志
 */
public class BooleanFlag {

    /**
     * 标志状态
     */
    private boolean enabled = false;

    /**
     * 检查标志是否启用
     * @return true如果标志已启用，false如果未启用
     */
    public boolean isEnabled() {
        // Starts false, so a new flag reads as disabled until setEnabled(true) is called.
        return enabled;
    }

    /**
     * 设置标志状态
     * @param enabled 标志状态，true表示启用，false表示禁用
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
