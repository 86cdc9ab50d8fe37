/*
 * Checks the soft-POS PIN entry end to end: the stub host sends ENTER_PIN, the PIN form appears,
 * keys 1, 2, 3, 4 and enter are pressed, and the answer's PIN_BLOCK is decrypted with the data key
 * to the expected clear block. The host activity is pointed at the stub's port. The data key is
 * saved in the terminal's key manager before the sale starts, and the payment activity is built
 * from the intent the host started. pinKey finds a key's view on form 149 and returns null until
 * that form is shown.
 */
package com.sdk.common.messages.aria.commands;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonParser;
import com.sdk.R;
import com.sdk.common.logics.sdk.AriaPaymentActivity;
import com.sdk.common.ui.fragment.LayoutFragment;
import com.sdk.example.HostActivity;
import com.torrovik.cardterminal.RunSupport;
import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyParams;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyType;
import com.torrovik.stub.ariahost.AriaHostStub;

import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Hex;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EnterPinCommandTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The key is stored in the terminal before the sale and used again below to decrypt the block.
     */
    private static final byte[] DK = Hex.decode("0123456789ABCDEFFEDCBA9876543210");

    private AriaHostStub host;

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void softPosTakesThePinOnThePinFormAndSendsItsBlock() throws Exception {
        File script = folder.newFile("script.json");
        // The script answers two requests in order: ENTER_PIN for amount 1500 in currency 980 with
        // a 30 second timeout, then END_TRX with error code 0.
        Files.write(script.toPath(), ("[{\"success\":true,\"body\":[{\"CMD\":\"ENTER_PIN\",\"DETAILS\":{\"CMD_ID\":\"1\",\"OP_TIMEOUT\":\"30\",\"AMT\":\"1500\",\"CURR\":\"980\"}}]},"
                + "{\"success\":true,\"body\":[{\"CMD\":\"END_TRX\",\"DETAILS\":{\"CMD_ID\":\"2\",\"ERR_CODE\":\"0\"}}]}]").getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system choose a free port; getPort gives the one actually bound.
        host = new AriaHostStub(new InetSocketAddress("127.0.0.1", 0), script, folder.newFolder("files"));
        host.start();
        ActivityController<HostActivity> hostActivity = RunSupport.sdkHost("127.0.0.1:" + host.getPort());
        // the data key the host's LOAD_KEYS leaves in the soft-POS's key store
        AbstractTerminal.getInstance().getCryptoDevice().getKeyManager().saveKey(new KeyParams(KeyType.DK, DK));
        hostActivity.get().startOperation("sale 1500");
        AriaPaymentActivity payment = Robolectric.buildActivity(AriaPaymentActivity.class,
                shadowOf(hostActivity.get()).getNextStartedActivity()).setup().get();

        // Waits up to 10000 ms for the PIN form to show its enter key before pressing anything.
        assertTrue(RunSupport.idleUntil(() -> pinKey(payment, "enter") != null, 10000));
        // Enters PIN 1234 and confirms it, one click per key in order.
        for (String key : new String[]{"1", "2", "3", "4", "enter"}) {
            pinKey(payment, key).performClick();
        }
        // The PIN block travels in the second message the stub receives, so the wait is for more
        // than one.
        assertTrue(RunSupport.idleUntil(() -> host.received().size() > 1, 10000));
        String block = JsonParser.parseString(host.received().get(1)).getAsJsonObject().get("PIN_BLOCK").getAsString();
        // the ISO 9564 format 0 block of PIN 1234 (no PAN yet) under the data key
        Cipher des = Cipher.getInstance("DESede/ECB/NoPadding");
        // The 16-byte key plus its own first 8 bytes makes a 24-byte K1 K2 K1 key, which is how
        // two-key triple DES is given to DESede.
        des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.concatenate(DK, Arrays.copyOf(DK, 8)), "DESede"));
        // In the clear block "041234FFFFFFFFFF", 0 is the format and 4 the PIN length, followed by
        // the digits 1234 and F padding. With no PAN mixed in, the block is the PIN field itself.
        assertEquals("041234FFFFFFFFFF", Hex.toHexString(des.doFinal(Hex.decode(block))).toUpperCase());
    }

    private static View pinKey(AriaPaymentActivity activity, String key) {
        Fragment form = activity.getSupportFragmentManager().findFragmentById(R.id.container_layout);
        // Returns null unless the container holds a LayoutFragment with a view and layout id
        // "149", so the wait above keeps polling through other forms.
        return form instanceof LayoutFragment && form.getView() != null
                && "149".equals(form.requireArguments().getString(LayoutFragment.LAYOUT_ID_KEY))
                ? ((LayoutFragment) form).getControlById("pinpad_" + key) : null;
    }
}
