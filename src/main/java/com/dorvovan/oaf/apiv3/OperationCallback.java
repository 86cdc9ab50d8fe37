package com.dorvovan.oaf.apiv3;

/** The result of an operation that ends later (an install or uninstall): 0 or an error code. */
public interface OperationCallback {

    void onResult(int code);
}
