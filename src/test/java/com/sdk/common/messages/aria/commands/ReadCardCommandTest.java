/*
 * Checks a contactless read on the soft-POS: a tapped ISO-DEP tag, five queued card answers, and
 * then a BeginTransaction that carries the card's cryptogram. The test enables NFC in the
 * Robolectric shadows, registers the activity, creates the standard router, turns tap-to-phone on
 * and initializes the terminal. It taps the tag before the read starts, then fills the reader's
 * private IsoDep with answers that each transceive takes in order. ReadCard's message is checked
 * field by field. The private BeginTransaction is then called through reflection and must report
 * the first cryptogram.
 */
package com.sdk.common.messages.aria.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.sdk.common.AppConfig;
import com.sdk.common.logics.common.globalmanager.GlobalManager;
import com.sdk.common.logics.common.init.PreferencesStore;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.logics.standard.StandardStateRouter;
import com.sdk.common.messages.terminal.BeginEmvTransactionMessage;
import com.sdk.common.messages.terminal.ReadCardMessage;
import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.BaseCardReader;
import com.torrovik.cardterminal.hal.InitCallback;
import com.torrovik.common.EncryptPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Queue;

import codec.HexConverter;

/**
 * The native read (stand-in native4) drives a tapped contactless card through the soft-POS card
 * reader: PPSE, application, processing options, records and the first cryptogram.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadCardCommandTest {

    /**
     * Kept in a field so that tearDown can remove it from the context holder.
     */
    private Activity activity;

    @After
    public void tearDown() {
        GlobalManager.getInstance().getContextHolder().removeActivity(activity);
        AppConfig.setTap2Phone(false);
        // Resets the terminal singleton through reflection so the next test builds a new one.
        ReflectionHelpers.setStaticField(AbstractTerminal.class, "ourInstance", null);
        StateRouter.clearInstance();
    }

    @Test
    public void tappedCardIsReadAndItsCryptogramCarriedIntoTheTransaction() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // NFC hardware and the NFC system feature are both switched on so that an adapter exists
        // for the reader and for the tag dispatch.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        GlobalManager globalManager = GlobalManager.getInstance();
        globalManager.getContextHolder().setCurrentActivity(activity);
        StandardStateRouter.getInstance(globalManager);
        AppConfig.setTap2Phone(true);
        // An error during init fails the test through the AssertionError; success needs no action.
        AbstractTerminal.getInstance().init(context, new PreferencesStore(), new EncryptPreferences(), new InitCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(Throwable throwable) {
                throw new AssertionError(throwable);
            }
        });

        // the card is tapped first; the read then finds it in the reader
        BaseCardReader reader = AbstractTerminal.getInstance().getCardReader();
        reader.enable(false, false, true);
        // A mock tag that offers only ISO-DEP, with one empty extras bundle for that technology.
        Tag tag = Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{TagTechnology.ISO_DEP}, new Bundle[]{new Bundle()}, 0L);
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(tag);
        // The queue is handed to the shadow IsoDep, so each exchange the read makes takes the next
        // answer; an extra exchange would find the queue empty.
        Queue<byte[]> answers = new ArrayDeque<>();
        // PPSE with one application
        answers.add(HexConverter.hexToBytes("6F23840E325041592E5359532E4444463031A511BF0C0E610C4F07A00000000310108701019000"));
        // the application, labelled VISA, without PDOL
        answers.add(HexConverter.hexToBytes("6F118407A0000000031010A5065004564953419000"));
        // processing options: AIP 2000, one record in SFI 1
        answers.add(HexConverter.hexToBytes("80062000080101009000"));
        // the record: PAN, expiry, holder, CDOL1
        answers.add(HexConverter.hexToBytes("70295A0847617310000001195F24032712315F2009544553542F434152448C0B9F02065F2A029F37049C019000"));
        // first cryptogram: ARQC, ATC 0001
        answers.add(HexConverter.hexToBytes("8012800001112233445566778806010A03A000009000"));
        // The reader keeps its IsoDep in a private field, reached through reflection once the tap
        // has set it.
        IsoDep isoDep = ReflectionHelpers.getField(reader, "isoDep");
        shadowOf(isoDep).setTransceiveResponseQueue(answers);

        ReadCardMessage card = new ReadCardCommand().ReadCard(context, -1, 5000, null, "1000", null, "0643",
                false, false, true, false, "00", ReadCardCommand.Flow.FLOW_OFFLINE.getValue(), false, null);
        assertEquals("0", card.getErrorCode());
        assertEquals("4761731000000119", card.getPan());
        // Masking keeps the first six and last four digits: 4761731000000119 becomes
        // 476173******0119.
        assertEquals("476173******0119", card.getPanMasked());
        assertEquals("2712", card.getExpDate());
        assertEquals("A0000000031010", card.getAID());
        assertEquals("VISA", card.getAppLabel());
        assertEquals("CTLS", card.getEntryMode());
        assertEquals("0001", card.getATC());
        // All five answers were consumed, so the read made exactly as many exchanges as were
        // queued.
        assertTrue(answers.isEmpty());

        // BeginTransaction is not public, so it is looked up by its full parameter list and made
        // accessible.
        Method begin = BeginEmvTransactionCommand.class.getDeclaredMethod("BeginTransaction", Context.class, long.class,
                String.class, String.class, String.class, String.class, String.class, String.class);
        begin.setAccessible(true);
        BeginEmvTransactionMessage trx = (BeginEmvTransactionMessage) begin.invoke(
                new BeginEmvTransactionCommand((BeginEmvTransactionCommand) null), context, 1000L, "00", "1000", null, "0643", null, null);
        String json = trx.messageToJson();
        // The JSON holds the AC1 and CID1 that the first-cryptogram answer supplied, which shows
        // the read's result reaches the transaction.
        assertTrue(json, json.contains("\"AC1\":\"1122334455667788\""));
        assertTrue(json, json.contains("\"CID1\":\"80\""));
        assertEquals("0", trx.getErrorCode());
    }
}
