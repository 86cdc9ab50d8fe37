package android.device;

/**
 * Stand-in for the i9100 platform's MCU service (android.device.MaxqManager, a vendor platform
 * class that is not available here): the four indicator LEDs, kept in VirtualDevice.
 */
public class MaxqManager {

    public MaxqManager() {
    }

    /** index 0..3; on 1 or 0. */
    public int setIndicatorLED(int index, int on) {
        if (index < 0 || index >= VirtualDevice.leds.length) {
            return -1;
        }
        VirtualDevice.leds[index] = on;
        VirtualDevice.log("LED " + index + (on != 0 ? " on" : " off"));
        return 0;
    }
}
