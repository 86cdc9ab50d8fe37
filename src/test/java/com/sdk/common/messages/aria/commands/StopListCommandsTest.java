/*
 * Checks how the launcher's start on the soft-POS answers the host's stop-list commands, using a
 * script of stub responses and the ERR_CODE of each message the stub receives. startOnboarded
 * places BANK's CARDS list on the stub and writes the host address settings. It then starts
 * MainActivity once, adds a row for another supplier, saves the serial and certificates, and
 * starts it again. The tests wait for result form 189, press its ok control, and read error codes
 * by their index in the received messages. tearDownActivity runs at the end and in the middle of
 * startOnboarded.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonParser;
import com.sdk.R;
import com.sdk.common.logics.common.init.BaseInitLogic;
import com.sdk.common.logics.common.payment.BasePaymentLogic;
import com.sdk.common.logics.standard.InitLogicTest;
import com.sdk.common.rkl.CertStore;
import com.sdk.common.services.aria.AriaDatabaseService;
import com.sdk.common.ui.fragment.LayoutFragment;
import com.sdk.common.utils.database.preferences.PreferenceReader;
import com.sdk.common.utils.database.room.stoplist.StopListEntity;
import com.torrovik.cardterminal.MainActivity;
import com.torrovik.cardterminal.RunSupport;
import com.torrovik.stub.ariahost.AriaHostStub;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.FutureTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The host's stop-list commands as the launcher's start (the soft-POS) answers them. */
@RunWith(RobolectricTestRunner.class)
public class StopListCommandsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each test sets this itself, so tearDown relies on the test having assigned it.
     */
    private AriaHostStub host;
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        // The activity is taken down before the stub stops.
        tearDownActivity();
        host.stop();
    }

    private void tearDownActivity() {
        controller.pause().stop().destroy();
        // Releases the terminal tied to the activity and clears the init and payment singletons so
        // that a later start builds them again.
        RunSupport.releaseTerminal(controller.get());
        BaseInitLogic.clearInstance();
        BasePaymentLogic.clearInstance();
    }

    @Test
    public void launcherUpdatesTheStopListChecksNumbersAndResetsTheLogShowingTheirResults() throws Exception {
        // the MAC key first, so that the answers carry their own codes
        host = RunSupport.host(folder, "[{\"success\":true,\"body\":[{\"CMD\":\"LOAD_KEYS\",\"DETAILS\":{\"CMD_ID\":\"1\",\"SMAC\":\"89ABCDEF0123456776543210FEDCBA98\"}}]},"
                + "{\"success\":true,\"body\":[{\"CMD\":\"UPDATE_STOPLISTS\",\"DETAILS\":{\"CMD_ID\":\"1\",\"SUPPLIER\":\"BANK\",\"LISTS\":[{\"TYPE\":\"CARDS\",\"LAST_UPDATE\":\"1000\"}]}}]},"
                + "{\"success\":true,\"body\":[{\"CMD\":\"CHECK_STOPLIST\",\"DETAILS\":{\"CMD_ID\":\"2\",\"LIST\":\"CARDS\",\"DATA\":\"4761731000000119\",\"METHOD\":\"STR_PREFIX\"}}]},"
                + "{\"success\":true,\"body\":[{\"CMD\":\"CHECK_STOPLIST\",\"DETAILS\":{\"CMD_ID\":\"3\",\"LIST\":\"CARDS\",\"DATA\":\"5168755500000000\",\"METHOD\":\"STR_PREFIX\"}}]},"
                + "{\"success\":true,\"body\":[{\"CMD\":\"RESET_OFFLINE_LOG\",\"DETAILS\":{\"CMD_ID\":\"4\"}}]}]");
        startOnboarded();
        // the soft-POS has no printer: the update's receipt is shown on the result form
        assertTrue(RunSupport.idleUntil(() -> form() != null && "189".equals(form().requireArguments().getString(LayoutFragment.LAYOUT_ID_KEY)), 20000));
        assertTrue(String.join("\n", RunSupport.texts(form().getView())).contains("UPDATE STOP LISTS"));
        // the first update of BANK keeps the other supplier's list
        FutureTask<Integer> others = new FutureTask<>(() ->
                AriaDatabaseService.getInstance().getService().getStopListDao().findBySupplier("OTHER").size());
        new Thread(others).start();
        // The one row is the OTHER entry added in startOnboarded, still there after BANK's update.
        assertEquals(1, (int) others.get());
        // Pressing ok leaves the result form, which lets the host's next commands run.
        form().getControlById("ok").performClick();
        // More than five messages means indexes 2 to 5, the answers read below, have all arrived.
        assertTrue(RunSupport.idleUntil(() -> host.received().size() > 5, 20000));
        assertEquals("0", errorCode(2));
        // the number on the list, then one not on it
        assertEquals(StopListCheckCommand.StopListErrorCode.FOUND_STOP_LIST.code(), errorCode(3));
        // 5168755500000000 does not start with 476173, so the check answers "0".
        assertEquals("0", errorCode(4));
        // the offline log's reset shows its report there too
        assertEquals("0", errorCode(5));
        // Waits up to 5000 ms for the reset's report text on the form.
        assertTrue(RunSupport.idleUntil(() -> String.join("\n", RunSupport.texts(form().getView())).contains("RESET OFFLINE LOG"), 5000));
    }

    @Test
    public void aListTheHostDropsIsRemoved() throws Exception {
        // The second UPDATE_STOPLISTS for BANK has an empty LISTS, which drops the CARDS list
        // loaded by the first.
        host = RunSupport.host(folder, "[{\"success\":true,\"body\":[{\"CMD\":\"LOAD_KEYS\",\"DETAILS\":{\"CMD_ID\":\"1\",\"SMAC\":\"89ABCDEF0123456776543210FEDCBA98\"}}]},"
                + "{\"success\":true,\"body\":[{\"CMD\":\"UPDATE_STOPLISTS\",\"DETAILS\":{\"CMD_ID\":\"1\",\"SUPPLIER\":\"BANK\",\"LISTS\":[{\"TYPE\":\"CARDS\",\"LAST_UPDATE\":\"1000\"}]}}]},"
                + "{\"success\":true,\"body\":[{\"CMD\":\"UPDATE_STOPLISTS\",\"DETAILS\":{\"CMD_ID\":\"2\",\"SUPPLIER\":\"BANK\",\"LISTS\":[]}}]},"
                + "{\"success\":true,\"body\":[{\"CMD\":\"CHECK_STOPLIST\",\"DETAILS\":{\"CMD_ID\":\"3\",\"LIST\":\"CARDS\",\"DATA\":\"4761731000000119\",\"METHOD\":\"STR_PREFIX\"}}]}]");
        startOnboarded();
        assertTrue(RunSupport.idleUntil(() -> form() != null && "189".equals(form().requireArguments().getString(LayoutFragment.LAYOUT_ID_KEY)), 20000));
        // Both updates show form 189, so the first instance is kept to tell the second one apart.
        LayoutFragment first = form();
        first.getControlById("ok").performClick();
        // Waits for a form 189 that is a different fragment from the first, which means the second
        // update has finished.
        assertTrue(RunSupport.idleUntil(() -> form() != null && form() != first && "189".equals(form().requireArguments().getString(LayoutFragment.LAYOUT_ID_KEY)), 20000));
        form().getControlById("ok").performClick();
        // More than four messages means the answer to the check, at index 4, has arrived.
        assertTrue(RunSupport.idleUntil(() -> host.received().size() > 4, 20000));

        // With CARDS removed, the same number that matched in the other test is no longer found.
        assertEquals("0", errorCode(4));
    }

    /** The host's list file, the settings, and the onboarded soft-POS's start. */
    private void startOnboarded() throws Exception {
        // The stub serves the list as files/BANK/CARDS.zip, holding cards.json with one added
        // prefix.
        File lists = new File(folder.getRoot(), "files/BANK");
        lists.mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(lists, "CARDS.zip")))) {
            zip.putNextEntry(new ZipEntry("cards.json"));
            zip.write("{\"ADDED\":[\"476173\"]}".getBytes(StandardCharsets.UTF_8));
        }
        Context context = RuntimeEnvironment.getApplication();
        for (String[] pref : new String[][]{{"ARIA_ADDRESS_TYPE", "IP"}, {"ARIA_IP", "127.0.0.1"},
                {"ARIA_PORT", String.valueOf(host.getPort())}, {"ARIA_PROTOCOL", "http"}}) {
            PreferenceReader.write(context, pref[0], pref[1]);
        }
        RunSupport.battery();
        RunSupport.nfc();
        Intent start = new Intent(context, MainActivity.class);
        // The first start takes place before any serial or certificates exist.
        controller = Robolectric.buildActivity(MainActivity.class, start).setup();
        Thread insert = new Thread(() -> AriaDatabaseService.getInstance().getService().getStopListDao().insertAll(
                Collections.singletonList(new StopListEntity("OTHER", 500, 500, "BLOCKED", "5168"))));
        insert.start();
        // The insert runs on its own thread and join waits for it, so the row exists before the
        // second start.
        insert.join();
        // the soft-POS's serial and certificates, then the app's start again, as after onboarding
        RunSupport.softPosSerial("T2P0001");
        String pem = InitLogicTest.certificate("CN=T2P0001");
        CertStore.saveCertificates(context, pem, pem, pem);
        // The first activity is taken down and the singletons cleared, so the second start runs
        // the whole init again with certificates present.
        tearDownActivity();
        controller = Robolectric.buildActivity(MainActivity.class, start).setup();
    }

    private String errorCode(int message) {
        // Reads ERR_CODE from the message at that index in the order the stub received them.
        return JsonParser.parseString(host.received().get(message)).getAsJsonObject().get("ERR_CODE").getAsString();
    }

    private LayoutFragment form() {
        Fragment f = controller.get().getSupportFragmentManager().findFragmentById(R.id.container_layout);
        // Returns null until a LayoutFragment with a view is in the container, so callers can poll
        // it.
        return f instanceof LayoutFragment && f.getView() != null ? (LayoutFragment) f : null;
    }
}
