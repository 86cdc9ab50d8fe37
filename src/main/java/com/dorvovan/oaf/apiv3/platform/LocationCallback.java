package com.dorvovan.oaf.apiv3.platform;

/**
 * 定位回调接口
 */
public interface LocationCallback {

    /**
     * 定位结果在此回调返回
     *
     * @param locationInfo 定位数据
     */
    void onLocation(LocationInfo locationInfo);
}
