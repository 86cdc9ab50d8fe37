package com.mf.mpos.lefu;

/**
 * Callback of a LefuBluetoothApi call that reports nothing yet besides the inherited onError.
 */
public interface InitCallback extends ErrorCallback {

}
