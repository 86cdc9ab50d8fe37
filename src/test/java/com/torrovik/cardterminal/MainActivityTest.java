/*
 * Launches MainActivity under Robolectric with different intents and checks which layout form it
 * ends up showing. Each test calls formShown, which runs the main looper until the expected form
 * appears or 10 s pass. It then reads the form again, so a timeout fails the assertion with the
 * form actually shown.
 */
package com.torrovik.cardterminal;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.sdk.R;
import com.sdk.common.logics.common.init.BaseInitLogic;
import com.sdk.common.logics.common.payment.BasePaymentLogic;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.ui.fragment.LayoutFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        // The router, init and payment singletons outlive the destroyed activity, so they are
        // cleared for the next test.
        StateRouter.clearInstance();
        BaseInitLogic.clearInstance();
        BasePaymentLogic.clearInstance();
    }

    private String formShown(Intent intent, String expected) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        RunSupport.idleUntil(() -> expected.equals(form()), 10000);
        return form();
    }

    private String form() {
        Fragment f = controller.get().getSupportFragmentManager().findFragmentById(R.id.container_layout);
        // Null until a LayoutFragment with a created view sits in the container, so polling never
        // reads a form still being added.
        return f instanceof LayoutFragment && f.getView() != null
                ? f.requireArguments().getString(LayoutFragment.LAYOUT_ID_KEY) : null;
    }

    @Test
    public void launcherInitSucceedsAndShowsTheCertificateScreen() {
        // A fresh device has no certificates: init succeeds and leads to the no-certificates form.
        assertEquals("no_certs", formShown(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class), "no_certs"));
        assertTrue(StateRouter.getInstance().isSuccessTerminalInit());
    }

    @Test
    public void settingsExtraOpensTheMenu() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("SETTINGS", true);
        assertEquals("menu", formShown(intent, "menu"));
    }
}
