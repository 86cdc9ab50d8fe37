package com.dorvovan.oaf.apiv3.device.scanner;

/** The scanner's answers: the result of init, and each scan's code and data. */
public interface ScanCallback {

    void onInit(int code);

    void onResult(int code, String data);
}
