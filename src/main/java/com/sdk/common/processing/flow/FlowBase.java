/*
 * Base for flow handling that holds the FlowEngine and FlowSaver it is given, a flow DAO taken
 * from the DatabaseService singleton, and the flow in use with its id. loadEntities reads stored
 * flows as id/hash pairs, and setCurrentFlow keeps the current flow and its id in step.
 */
package com.sdk.common.processing.flow;

import app.flow.FlowEntity;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.messages.aria.details.BaseFlowCommandDetails;
import com.sdk.common.messages.aria.entities.InitExecFlow;
import com.sdk.common.services.DatabaseService;
import com.sdk.common.utils.database.room.flow.FlowDao;

import java.util.ArrayList;
import java.util.List;

public class FlowBase {
    private final String tag = FlowBase.class.getCanonicalName();
    protected final FlowSaver flowSaver;
    protected final FlowEngine flowEngine;
    protected final FlowDao flowStore;
    protected final Logger logger;
    protected BaseFlowCommandDetails currentFlow = null;
    protected String currentFlowId = null;

    public FlowBase(FlowEngine flowEngine, FlowSaver flowSaver){
        this.flowSaver = flowSaver;
        this.flowEngine = flowEngine;
        DatabaseService databaseService = DatabaseService.getInstance();
        this.flowStore = databaseService.getService().flowDao();
        this.logger = Logger.instance();
    }

    /**
     * FlowEngine invokes this when it jumps straight to a flow's configured first step.
     */
    interface Callback{
        void onComplete();
    }

    /**
     * Maps each stored row to an InitExecFlow of its id and hash, in DAO order. An empty table
     * yields null rather than an empty list, so callers must check for null.
     */
    public List<InitExecFlow> loadEntities() {

            List<FlowEntity> entities = flowStore.getAll();

            List<InitExecFlow> result = new ArrayList<>();
            for (int i = 0; i < entities.size(); i++) {
                result.add(new InitExecFlow(entities.get(i).getId(), entities.get(i).getHash()));
            }
            if (result.isEmpty()){
                return null;
            } else {
                return result;
            }

        }

    /**
     * Null clears both fields. A non-null flow always becomes currentFlow, but its id is copied
     * only for a main flow, so a sub-flow leaves the earlier id in place.
     */
    protected void setCurrentFlow(BaseFlowCommandDetails flow, boolean isMainFlow) {
        currentFlow = flow;
        if (currentFlow == null){
            currentFlowId = null;
        } else {
            if (isMainFlow) {
                currentFlowId = currentFlow.getFlowId();
            }
        }
    }
}
