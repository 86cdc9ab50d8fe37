/*
 * Adds onParams, which delivers one DetectedCard, to the inherited onError(code, message).
 */
package com.mf.mpos.lefu;

public interface ParamCallback extends ErrorCallback {

    void onParams(DetectedCard params);

}
