package com.sdk.example;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.sdk.R;
import com.sdk.common.logics.sdk.AriaPaymentActivity;
import com.sdk.common.ui.fragment.LayoutFragment;
import com.torrovik.cardterminal.RunSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the example host app and prints what its screen shows once the SDK init has answered.
 * Input (system property start.input, ';'-separated or "@file"): "aria HOST:PORT" and
 * "ca HOST:PORT", the addresses the host configures (default: this machine, 127.0.0.1:8080 and
 * 127.0.0.1:8443; "aria none" leaves the Aria address out); "model NAME" runs on that device
 * model (Build.MODEL) instead of the soft-POS; "serial SN" provisions the soft-POS's
 * serial number once the SDK runs; "onboard" onboards the terminal at the CA; then each operation
 * ("sale AMOUNT", "payment AMOUNT", "void AMOUNT RRN", "refund AMOUNT INVOICE", "balance",
 * "reconciliation", "log", "report MODE") runs through the SDK: the payment activity it opens is
 * started as Android would, its screens are printed and its result goes back to the host.
 * Run: mvn -B -o -ntp -q test -Dtest=SdkStartRunner -Dstart.input="aria 127.0.0.1:8080"
 */
@RunWith(RobolectricTestRunner.class)
public class SdkStartRunner {
    private static final long TIMEOUT_MS = Long.getLong("start.timeout", 30000L);

    @Test
    public void start() throws Exception {
        String aria = "127.0.0.1:8080";
        String ca = "127.0.0.1:8443";
        List<String> operations = new ArrayList<>();
        boolean onboard = false;
        String serial = null;
        boolean intentExtraTap2Phone = true;
        for (String command : RunSupport.input("start.input")) {
            if (command.startsWith("aria ")) {
                aria = command.substring(5).trim();
            } else if (command.startsWith("ca ")) {
                ca = command.substring(3).trim();
            } else if (command.startsWith("model ")) {
                ShadowBuild.setModel(command.substring(6).trim());
                intentExtraTap2Phone = false;
            } else if (command.startsWith("serial ")) {
                serial = command.substring(7).trim();
            } else if (command.equals("onboard")) {
                onboard = true;
            } else if (command.matches("(sale|payment|void|refund|balance|reconciliation|log|report)\\b.*")) {
                operations.add(command);
            }
        }
        RunSupport.battery();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HostActivity.class)
                .putExtra(HostActivity.EXTRA_ARIA, "none".equals(aria) ? "" : aria)
                .putExtra(HostActivity.EXTRA_CA, "none".equals(ca) ? "" : ca)
                .putExtra(HostActivity.EXTRA_TAP2PHONE, intentExtraTap2Phone);
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class, intent).setup();
        HostActivity host = controller.get();
        if (!RunSupport.idleUntil(() -> !host.getStatus().getText().toString().equals("SDK init running"), TIMEOUT_MS)) {
            System.out.println("(no answer within " + TIMEOUT_MS + " ms)");
        }
        print(host);
        if (serial != null) {
            RunSupport.softPosSerial(serial);
        }
        if (onboard) {
            host.onboard();
            RunSupport.idleUntil(() -> host.getStatus().getText().toString().startsWith("Onboarding"), TIMEOUT_MS);
            print(host);
        }
        for (String operation : operations) {
            System.out.println("> " + operation);
            host.startOperation(operation);
            runPayment(host, shadowOf(host).getNextStartedActivity());
            print(host);
        }
        controller.pause().stop().destroy();
    }

    private void runPayment(HostActivity host, Intent started) {
        ActivityController<AriaPaymentActivity> payment = Robolectric.buildActivity(AriaPaymentActivity.class, started).setup();
        AriaPaymentActivity activity = payment.get();
        String[] shown = {null};
        RunSupport.idleUntil(() -> {
            Fragment form = activity.getSupportFragmentManager().findFragmentById(R.id.container_layout);
            if (form instanceof LayoutFragment && form.getView() != null) {
                String name = "layout_" + form.requireArguments().getString(LayoutFragment.LAYOUT_ID_KEY);
                if (!name.equals(shown[0])) {
                    shown[0] = name;
                    System.out.println("screen " + name);
                    for (String text : RunSupport.texts(form.getView())) {
                        System.out.println("  " + text);
                    }
                }
            }
            return activity.isFinishing();
        }, TIMEOUT_MS);
        shadowOf(host).receiveResult(started, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        payment.pause().stop().destroy();
    }

    private static void print(HostActivity host) {
        System.out.println("screen " + HostActivity.class.getSimpleName());
        for (String text : RunSupport.texts(host.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
    }
}
