/*
 * Checks FlowDao through the app's database service: a flow saved from host JSON reads back whole
 * as the main flow, and only one flow is main at a time. setUp clears the static DatabaseService
 * instance and initialises AriaDatabaseService on the current application; tearDown closes that
 * database and clears the instance again. Each DAO call goes through onDbThread, which runs it on
 * one background executor and waits for its result.
 */
package com.sdk.common.utils.database.room.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.flow.FlowEntity;

import com.sdk.common.messages.aria.details.BaseFlowCommandDetails;
import com.sdk.common.messages.aria.details.ExecFlowCommandDetails;
import com.sdk.common.services.DatabaseService;
import com.sdk.common.services.aria.AriaDatabaseService;
import com.sdk.common.utils.json.flow.FlowJson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class FlowDaoTest {

    /**
     * One worker thread, so DAO calls run one after another in submission order.
     */
    private final ExecutorService dbThread = Executors.newSingleThreadExecutor();
    private FlowDao dao;

    @Before
    public void setUp() {
        // A fresh database for this test's application, whatever an earlier test opened.
        ReflectionHelpers.setStaticField(DatabaseService.class, "ourInstance", null);
        AriaDatabaseService.getInstance().init(RuntimeEnvironment.getApplication());
        // The DAO is taken after init, so it belongs to this test's database.
        dao = DatabaseService.getInstance().getService().flowDao();
    }

    @After
    public void tearDown() {
        DatabaseService.getInstance().getService().close();
        ReflectionHelpers.setStaticField(DatabaseService.class, "ourInstance", null);
        // shutdown lets the single worker thread end once its tasks are done.
        dbThread.shutdown();
    }

    // Room refuses queries on the main thread, as on a device.
    private <T> T onDbThread(Callable<T> call) throws Exception {
        // get blocks the test thread until the call ends; a failure inside the call comes back
        // wrapped in ExecutionException.
        return dbThread.submit(call).get();
    }

    private static ExecFlowCommandDetails flow(String id) {
        // Each flow has id, hash "H-" plus the id, OFFLINE "1", CMD_ID 7, one variable AMOUNT=100
        // and one NO_OP step with id 1; the first test reads each of these back.
        return FlowJson.fromJson("{\"FLOW_ID\":\"" + id + "\",\"FLOW_HASH\":\"H-" + id + "\",\"OFFLINE\":\"1\",\"CMD_ID\":\"7\","
                + "\"SET_VARS\":[{\"VAR\":\"AMOUNT\",\"VALUE\":\"100\"}],"
                + "\"STEPS\":[{\"CMD\":\"NO_OP\",\"STEP_ID\":\"1\",\"DETAILS\":{\"CMD_ID\":\"1\"}}]}", ExecFlowCommandDetails.class);
    }

    @Test
    public void savedFlowIsReadBackAsTheMainFlow() throws Exception {
        BaseFlowCommandDetails read = onDbThread(() -> {
            // Saved with true and read back through getMainFlow, in the same task on the database
            // thread.
            dao.saveFlow(FlowEntity.fromDetails(flow("SALE"), true));
            return BaseFlowCommandDetails.fromRecord(dao.getMainFlow());
        });

        assertEquals("SALE", read.getFlowId());
        assertEquals("H-SALE", read.getFlowHash());
        // OFFLINE "1" reads back as true.
        assertTrue(read.getOffline());
        assertEquals("7", read.getCommandId());
        assertEquals("100", read.getSetVars().get(0).getValue());
        assertEquals("NO_OP", read.getSteps().get(0).getCommand());
        assertEquals("1", read.getSteps().get(0).getStepId());
    }

    @Test
    public void onlyTheLastSavedOrActivatedFlowIsMain() throws Exception {
        onDbThread(() -> {
            dao.saveFlow(FlowEntity.fromDetails(flow("A"), true));
            dao.saveFlow(FlowEntity.fromDetails(flow("B"), true));
            return null;
        });
        // A and B are both saved with true, yet only B, saved last, is main.
        assertEquals("B", onDbThread(() -> dao.getMainFlow().getId()));

        // activateFlow returns the activated row; afterwards A is main, B is not, and both rows
        // are still stored.
        FlowEntity activated = onDbThread(() -> dao.activateFlow("A"));

        assertTrue(activated.isMain());
        assertFalse(onDbThread(() -> dao.getFlowById("B").isMain()));
        assertEquals(2, (int) onDbThread(() -> dao.getAll().size()));
    }
}
