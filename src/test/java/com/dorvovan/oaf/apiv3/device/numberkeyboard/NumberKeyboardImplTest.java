/*
 * Drives NumberKeyboardImpl over a VirtualNumberKeyboard. Opening succeeds with 0 and a line shows
 * on the pad, while a 17-character line is refused with -2. Queued keys are reported one by one
 * until E ends the input with result 0. The second test presses a key from another thread after
 * 300 ms, showing that getInputKey waits for it within its 2-second timeout.
 */
package com.dorvovan.oaf.apiv3.device.numberkeyboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorvovan.external.VirtualNumberKeyboard;
import com.dorvovan.oaf.apiv3.device.printer.Align;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import keyboard.OnNumberKeyListener;

@RunWith(RobolectricTestRunner.class)
public class NumberKeyboardImplTest {

    @Test
    public void showsLinesAndReportsTheKeysUntilEnter() throws Exception {
        NumberKeyboardImpl keyboard = new NumberKeyboardImpl(RuntimeEnvironment.getApplication());
        VirtualNumberKeyboard pad = new VirtualNumberKeyboard();
        assertEquals(0, keyboard.open(pad));
        assertEquals(0, keyboard.setLineDisplay(2, 0, Align.CENTER, "AMOUNT"));
        assertEquals("AMOUNT", pad.line(2));
        assertEquals(-2, keyboard.setLineDisplay(1, 0, Align.LEFT, "MORE THAN SIXTEEN"));
        assertArrayEquals(new byte[]{1, 0, 0, 2}, keyboard.getVersion());

        // Keys are queued before listening starts. The listener receives 4 and 2 through
        // onSendKey, and E arrives only as onResult(0), never as a key.
        pad.pressKeys("42E");
        final List<String> events = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        // The latch is released in onResult, so the check on events runs only after the last
        // callback.
        assertEquals(0, keyboard.listenKeys(10, new OnNumberKeyListener() {
            @Override
            public void onResult(int code) {
                events.add("result " + code);
                done.countDown();
            }

            @Override
            public void onSendKey(byte key) {
                events.add(String.valueOf((char) key));
            }
        }));
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals("[4, 2, result 0]", events.toString());
        keyboard.close();
    }

    @Test
    public void getInputKeyWaitsTheGivenSeconds() throws Exception {
        NumberKeyboardImpl keyboard = new NumberKeyboardImpl(RuntimeEnvironment.getApplication());
        final VirtualNumberKeyboard pad = new VirtualNumberKeyboard();
        assertEquals(0, keyboard.open(pad));
        // The key arrives about 300 ms later, well inside the 2 seconds that getInputKey is given.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    return;
                }
                pad.pressKeys("7");
            }
        }).start();
        assertEquals('7', keyboard.getInputKey(2));
        keyboard.close();
    }
}
