/*
 * Sets up Robolectric's NFC: the hardware flag, the NFC system feature, and an activity registered
 * as GlobalManager's current one with the standard state router created on it. It then builds the
 * tap2phone reader and dispatches mock tags through the shadow adapter. Only a tag that offers
 * ISO-DEP counts as a tapped card, and the APDU answer is scripted on the reader's own IsoDep
 * object.
 */
package com.torrovik.cardterminal.hal.tap2phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.sdk.common.logics.common.globalmanager.GlobalManager;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.logics.standard.StandardStateRouter;
import com.torrovik.common.APDUCommand;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import codec.HexConverter;

@RunWith(RobolectricTestRunner.class)
public class CardReaderTest {
    private Activity activity;

    @After
    public void tearDown() {
        GlobalManager.getInstance().getContextHolder().removeActivity(activity);
        // Removing the activity and clearing the router singleton keeps one test's activity and
        // router from being found by the next.
        StateRouter.clearInstance();
    }

    @Test
    public void tappedCardIsSeenAndAnswersAnApdu() throws Exception {
        // Set before the activity is built so the default NFC adapter exists for it.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        GlobalManager globalManager = GlobalManager.getInstance();
        globalManager.getContextHolder().setCurrentActivity(activity);
        StandardStateRouter.getInstance(globalManager);

        CardReader reader = new CardReader();
        reader.enable(false, false, true);
        // No tag has been dispatched yet.
        assertFalse(reader.ctlsCardTapped());
        // a tag without ISO-DEP is no card
        Tag plain = Tag.createMockTag(new byte[]{5, 6, 7, 8}, new int[]{TagTechnology.NFC_A}, new Bundle[]{new Bundle()}, 0L);
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(plain);
        assertFalse(reader.ctlsCardTapped());

        // The same kind of mock tag, this time with ISO_DEP as its only technology.
        Tag tag = Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{TagTechnology.ISO_DEP}, new Bundle[]{new Bundle()}, 0L);
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(tag);
        assertTrue(reader.ctlsCardTapped());

        // isoDep is private; it must have been set by the reader when the tag arrived, and its
        // shadow lets the test script the next transceive answer.
        IsoDep isoDep = ReflectionHelpers.getField(reader, "isoDep");
        // A 6-byte reply: 6F028400 as data and 9000 as status. exchangeAPDU should split off the
        // last two bytes, leaving SW1 90 and 4 data bytes.
        shadowOf(isoDep).setTransceiveResponse(HexConverter.hexToBytes("6F028400" + "9000"));
        APDUCommand select = new APDUCommand();
        select.setIns((byte) 0xA4);
        select.setP1((byte) 0x04);
        assertEquals(0, reader.exchangeAPDU(select));
        assertEquals((byte) 0x90, select.getSwa());
        assertEquals(4, select.getDataOutLen());
        assertArrayEquals(HexConverter.hexToBytes("6F028400"), Arrays.copyOf(select.getDataOut(), 4));
    }
}
