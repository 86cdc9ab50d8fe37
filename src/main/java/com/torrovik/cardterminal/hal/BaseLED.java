/*
 * Switches the terminal's indicator LEDs. There is one main LED and four contactless LEDs, each
 * carrying the int code 0 to 4. LED_OFF (0) is the only named color. controlLED takes either the
 * enums or raw ints, and hasLED tells whether there is any LED to drive.
 */
package com.torrovik.cardterminal.hal;

public interface BaseLED {

    enum LED_TYPE {
        LED_MAIN(0),
        LED_CTLS_1(1),
        LED_CTLS_2(2),
        LED_CTLS_3(3),
        LED_CTLS_4(4);

        private final int value;

        LED_TYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    enum LED_COLOR {
        LED_OFF(0);

        private final int value;

        LED_COLOR(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    boolean hasLED();

    void controlLED(LED_TYPE type, LED_COLOR color);

    void controlLED(int type, int color);
}
