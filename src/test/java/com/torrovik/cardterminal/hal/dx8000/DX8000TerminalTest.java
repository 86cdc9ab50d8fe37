package com.torrovik.cardterminal.hal.dx8000;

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
import com.torrovik.common.utils.FilesUtils;
import com.usdk.apiservice.VirtualUsdkService;
import com.xinguodu.ddiinterface.EmvTestCard;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The DX8000 model from its init, which binds the vendor's device service (its stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class DX8000TerminalTest {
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
                new Intent("com.usdk.apiservice").setPackage("com.usdk.apiservice"),
                new ComponentName("com.usdk.apiservice", "DeviceService"), new VirtualUsdkService());
        ShadowBuild.setModel("DX8000");
        AbstractTerminal terminal = AbstractTerminal.getInstance();
        assertTrue(terminal instanceof DX8000Terminal);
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
        assertEquals("DXSIM0000001", terminal.getSN());

        VirtualUsdkService.input.iccCard = new EmvTestCard("4111111111111111", "3012");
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

        // the receipt font the host's file check leaves
        File font = FilesUtils.getFile(activity, "conffiles", "cour.ttf");
        font.getParentFile().mkdirs();
        Files.write(font.toPath(), new byte[]{0});
        terminal.getPrinter().print(activity, "SALE 15.00 UAH\r\nAPPROVED\r\n");
        assertTrue(String.join("\n", VirtualUsdkService.getPrinted()).contains("SALE 15.00 UAH"));
        assertEquals(1, successes.get());
    }
}
