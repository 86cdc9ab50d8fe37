package com.sdk.common.ui.fragment;

import android.content.Intent;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.sdk.R;
import com.sdk.common.entities.Option;
import com.sdk.common.logics.common.init.BaseInitLogic;
import com.sdk.common.logics.common.payment.BasePaymentLogic;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.logics.common.terminalfragmentlogic.TerminalFragmentLogic;
import com.sdk.common.ui.FormResult;
import com.torrovik.cardterminal.MainActivity;
import com.torrovik.cardterminal.RunSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Forms shown from the launcher's start through the terminal fragment logic, as host commands
 * show them.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutFragmentTest {
    private ActivityController<MainActivity> controller;
    private TerminalFragmentLogic forms;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        // the start ends on its first form; host forms come after it
        RunSupport.idleUntil(() -> "no_certs".equals(shownId()), 10000);
        forms = StateRouter.getInstance().getPaymentLogic().getTerminalFragmentLogic();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        StateRouter.clearInstance();
        BaseInitLogic.clearInstance();
        BasePaymentLogic.clearInstance();
    }

    @Test
    public void buttonClickGivesTheFormResult() {
        View form = show(105, option("{CONTROL_ID: '1', PARAMS: [{PARAM_ID: '1', VALUE: 'Sale 10.00?'}]}"));
        assertEquals("Sale 10.00?", ((TextView) control(form, "1")).getText().toString());

        control(form, "ok").performClick();
        FormResult result = forms.getFormResult();
        assertEquals("0", result.getErrorCode());
    }

    @Test
    public void amountTypedOnTheKeyboardIsSentInMinorUnits() {
        View amount = control(show(151), "amount");
        for (int code : new int[]{KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_ENTER}) {
            amount.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, 0, 1, 0, 0, InputDevice.SOURCE_KEYBOARD));
        }
        FormResult result = forms.getFormResult();
        assertEquals("amount", result.getIdControl());
        // whole units: the two decimals are added
        assertEquals("12500", result.getValue());
        assertEquals("0", result.getErrorCode());
    }

    private View show(int formId, Option... options) {
        List<Option> list = new ArrayList<>();
        Collections.addAll(list, options);
        forms.showFormAsync(formId, list);
        RunSupport.idleUntil(() -> String.valueOf(formId).equals(shownId()), 5000);
        View view = fragment().getView();
        assertNotNull(view);
        return view;
    }

    /** An option as the host sends it. */
    private static Option option(String json) {
        return new Gson().fromJson(json, Option.class);
    }

    private static View control(View form, String id) {
        return form.findViewById(form.getResources().getIdentifier("control_" + id, "id", "com.torrovik.cardterminal"));
    }

    private Fragment fragment() {
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.container_layout);
    }

    private String shownId() {
        Fragment f = fragment();
        return f instanceof LayoutFragment && f.getView() != null
                ? f.requireArguments().getString(LayoutFragment.LAYOUT_ID_KEY) : null;
    }
}
