/*
 * Drives indicator LEDs 1 to 4 through MaxqManager, together with a shared sysfs brightness node
 * that stays on for a countdown after each change. Turning a light on writes 1 to the node and
 * arms a 600-second countdown, while turning one off resets the countdown to 20 seconds. One
 * background thread counts down in 2-second steps and writes 0 to the node when the count reaches
 * zero. Calls made while it runs only reset the remaining time.
 */
package com.selderix.sdk.led;

import android.device.MaxqManager;
import android.os.RemoteException;

import com.selderix.sdk.led.utils.Constant;

import java.io.FileOutputStream;

public class LEDDriverImpl {

    public static LEDDriverImpl ledDriver = null;
    private static final String TAG = "UROVO_printLog===>" + LEDDriverImpl.class.getSimpleName();
    private static MaxqManager mMaxqManager = null;
    private String project;

    /**
     * Creates the singleton and the shared MaxqManager on the first call.
     */
    public static LEDDriverImpl getInstance() {
        if (ledDriver == null) {
            ledDriver = new LEDDriverImpl();
        }
        if (mMaxqManager == null) {
            mMaxqManager = new MaxqManager();
        }
        return ledDriver;
    }

    //灯光亮度控制节点
    private static final String SYSTEM_LED_CONTROL = "/sys/class/leds/ctrl/brightness";
    /**
     * Non-null only while a countdown runs; the thread clears it itself when it writes 0.
     */
    private Thread controlThread = null;

    /**
     * 打开灯光，延时后关闭
     */
    private synchronized void controlLED() {
        setBrightness(SYSTEM_LED_CONTROL, "1".getBytes());
        int delay = 600;
        controOfflLED(delay);

    }


    private int lastControlTime = 0;

    /**
     * delay is in seconds: the thread subtracts 2 after each 2-second sleep, so 600 takes about
     * 300 passes and 20 about 10.
     */
    private synchronized void controOfflLED(int delay) {
        lastControlTime = delay;
        if (controlThread == null) {
            controlThread = new Thread("ledControl") {
                @Override
                public void run() {
                    while (true) {
                        synchronized (LEDDriverImpl.this) {
                            // Checked under the lock so that a reset from turnOn or turnOff cannot
                            // fall between the test and the switch-off.
                            if (lastControlTime <= 0) {
                                setBrightness(SYSTEM_LED_CONTROL, "0".getBytes());

                                controlThread = null;
                                return;
                            }
                        }
                        try {
                            Thread.sleep(2000);
                        } catch (Exception e) {
                        }
                        synchronized (LEDDriverImpl.this) {
                            lastControlTime -= 2;
                        }
                    }
                }
            };
            controlThread.start();
        }
    }

    private void setLight(int index, boolean on) {

        int ledOrder = index;
        if (on) {
            controlLED();
        } else {
            controOfflLED(20);
        }
        // MaxqManager takes zero-based LED numbers, so index 4 becomes 3.
        mMaxqManager.setIndicatorLED(ledOrder - 1, on ? 1 : 0);
    }


    private static synchronized void setBrightness(String node, byte[] bytes) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(node);
            out.write(bytes);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e3) {
            e3.printStackTrace();
        }
    }

    public void turnOff(int index) throws RemoteException {
        // Indexes outside 1 to 4 are ignored without error.
        if (index >= Constant.Light.BLUE && Constant.Light.RED >= index) {
            setLight(index, false);
        }
    }

    public void turnOn(int index) throws RemoteException {
        if (index >= Constant.Light.BLUE && Constant.Light.RED >= index) {
            setLight(index, true);
        }
    }

}
