package com.dorvovan.oaf.apiv3.facedetect;

import android.os.Bundle;

/**
 * Face recognition through a bound remote service; detect fails until init has bound it.
 */
public interface FaceDevice {

    /**
     * 绑定人脸服务并初始化模型，结果通过 callback 回调
     *
     * @param bundle 初始化参数
     * @param callback 结果回调
     */
    void init(Bundle bundle, FaceDetectCallback callback);

    // 开始人脸识别  return 调用结果
    int detect(FaceDetectCallback callback);

    // 释放图像识别及unbind
    void release();

    // 获取服务版本号
    String getVersion();

}
