/*
 * Receives integer result codes from face-service initialization and from recognition, which also
 * carries a FaceResult.
 */
package com.dorvovan.oaf.apiv3.facedetect;

import com.dorvovan.face.entity.FaceResult;

public interface FaceDetectCallback {

    /**
     * 初始化回调
     * code 为调用结果
     */
    void onInitResult(int code);

    /**
     * 人脸识别结果回调
     */
    void onResult(int code, FaceResult faceResult);
}
