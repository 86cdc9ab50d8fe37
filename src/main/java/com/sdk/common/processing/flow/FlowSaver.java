/*
 * Stores flow definitions through the flow DAO from DatabaseService and keeps the last flow it
 * saved or activated in memory. saveAndUpdateFlow chooses between the two paths. A flow that
 * carries steps is stored whole. A flow without steps updates the stored record: its command id is
 * copied onto the stored one, persisted, and then merged with the incoming details. The two reset
 * methods insert a locally built scenario and return the matching local record as read back from
 * the DAO.
 */
package com.sdk.common.processing.flow;

import android.content.Context;
import android.util.Log;

import app.flow.FlowEntity;
import com.torrovik.common.ErrorCode;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.messages.aria.details.BaseFlowCommandDetails;
import com.sdk.common.processing.AriaCommandFactory;
import com.sdk.common.processing.exceptions.FlowProcessingException;
import com.sdk.common.services.DatabaseService;
import com.sdk.common.utils.database.room.flow.FlowDao;

import java.util.Objects;

public class FlowSaver {
    private final String tag = FlowSaver.class.getCanonicalName();

    private final DatabaseService databaseService;
    /**
     * Last flow saved or activated. updateFlow reuses it while the incoming flow id matches, so
     * the database is only touched when the id changes.
     */
    private BaseFlowCommandDetails currentFlow = null;

    public FlowSaver(){
        this.databaseService = DatabaseService.getInstance();
    }

    /**
     * Stores the flow with fromDetails' flag set to true (the reset methods pass false) and makes
     * it the cached flow.
     */
    private BaseFlowCommandDetails saveFlow(BaseFlowCommandDetails flow) {

        databaseService.getService().getFlowDao().saveFlow(FlowEntity.fromDetails(flow, true));
        currentFlow = flow;
        return flow;
    }

    private BaseFlowCommandDetails updateFlow(Context context, BaseFlowCommandDetails flow) throws FlowProcessingException {

        try {
            final FlowDao flowDao = databaseService.getService().getFlowDao();

            // Activates from the database only when nothing is cached or the id differs. For
            // example, two updates in a row for the same flow id activate once and then reuse the
            // cache.
            if (currentFlow == null || !Objects.equals(currentFlow.getFlowId(), flow.getFlowId())){
                final FlowEntity flowEntity = flowDao.activateFlow(flow.getFlowId());
                currentFlow = BaseFlowCommandDetails.fromRecord(flowEntity);
            }

            // The incoming command id goes onto the cached flow and is persisted before the merge,
            // so the stored record follows the latest command even if the merge then fails.
            BaseFlowCommandDetails.updateCommandId(currentFlow, flow);

            flowDao.updateCommandId(currentFlow.getCommandId(), currentFlow.getFlowId());

            return BaseFlowCommandDetails.merge(context, currentFlow, flow);

        } catch (Exception e) {
            Logger.instance().e(tag, Log.getStackTraceString(e));
            throw new FlowProcessingException(ErrorCode.Code.ERROR_PROCESSING);
        }
    }

    public BaseFlowCommandDetails saveAndUpdateFlow(Context context, BaseFlowCommandDetails flow) throws FlowProcessingException {
        // A non-null step list marks a complete flow definition. A null one means the message only
        // updates a flow that is already stored.
        if (flow.getSteps() != null) {
            return saveFlow(flow);
        } else {
            return updateFlow(context, flow);
        }
    }

    /**
     * Inserts the scenario from buildPrivatScenario and returns whatever getSwitcherLocalFlow
     * reads back, not the object it built.
     */
    public BaseFlowCommandDetails resetMainFlow() {
        final FlowDao flowDao = databaseService.getService().getFlowDao();
        BaseFlowCommandDetails flowCommandDetails = AriaCommandFactory.buildPrivatScenario();
        flowDao.insertFlow(FlowEntity.fromDetails(flowCommandDetails, false));
        FlowEntity flowEntity = flowDao.getSwitcherLocalFlow();
        return BaseFlowCommandDetails.fromRecord(flowEntity);
    }

    /**
     * Same pattern as resetMainFlow, using buildRzdScenario and reading back with
     * getResultLocalFlow.
     */
    public BaseFlowCommandDetails resetLocalFlow() {
        final FlowDao flowDao = databaseService.getService().getFlowDao();
        BaseFlowCommandDetails flowCommandDetails = AriaCommandFactory.buildRzdScenario();
        flowDao.insertFlow(FlowEntity.fromDetails(flowCommandDetails, false));
        FlowEntity flowEntity = flowDao.getResultLocalFlow();
        return BaseFlowCommandDetails.fromRecord(flowEntity);
    }
}
