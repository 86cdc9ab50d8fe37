package com.torrovik.cardterminal;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.sdk.R;
import com.sdk.common.ui.fragment.LayoutFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * Starts the launcher as Android would and prints each screen it shows. Input (system property
 * start.input, ';'-separated or "@file"): "extra NAME=VALUE" puts an extra into the launch intent
 * (true/false as booleans), "tap NAME" clicks control NAME of the screen on show.
 * Run: mvn -B -o -ntp -q test -Dtest=StartRunner -Dstart.input="extra SETTINGS=true"
 */
@RunWith(RobolectricTestRunner.class)
public class StartRunner {
    private static final long TIMEOUT_MS = Long.getLong("start.timeout", 30000L);
    private static final long TAP_TIMEOUT_MS = 5000L;

    private ActivityController<MainActivity> controller;
    private String shown;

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
            }
        }
        RunSupport.battery();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        printNextScreen(TIMEOUT_MS);
        for (String command : commands) {
            if (command.startsWith("tap ")) {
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
