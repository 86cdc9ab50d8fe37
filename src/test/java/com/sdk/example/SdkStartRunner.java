package com.sdk.example;

import android.content.Intent;

import com.torrovik.cardterminal.RunSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the example host app and prints what its screen shows once the SDK init has answered.
 * Input (system property start.input, ';'-separated or "@file"): "aria HOST:PORT" and
 * "ca HOST:PORT", the addresses the host configures (default: this machine, 127.0.0.1:8080 and
 * 127.0.0.1:8443; "aria none" leaves the Aria address out).
 * Run: mvn -B -o -ntp -q test -Dtest=SdkStartRunner -Dstart.input="aria 127.0.0.1:8080"
 */
@RunWith(RobolectricTestRunner.class)
public class SdkStartRunner {
    private static final long TIMEOUT_MS = Long.getLong("start.timeout", 30000L);

    @Test
    public void start() throws Exception {
        String aria = "127.0.0.1:8080";
        String ca = "127.0.0.1:8443";
        for (String command : RunSupport.input("start.input")) {
            if (command.startsWith("aria ")) {
                aria = command.substring(5).trim();
            } else if (command.startsWith("ca ")) {
                ca = command.substring(3).trim();
            }
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HostActivity.class)
                .putExtra(HostActivity.EXTRA_ARIA, "none".equals(aria) ? "" : aria)
                .putExtra(HostActivity.EXTRA_CA, "none".equals(ca) ? "" : ca);
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class, intent).setup();
        HostActivity host = controller.get();
        if (!RunSupport.idleUntil(() -> !host.getStatus().getText().toString().equals("SDK init running"), TIMEOUT_MS)) {
            System.out.println("(no answer within " + TIMEOUT_MS + " ms)");
        }
        System.out.println("screen " + HostActivity.class.getSimpleName());
        for (String text : RunSupport.texts(host.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        controller.pause().stop().destroy();
    }
}
