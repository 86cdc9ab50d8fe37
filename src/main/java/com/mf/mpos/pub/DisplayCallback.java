/*
 * A package-private sink for showing a numeric code, a code with text, several lines, or one
 * message.
 */
package com.mf.mpos.pub;

import java.util.List;

interface DisplayCallback {

    void showCode(int errorCode);

    void showCodeMessage(int errorCode, String message);

    void showLines(List<String> lines);

    void showMessage(String message);
}
