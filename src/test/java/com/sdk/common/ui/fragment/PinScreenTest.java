package com.sdk.common.ui.fragment;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.torrovik.cardterminal.RunSupport;
import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.cryptodevice.pinentryhandler.AbstractPinEntryHandler;
import com.torrovik.cardterminal.hal.n5.N5Terminal;
import com.xinguodu.ddiinterface.VirtualDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PinScreenTest extends FormsTestBase {

    @Test
    public void pinPadKeysReachTheOnlinePinHandler() throws Exception {
        // a model with a PIN pad, whose handler takes the PIN on the keys of its PIN screen
        N5Terminal.getInstance();
        VirtualDevice.reset();
        start();
        AbstractPinEntryHandler handler = AbstractTerminal.getInstance().getCryptoDevice().getOnlinePinEntryHandler();
        View form = show(handler.getPinScreenId(), option("{CONTROL_ID: 'pin', EDIT_MASK: 'PIN_4_12'}"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        VirtualDevice.pressKeys("1234\n");
        // the entry starts once the form's keys are registered and laid out
        Future<Integer> started = Executors.newSingleThreadExecutor()
                .submit(() -> handler.startOnlinePinEntry("4111111111111111", new byte[]{4, 12}));
        assertEquals(0, (int) started.get(5, TimeUnit.SECONDS));
        RunSupport.idleUntil(() -> handler.onlinePinEntered(new byte[8]) != AbstractPinEntryHandler.PIN_ENTRY_IN_PROGRESS, 5000);
        shadowOf(Looper.getMainLooper()).idle();
        // each digit the handler took is echoed in the form's PIN field
        assertEquals("****", ((TextView) control(form, "pin")).getText().toString());
    }
}
