/*
 * Runs the soft-POS onboarding against a local certification-authority server. setUp starts that
 * server on a free port, starts HostActivity with the CA address, waits until its status text ends
 * in "succeeded", then writes the serial. Each test takes the onboarding mediator from the state
 * router and runs it through onboard, which turns the callback into a return value. One test
 * expects a stored chain with every certificate OK; the other stops the server first and expects
 * an error. tearDown destroys the activity, stops the server and clears three singletons.
 */
package com.sdk.common.onboarding.tap2phone;

import android.content.Intent;

import com.sdk.common.entities.CertificateChain;
import com.sdk.common.entities.CertificateInfo;
import com.sdk.common.entities.CertificateStatus;
import com.sdk.common.logics.common.init.BaseInitLogic;
import com.sdk.common.logics.common.onboardingmediator.OnboardingMediator;
import com.sdk.common.logics.common.payment.BasePaymentLogic;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.logics.sdk.SdkOnboardingMediator;
import com.sdk.common.rkl.CertStore;
import com.sdk.example.HostActivity;
import com.torrovik.cardterminal.RunSupport;
import com.torrovik.stub.ca.CaServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class Tap2PhoneOnboardingDownloaderTest {
    private CaServerStub ca;
    private ActivityController<HostActivity> host;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; getPort then reports the bound port, which
        // goes into the CA extra.
        ca = new CaServerStub(new InetSocketAddress("127.0.0.1", 0));
        ca.start();
        // the SDK starts as the soft-POS with the CA address of its config
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HostActivity.class)
                .putExtra(HostActivity.EXTRA_ARIA, "127.0.0.1:1")
                .putExtra(HostActivity.EXTRA_CA, "127.0.0.1:" + ca.getPort());
        // setup takes the activity through create, start and resume. The assertTrue fails setUp if
        // the status text does not end with "succeeded" within 30 seconds.
        host = Robolectric.buildActivity(HostActivity.class, intent).setup();
        assertTrue(RunSupport.idleUntil(() -> host.get().getStatus().getText().toString().endsWith("succeeded"), 30000));
        // the soft-POS keeps its serial number encrypted in conffiles
        RunSupport.softPosSerial("T2P0012345");
    }

    @After
    public void tearDown() {
        host.destroy();
        ca.stop();
        // Clearing the router, init logic and payment logic singletons keeps them from carrying
        // over into the next test.
        StateRouter.clearInstance();
        BaseInitLogic.clearInstance();
        BasePaymentLogic.clearInstance();
    }

    /**
     * Returns "ok" on success, the Throwable on error, or null if neither callback arrives within
     * 10 seconds, since idleUntil's result is ignored here. compareAndSet keeps only the first
     * callback, so a later call cannot overwrite it.
     */
    private Object onboard(OnboardingMediator mediator) {
        AtomicReference<Object> result = new AtomicReference<>();
        mediator.startOnboarding(new SdkOnboardingMediator.OnboardingCallback() {
            @Override
            public void onSuccess() {
                result.compareAndSet(null, "ok");
            }

            @Override
            public void onError(Throwable exception) {
                result.compareAndSet(null, exception);
            }
        });
        RunSupport.idleUntil(() -> result.get() != null, 10000);
        return result.get();
    }

    @Test
    public void onboardingAtTheCertificationAuthorityStoresAValidChain() {
        OnboardingMediator mediator = StateRouter.getInstance().getOnboardingMediator();
        // Onboarding is not yet done here, so the true result after onboard comes from this run.
        assertFalse(mediator.checkOnboarding());

        assertEquals("ok", onboard(mediator));

        assertTrue(mediator.checkOnboarding());
        // The stored certificates must also match the serial written in setUp.
        assertTrue(CertStore.isSerialMatching(RuntimeEnvironment.getApplication()));
        // Every certificate of every chain must have status OK; the certificate type serves as the
        // failure message.
        for (CertificateChain chain : mediator.getCertificateInfo()) {
            for (CertificateInfo info : chain.getChain()) {
                assertEquals(info.getType().toString(), CertificateStatus.OK, info.getStatus());
            }
        }
    }

    @Test
    public void onboardingFailsWhenTheCaIsUnreachable() {
        // With the server stopped, the CA port no longer answers, so onboarding must end in a
        // Throwable and checkOnboarding stays false.
        ca.stop();
        Object result = onboard(StateRouter.getInstance().getOnboardingMediator());

        assertTrue(result instanceof Throwable);
        assertFalse(StateRouter.getInstance().getOnboardingMediator().checkOnboarding());
    }
}
