/*
 * Drives InnerScannerCustomImpl.startScan inside a Robolectric activity, with a FrameLayout to
 * hold the preview. Each listener callback is recorded as a string, so the test can assert exactly
 * which callbacks fired and in what order. Time is advanced by idling the main looper rather than
 * by waiting.
 */
package com.selderix.sdk.scanner;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.widget.FrameLayout;

import com.selderix.sdk.scanner.listener.ScannerListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The i9100's decoder scanner: the decoder's licence stays in force, so with no verifiable licence
 * the scan decodes nothing and ends by its timeout, its preview taken down.
 */
@RunWith(RobolectricTestRunner.class)
public class InnerScannerCustomImplTest {

    @Test
    public void unlicensedDecoderScanEndsByTimeout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout view = new FrameLayout(activity);
        List<String> events = new ArrayList<>();
        Bundle params = new Bundle();
        // A timeOut of 1 keeps the scan short; the two seconds idled below run past it.
        params.putInt("timeOut", 1);
        InnerScannerCustomImpl.getInstance(activity).startScan(activity, view, params, new ScannerListener() {
            @Override
            public void onSuccess(String data) {
                events.add("success " + data);
            }

            @Override
            public void onError(int errorCode, String msg) {
                events.add("error " + errorCode);
            }

            @Override
            public void onTimeout() {
                events.add("timeout");
            }

            @Override
            public void onCancel() {
                events.add("cancel");
            }
        });
        // Running the pending main-looper work lets the scanner attach its preview, which appears
        // as the container's one child.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, view.getChildCount());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Only onTimeout fires, with no success, error or cancel, and the preview is removed from
        // the container afterwards.
        assertEquals(List.of("timeout"), events);
        assertEquals(0, view.getChildCount());
    }
}
