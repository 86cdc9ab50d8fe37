package com.xinguodu.pincontrol;

/**
 * Stand-in for the N5 system PIN pad surface (com.xinguodu.pincontrol.PinControl, native, not
 * available here). The SDK uses it only where FeatureSwitch reports it supported, which it does
 * not here; it shows nothing and reports no event.
 */
public class PinControl {

    public int open_pincontrol() {
        return -1;
    }

    public int close_pincontrol() {
        return 0;
    }

    public int set_asterisk_count(int min, int max) {
        return 0;
    }

    public int set_pinmode(int mode) {
        return 0;
    }

    public int show_new_pad() {
        return -1;
    }

    public int hide_surface() {
        return 0;
    }

    public int exit_check() {
        return 0;
    }

    public int display_asterisk(int count) {
        return 0;
    }

    /** The number of events read: always 0. */
    public int get_next_event(int[] type, int[] len, byte[] data) {
        return 0;
    }
}
