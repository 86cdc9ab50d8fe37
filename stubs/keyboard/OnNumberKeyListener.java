/*
 * Stand-in for the device SDK's number keyboard listener (keyboard package; not available here).
 */
package keyboard;

public interface OnNumberKeyListener {

    /** 0 Enter, -6 Cancel, -3 time out, -1 link error. */
    void onResult(int code);

    void onSendKey(byte key);
}
