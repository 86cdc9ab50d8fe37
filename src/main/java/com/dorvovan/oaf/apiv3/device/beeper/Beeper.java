package com.dorvovan.oaf.apiv3.device.beeper;

/** The terminal's beeper. */
public interface Beeper {

    /** Beeps for the given milliseconds. */
    void beep(int durationMs);
}
