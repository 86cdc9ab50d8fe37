/*
 * Reports progress as current and total counts or as a percent, plus a separate finish signal.
 */
package com.mf.mpos.lefu;

public interface ProgressListener {

    void onProgress(int current, int total);

    void onPercent(int percent);

    void onFinished();

}
