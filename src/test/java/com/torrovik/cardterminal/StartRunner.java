package com.torrovik.cardterminal;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.dorvafen.message.MessageComm;
import com.mf.mpos.sim.SimulatedMfReader;
import com.mf.mpos.sim.VirtualCard;
import com.sdk.R;
import com.sdk.common.logics.common.init.BaseInitLogic;
import com.sdk.common.logics.common.payment.BasePaymentLogic;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.logics.sdk.SDKException;
import com.sdk.common.logics.sdk.SdkOnboardingMediator;
import com.sdk.common.utils.database.preferences.PreferenceReader;
import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.pinpad.hal.DorvaFenPinPad;
import com.sdk.common.ui.fragment.LayoutFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;


/**
 * Starts the launcher as Android would and prints each screen it shows. Input (system property
 * start.input, ';'-separated or "@file"): "extra NAME=VALUE" puts an extra into the launch intent
 * (true/false as booleans), "model NAME" runs on that device model (Build.MODEL, e.g. N5) instead
 * of the soft-POS, "pref NAME=VALUE" sets a setting (e.g. ARIA_IP, ARIA_PORT, CA_IP,
 * CA_PORT: where the Aria host and the CA are), "serial SN" provisions the soft-POS's serial
 * number, "cashbox PROTOCOL CONNECTION PORT" sets the cash-register link (e.g. PRIVAT ETHERNET
 * 1F90: port 8080), "mp70 SN" plugs the simulated MP70 pinpad into the USB, "onboard" onboards
 * the terminal at the CA and restarts the app, "tap NAME" clicks control NAME of the screen on
 * show, "card" holds a contactless test card to the phone, "swipe TRACK2" swipes a card on the
 * MP70, "wait MS" prints the next screen shown within MS ms.
 * Run: mvn -B -o -ntp -q test -Dtest=StartRunner -Dstart.input="extra SETTINGS=true"
 */
@RunWith(RobolectricTestRunner.class)
public class StartRunner {
    private static final long TIMEOUT_MS = Long.getLong("start.timeout", 30000L);
    private static final long TAP_TIMEOUT_MS = 5000L;

    private ActivityController<MainActivity> controller;
    private String shown;
    private SimulatedMfReader mp70;

    @Test
    public void start() throws Exception {
        List<String> commands = RunSupport.input("start.input");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        for (String command : commands) {
            if (command.startsWith("extra ")) {
                String[] kv = command.substring(6).split("=", 2);
                String value = kv.length > 1 ? kv[1].trim() : "";
                if (value.equals("true") || value.equals("false")) {
                    intent.putExtra(kv[0].trim(), Boolean.parseBoolean(value));
                } else {
                    intent.putExtra(kv[0].trim(), value);
                }
            } else if (command.startsWith("model ")) {
                ShadowBuild.setModel(command.substring(6).trim());
                // the Dorvafen, DX8000 and T1 terminals bind their vendors' device services
                RunSupport.vendorServices();
            } else if (command.startsWith("pref ")) {
                String[] kv = command.substring(5).split("=", 2);
                PreferenceReader.write(RuntimeEnvironment.getApplication(), kv[0].trim(), kv[1].trim());
            } else if (command.startsWith("mp70 ")) {
                mp70 = RunSupport.mp70(command.substring(5).trim());
            } else if (command.startsWith("cashbox ")) {
                String[] link = command.substring(8).trim().split("\\s+");
                RunSupport.cashboxLink(link[0], link[1], link[2]);
            }
        }
        RunSupport.battery();
        RunSupport.nfc();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        printNextScreen(TIMEOUT_MS);
        for (String command : commands) {
            if (command.startsWith("serial ")) {
                RunSupport.softPosSerial(command.substring(7).trim());
            } else if (command.equals("onboard")) {
                onboardAndRestart(intent);
            } else if (command.equals("card")) {
                RunSupport.presentCard(controller.get(), TIMEOUT_MS);
                System.out.println("> card presented");
                printNextScreen(TIMEOUT_MS);
            } else if (command.startsWith("swipe ")) {
                mp70.swipe(new VirtualCard().track2(command.substring(6).trim()));
                System.out.println("> card swiped on the MP70");
                printNextScreen(TIMEOUT_MS);
            } else if (command.startsWith("wait ")) {
                printNextScreen(Long.parseLong(command.substring(5).trim()));
            } else if (command.startsWith("tap ")) {
                String name = command.substring(4).trim();
                View control = controlOnScreen(name);
                System.out.println("> tap " + name + (control == null ? " (no such control)" : ""));
                if (control != null) {
                    control.performClick();
                    printNextScreen(TAP_TIMEOUT_MS);
                }
            }
        }
        controller.pause().stop().destroy();
    }

    /**
     * The technician's onboarding at the CA the CA_* preferences name, then a restart of the app
     * (a new process: no singleton is kept), whose init checks the certificates again.
     */
    private void onboardAndRestart(Intent intent) {
        AtomicReference<Object> result = new AtomicReference<>();
        new Thread(() -> new SdkOnboardingMediator().startOnboarding(new SdkOnboardingMediator.OnboardingCallback() {
            @Override
            public void onSuccess() {
                result.set("succeeded");
            }

            @Override
            public void onError(Throwable error) {
                result.set("failed: " + (error instanceof SDKException ? ((SDKException) error).getErrorCode() : error));
            }
        })).start();
        RunSupport.idleUntil(() -> result.get() != null, TIMEOUT_MS);
        System.out.println("> onboard: " + result.get());
        controller.pause().stop().destroy();
        StateRouter.clearInstance();
        BaseInitLogic.clearInstance();
        BasePaymentLogic.clearInstance();
        ReflectionHelpers.setStaticField(AbstractTerminal.class, "ourInstance", null);
        ReflectionHelpers.setStaticField(DorvaFenPinPad.class, "instance", null);
        MessageComm.destroy();
        shown = null;
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        printNextScreen(TIMEOUT_MS);
    }

    private LayoutFragment form() {
        Fragment f = controller.get().getSupportFragmentManager().findFragmentById(R.id.container_layout);
        return f instanceof LayoutFragment && f.getView() != null ? (LayoutFragment) f : null;
    }

    private String formName(LayoutFragment form) {
        return "layout_" + form.requireArguments().getString(LayoutFragment.LAYOUT_ID_KEY);
    }

    private void printNextScreen(long timeoutMs) {
        boolean changed = RunSupport.idleUntil(() -> form() != null && !formName(form()).equals(shown), timeoutMs);
        if (!changed) {
            System.out.println("(no new screen within " + timeoutMs + " ms)");
            return;
        }
        LayoutFragment form = form();
        shown = formName(form);
        System.out.println("screen " + shown);
        for (String text : RunSupport.texts(form.getView())) {
            System.out.println("  " + text);
        }
    }

    private View controlOnScreen(String name) {
        LayoutFragment form = form();
        return form == null ? null : form.getControlById(name);
    }
}
