/*
 * Checks that a sale falls back to an offline flow stored in the database when the host cannot be
 * reached, and that it shows that flow's first form. The flow is parsed from JSON and saved off
 * the main thread. The sale is then started from HostActivity, and the payment activity it
 * launched is built by hand from the recorded intent. The test passes once the container holds the
 * LayoutFragment for form 115 with its view.
 */
package com.sdk.common.processing;


import androidx.fragment.app.Fragment;

import app.flow.FlowEntity;

import com.sdk.R;
import com.sdk.common.logics.sdk.AriaPaymentActivity;
import com.sdk.common.messages.aria.details.ExecFlowCommandDetails;
import com.sdk.common.services.DatabaseService;
import com.sdk.common.ui.fragment.LayoutFragment;
import com.sdk.common.utils.json.flow.FlowJson;
import com.sdk.example.HostActivity;
import com.torrovik.cardterminal.RunSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Executors;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessageProcessorTest {

    @Test
    public void unreachableHostSwitchesToTheStoredOfflineFlow() throws Exception {
        // nothing listens on port 1 of this machine
        ActivityController<HostActivity> host = RunSupport.sdkHost("127.0.0.1:1");
        // an offline flow the host left earlier: its first step shows the result form 115
        ExecFlowCommandDetails flow = FlowJson.fromJson("{\"FLOW_ID\":\"SALE\",\"FLOW_HASH\":\"H\",\"OFFLINE\":\"1\",\"CMD_ID\":\"7\",\"FIRST_STEP\":\"1\","
                + "\"STEPS\":[{\"CMD\":\"EXEC_FORM\",\"STEP_ID\":\"1\",\"DETAILS\":{\"CMD_ID\":\"1\",\"FORM_ID\":\"115\",\"OP_TIMEOUT\":\"30\"}}]}",
                ExecFlowCommandDetails.class);
        // The save runs on a single-thread executor and get blocks until it ends, so the flow is
        // stored before the sale starts.
        Executors.newSingleThreadExecutor().submit(() -> DatabaseService.getInstance().getService().flowDao()
                .saveFlow(FlowEntity.fromDetails(flow, true))).get();

        host.get().startOperation("sale 1500");
        // Robolectric only records the activity started by the sale; getNextStartedActivity gives
        // its intent, and building the activity with it runs the payment screen.
        AriaPaymentActivity payment = Robolectric.buildActivity(AriaPaymentActivity.class,
                shadowOf(host.get()).getNextStartedActivity()).setup().get();

        // Polls for up to 15 seconds until the container holds a LayoutFragment that has a view
        // and layout id 115, the FORM_ID of the flow's only step.
        assertTrue(RunSupport.idleUntil(() -> {
            Fragment form = payment.getSupportFragmentManager().findFragmentById(R.id.container_layout);
            return form instanceof LayoutFragment && form.getView() != null
                    && "115".equals(form.requireArguments().getString(LayoutFragment.LAYOUT_ID_KEY));
        }, 15000));
    }
}
