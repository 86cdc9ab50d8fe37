/*
 * Stand-in for the device SDK's number keyboard interface (keyboard package; not available here):
 * the members its implementation, NumberKeyboardImpl, overrides.
 */
package keyboard;

import com.dorvovan.external.comm.CommInterface;
import com.dorvovan.oaf.apiv3.device.printer.Align;

public interface NumberKeyboard {

    int open(CommInterface channel);

    byte getInputKey(int timeoutSecond);

    int listenKeys(int timeoutSecond, OnNumberKeyListener listener);

    void stopListening();

    void clearScreen(int zone);

    int setLineDisplay(int line, int zone, Align alignment, String str);

    int setKeyBeep(byte volume, boolean haptic);

    int setIndicator(boolean enable, boolean flashing, int brightness);

    byte[] getVersion();

    void close();
}
