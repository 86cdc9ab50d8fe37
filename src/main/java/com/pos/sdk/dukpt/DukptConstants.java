/*
 * Groups byte codes into nested interfaces: five step codes numbered 0 to 4, and three pairs
 * valued 0 and 1.
 */
package com.pos.sdk.dukpt;

public interface DukptConstants {

    interface ProcessStep {
        byte STEP_A  = 0;
        byte STEP_B  = 1;
        byte STEP_C  = 2;
        byte STEP_D  = 3;
        byte STEP_E  = 4;
    }

    interface KeyMode {
        byte SINGLE  = 0;
        byte DOUBLE  = 1;
    }

    interface OutputMode {
        byte PLAIN  = 0;
        byte CIPHER = 1;
    }

    interface SwitchState {
        byte ON  = 1;
        byte OFF = 0;
    }
}
