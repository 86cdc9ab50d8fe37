/*
 * Base class for form tests. start launches MainActivity, waits for its first form "no_certs", and
 * takes the terminal fragment logic from the state router. show then asks that logic for a form
 * with options and waits until the container fragment shows it. option builds options from host
 * JSON, and control finds a form's controls by name. tearDown takes the activity to destroyed and
 * clears the singletons and the terminal model field.
 */
package com.sdk.common.ui.fragment;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.sdk.R;
import com.sdk.common.entities.Option;
import com.sdk.common.logics.common.init.BaseInitLogic;
import com.sdk.common.logics.common.payment.BasePaymentLogic;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.logics.common.terminalfragmentlogic.TerminalFragmentLogic;
import com.torrovik.cardterminal.MainActivity;
import com.torrovik.cardterminal.RunSupport;
import com.torrovik.cardterminal.hal.AbstractTerminal;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertNotNull;

/**
 * Forms shown from the launcher's start through the terminal fragment logic, as host commands
 * show them.
 */
abstract class FormsTestBase {
    private ActivityController<MainActivity> controller;
    /**
     * Set only by start, so start must run before show; until then it is null.
     */
    protected TerminalFragmentLogic forms;

    protected void start() {
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        // the start ends on its first form; host forms come after it
        RunSupport.idleUntil(() -> "no_certs".equals(shownId()), 10000);
        forms = StateRouter.getInstance().getPaymentLogic().getTerminalFragmentLogic();
    }

    @After
    public void tearDown() throws Exception {
        // Takes the activity through pause, stop and destroy in that order; this needs start to
        // have set the controller.
        controller.pause().stop().destroy();
        StateRouter.clearInstance();
        BaseInitLogic.clearInstance();
        BasePaymentLogic.clearInstance();
        // the next start picks its model afresh
        Field model = AbstractTerminal.class.getDeclaredField("ourInstance");
        model.setAccessible(true);
        model.set(null, null);
    }

    protected View show(int formId, Option... options) {
        List<Option> list = new ArrayList<>();
        Collections.addAll(list, options);
        forms.showFormAsync(formId, list);
        // showFormAsync returns before the form is shown, so this waits up to 5 seconds for the
        // layout id to equal formId as text (115 becomes "115"). After that, the view is taken
        // from whatever fragment the container holds.
        RunSupport.idleUntil(() -> String.valueOf(formId).equals(shownId()), 5000);
        View view = fragment().getView();
        assertNotNull(view);
        return view;
    }

    /** An option as the host sends it. */
    protected static Option option(String json) {
        return new Gson().fromJson(json, Option.class);
    }

    protected static View control(View form, String id) {
        // Controls are found by the resource name "control_" plus id in the launcher app's
        // package. getIdentifier gives 0 for an unknown name, and findViewById then finds no view.
        return form.findViewById(form.getResources().getIdentifier("control_" + id, "id", "com.torrovik.cardterminal"));
    }

    private Fragment fragment() {
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.container_layout);
    }

    private String shownId() {
        Fragment f = fragment();
        // Returns the layout id only for a LayoutFragment that has its view; in any other case it
        // returns null, which the waits treat as not shown yet.
        return f instanceof LayoutFragment && f.getView() != null
                ? f.requireArguments().getString(LayoutFragment.LAYOUT_ID_KEY) : null;
    }
}
