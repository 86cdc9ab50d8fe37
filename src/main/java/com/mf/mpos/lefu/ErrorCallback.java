/*
 * Base interface that the other callbacks extend; onError passes an int code and a message.
 */
package com.mf.mpos.lefu;

public interface ErrorCallback {

    void onError(int code, String message);

}
