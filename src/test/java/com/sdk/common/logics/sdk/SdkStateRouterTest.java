/*
 * Runs the SDK router's onResume with a built SDKConfig and checks which InitCallback branch
 * fires: an SDKException with NOT_CONFIGURABLE_ARIA_ADDRESS when the address is null, and success
 * when one is given. The helper init builds the same config each time and varies only that
 * address. It waits for the callback and returns what arrived. tearDown destroys the host activity
 * and clears the three singletons the router fills.
 */
package com.sdk.common.logics.sdk;

import com.sdk.common.logics.common.globalmanager.GlobalManager;
import com.sdk.common.logics.common.init.BaseInitLogic;
import com.sdk.common.logics.common.payment.BasePaymentLogic;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.example.HostActivity;
import com.torrovik.cardterminal.RunSupport;
import com.torrovik.cardterminal.hal.InitCallback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SdkStateRouterTest {
    /**
     * JUnit builds a new test instance per test, so each test gets its own created, not resumed,
     * host activity.
     */
    private final ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).create();

    @After
    public void tearDown() {
        controller.destroy();
        StateRouter.clearInstance();
        BaseInitLogic.clearInstance();
        BasePaymentLogic.clearInstance();
    }

    /** Runs the SDK init with the config and returns what the callback got: "ok" or the error. */
    private Object init(SDKConfig.Address aria) {
        // The host activity serves as the config's Context; every other field is fixed so that
        // only the address decides the outcome.
        SDKConfig config = new SDKConfig(controller.get());
        config.setPackageName("com.sdk.example");
        config.setTap2Phone(true);
        config.setApplication(new SDKConfig.Application().setId("com.sdk.example").setVersion("1.0").setBuildType("debug"));
        config.setAriaAddress(aria);
        config.setCaAddress(new SDKConfig.Address("127.0.0.1", "8443"));
        // Stays null until one of the callbacks writes to it, which is the condition the wait
        // below polls.
        AtomicReference<Object> result = new AtomicReference<>();
        SdkStateRouter.getInstance(GlobalManager.getInstance()).onResume(config, new InitCallback() {
            @Override
            public void onSuccess() {
                result.set("ok");
            }

            @Override
            public void onError(Throwable error) {
                result.set(error);
            }
        });
        // The wait's own result is ignored, so if neither callback fires within 10000 ms this
        // returns null and the caller's assertion fails.
        RunSupport.idleUntil(() -> result.get() != null, 10000);
        return result.get();
    }

    @Test
    public void initRejectsAConfigWithoutAriaAddress() {
        // A null address is the case the router must refuse.
        Object result = init(null);
        assertTrue(result instanceof SDKException);
        assertEquals(SdkErrorCode.NOT_CONFIGURABLE_ARIA_ADDRESS, ((SDKException) result).getErrorCode());
    }

    @Test
    public void initSucceedsWithAnAriaAddress() {
        assertEquals("ok", init(new SDKConfig.Address("127.0.0.1", "8080")));
    }
}
