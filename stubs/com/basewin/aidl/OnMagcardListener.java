/* Stand-in for the P2000L's device service (com.basewin.aidl): the stripe reader's callback. */
package com.basewin.aidl;

public interface OnMagcardListener {
    void onSuccess(String track1, String track2, String track3);

    void onTimeout();
}
