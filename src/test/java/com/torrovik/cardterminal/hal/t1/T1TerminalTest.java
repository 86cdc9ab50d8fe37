package com.torrovik.cardterminal.hal.t1;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.sdk.common.logics.common.globalmanager.GlobalManager;
import com.sdk.common.logics.common.init.PreferencesStore;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.logics.standard.StandardStateRouter;
import com.torrovik.cardterminal.RunSupport;
import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.BaseCardReader;
import com.torrovik.cardterminal.hal.InitCallback;
import com.torrovik.common.APDUCommand;
import com.torrovik.common.EncryptPreferences2;
import com.topwise.cloudpos.aidl.printer.PrintTemplate;
import com.topwise.cloudpos.aidl.VirtualTopwiseService;
import com.xinguodu.ddiinterface.EmvTestCard;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The T1 model from its init, which binds the vendor's device service (its stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class T1TerminalTest {
    private Activity activity;

    @After
    public void tearDown() {
        GlobalManager.getInstance().getContextHolder().removeActivity(activity);
        StateRouter.clearInstance();
        ReflectionHelpers.setStaticField(AbstractTerminal.class, "ourInstance", null);
    }

    @Test
    public void initBindsTheServiceThenReadsACardAndPrintsAReceipt() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        GlobalManager.getInstance().getContextHolder().setCurrentActivity(activity);
        StandardStateRouter.getInstance(GlobalManager.getInstance());
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("topwise_cloudpos_device_service").setClassName("com.android.topwise.topusdkservice",
                        "com.android.topwise.topusdkservice.service.DeviceService"),
                new ComponentName("com.android.topwise.topusdkservice", "DeviceService"), new VirtualTopwiseService());
        ShadowBuild.setModel("T1");
        AbstractTerminal terminal = AbstractTerminal.getInstance();
        assertTrue(terminal instanceof T1Terminal);
        AtomicInteger successes = new AtomicInteger();
        terminal.init(activity, new PreferencesStore(), new EncryptPreferences2(), new InitCallback() {
            @Override
            public void onSuccess() {
                successes.incrementAndGet();
            }

            @Override
            public void onError(Throwable error) {
                throw new AssertionError(error);
            }
        });
        assertTrue(RunSupport.idleUntil(() -> successes.get() > 0, 10000));
        assertEquals("T1SIM0000001", terminal.getSN());

        VirtualTopwiseService.input.iccCard = new EmvTestCard("4111111111111111", "3012");
        BaseCardReader reader = terminal.getCardReader();
        reader.enable(false, true, false);
        assertTrue(reader.cardInserted());
        APDUCommand select = new APDUCommand();
        select.setCla((byte) 0x00);
        select.setIns((byte) 0xA4);
        select.setP1((byte) 0x04);
        byte[] pse = "1PAY.SYS.DDF01".getBytes();
        select.setLc(pse.length);
        select.setDataIn(pse);
        reader.exchangeAPDU(select);
        assertEquals((byte) 0x90, select.getSwa());

        terminal.getPrinter().print(activity, "SALE 15.00 UAH\r\nAPPROVED\r\n");
        assertTrue(String.join("\n", PrintTemplate.getRendered()).contains("SALE 15.00 UAH"));
        assertEquals(1, successes.get());
    }
}
