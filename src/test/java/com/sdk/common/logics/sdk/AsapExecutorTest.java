/*
 * Checks that a sale started from the example host before any onboarding ends with the payment
 * activity showing the certificate error, finishing, and handing the host a null result, even
 * after the screen turns. The test catches the intent the host starts and drives that payment
 * activity itself. It then feeds the activity's result back to the host by hand. tearDown destroys
 * the host and clears the router, init and payment singletons so that no state carries into
 * another test.
 */
package com.sdk.common.logics.sdk;

import android.content.Intent;
import android.content.res.Configuration;

import com.sdk.R;
import com.sdk.common.logics.common.init.BaseInitLogic;
import com.sdk.common.logics.common.payment.BasePaymentLogic;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.example.HostActivity;
import com.torrovik.cardterminal.RunSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AsapExecutorTest {
    /**
     * Assigned inside the test, not at construction, so tearDown depends on the test having built
     * it.
     */
    private ActivityController<HostActivity> host;

    @After
    public void tearDown() {
        host.destroy();
        StateRouter.clearInstance();
        BaseInitLogic.clearInstance();
        BasePaymentLogic.clearInstance();
    }

    @Test
    public void operationBeforeOnboardingEndsWithTheOnboardingError() {
        host = RunSupport.sdkHost("127.0.0.1:1");

        host.get().startOperation("sale 1500");
        Intent started = shadowOf(host.get()).getNextStartedActivity();
        // setup() takes the activity through create, start and resume with the intent the host
        // tried to launch.
        ActivityController<AriaPaymentActivity> controller = Robolectric.buildActivity(AriaPaymentActivity.class, started).setup();
        // turning the screen keeps the activity that runs the operation
        Configuration turned = new Configuration(controller.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The activity is read back from the controller after the change, so the checks below look
        // at whichever instance the rotation leaves.
        AriaPaymentActivity payment = controller.configurationChange(turned).get();
        // Fails unless the activity starts finishing within the 20000 ms given to idleUntil.
        assertTrue(RunSupport.idleUntil(payment::isFinishing, 20000));

        assertTrue(RunSupport.texts(payment.findViewById(R.id.container_layout)).contains("Invalid certificates. Do onboarding at first"));
        // The payment activity was built on its own, so its result code and intent are passed to
        // the host explicitly.
        shadowOf(host.get()).receiveResult(started, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
        assertEquals("Result: null", host.get().getStatus().getText().toString());
    }
}
