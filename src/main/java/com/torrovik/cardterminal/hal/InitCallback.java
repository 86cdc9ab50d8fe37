/*
 * Reports how an initialisation ended: onSuccess, or onError with the cause.
 */
package com.torrovik.cardterminal.hal;

public interface InitCallback {
    void onSuccess();

    void onError(Throwable throwable);
}
