/*
 * Adds an argument-free onInit signal to the inherited onError(code, message).
 */
package com.mf.mpos.lefu;

public interface InitializedCallback extends ErrorCallback {

    void onInit();

}
