/*
 * Checks through Robolectric that forms made by the FormsTestBase helpers turn user input into the
 * FormResult read from forms: a button click, a menu row tap, keyboard digits in an amount field
 * and pin-pad taps in a secure amount field. Each test calls start() before show(), opens a form
 * by numeric id with optional JSON control options, finds controls by string id with control(),
 * drives them and then reads forms.getFormResult(). The secure case first stores a key in the
 * terminal's key manager, so the value the form sends can be decrypted back and compared.
 */
package com.sdk.common.ui.fragment;

import android.os.Looper;
import android.util.Base64;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sdk.common.ui.FormResult;
import com.torrovik.cardterminal.RunSupport;
import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.BaseKeyManager;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyParams;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;

import codec.HexConverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LayoutFragmentTest extends FormsTestBase {

    @Test
    public void buttonClickGivesTheFormResult() {
        start();
        // The option gives control "1" a single text parameter, which the label is expected to
        // show unchanged.
        View form = show(105, option("{CONTROL_ID: '1', PARAMS: [{PARAM_ID: '1', VALUE: 'Sale 10.00?'}]}"));
        assertEquals("Sale 10.00?", ((TextView) control(form, "1")).getText().toString());

        control(form, "ok").performClick();
        // A plain click on the ok control yields error code "0".
        assertEquals("0", forms.getFormResult().getErrorCode());
    }

    @Test
    public void menuRowTapGivesTheChosenRow() {
        start();
        View form = show(150, option("{CONTROL_ID: 'menu', PARAMS: [{PARAM_ID: 'SALE', VALUE: 'Sale'},"
                + " {PARAM_ID: 'SEPARATOR'}, {PARAM_ID: 'REFUND', VALUE: 'Refund'}]}"));
        // Advancing the main looper by 100 ms lets pending layout work run, so the menu's rows
        // exist before getChildAt is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ListView menu = (ListView) control(form, "menu");
        // Row 2 shows "Refund" because the separator takes its own row at index 1, so rows follow
        // the PARAMS order.
        assertEquals(Collections.singletonList("Refund"), RunSupport.texts(menu.getChildAt(2)));

        // a separator is no choice
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        // Still null after tapping the separator row, so no result was produced.
        assertNull(forms.getFormResult());
        menu.performItemClick(menu.getChildAt(2), 2, 2);
        FormResult result = forms.getFormResult();
        assertEquals("menu", result.getIdControl());
        // The result carries the row's PARAM_ID, not its shown text "Refund".
        assertEquals("REFUND", result.getValue());
    }

    @Test
    public void amountTypedOnTheKeyboardIsSentInMinorUnits() {
        start();
        View amount = control(show(151), "amount");
        // Sends the digits 1, 2, 5 and then ENTER, each as a single ACTION_DOWN event from a
        // keyboard source; no key-up events are sent.
        for (int code : new int[]{KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_ENTER}) {
            amount.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, 0, 1, 0, 0, InputDevice.SOURCE_KEYBOARD));
        }
        FormResult result = forms.getFormResult();
        assertEquals("amount", result.getIdControl());
        // whole units: the two decimals are added
        assertEquals("12500", result.getValue());
        assertEquals("0", result.getErrorCode());
    }

    @Test
    public void secureAmountTappedOnTheScreenIsSentEncryptedInBase64() throws Exception {
        start();
        BaseKeyManager keys = AbstractTerminal.getInstance().getCryptoDevice().getKeyManager();
        // The DK key is stored before the form is shown, so the secure field has a key to encrypt
        // with.
        keys.saveKey(new KeyParams(KeyType.DK, HexConverter.hexToBytes("0123456789ABCDEFFEDCBA9876543210")));
        View form = show(152, option("{CONTROL_ID: 'amount', EDIT_MASK: 'AMOUNT_2_1', SECURE: '1'}"));
        // Pin-pad keys are found by the "pinpad_" prefix plus the key name. With this mask, 1, 2,
        // 5, 0 show as 12.50, so the digits fill the two decimals from the right, unlike the
        // keyboard case above.
        for (String key : new String[]{"1", "2", "5", "0", "enter"}) {
            control(form, "pinpad_" + key).performClick();
        }

        FormResult result = forms.getFormResult();
        assertEquals("12.50", ((TextView) control(form, "amount")).getText().toString());
        assertTrue(result.isSecure());
        // The value is Base64 without line breaks (NO_WRAP). It is decrypted with KeyType.DEFAULT,
        // and the clear text is the four digits "1250" followed by four zero bytes, eight bytes in
        // all.
        byte[] clear = keys.decrypt(new KeyParams(KeyType.DEFAULT, Base64.decode(result.getValue(), Base64.NO_WRAP)));
        assertEquals("1250\0\0\0\0", new String(clear));
    }
}
