/*
 * Room row for the flow table that Gson can also read and write, holding a flow's id, hash, main
 * flag, command id and the flow's details as a JSON string. fromDetails builds a row from command
 * details and serializes the whole details object into flowJson. The copy constructor duplicates
 * another row field by field.
 */
package app.flow;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.messages.aria.details.BaseFlowCommandDetails;
import com.sdk.common.utils.json.flow.FlowJson;

@Entity(tableName = "flow")
public class FlowEntity {

    @Expose
    @SerializedName("id")
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "id")
    private String id;

    @Expose
    @SerializedName("hash")
    @ColumnInfo(name = "hash")
    private String hash;

    @Expose
    @SerializedName("main")
    @ColumnInfo(name = "main")
    private boolean main;

    @SerializedName(value = "cmd_id")
    @ColumnInfo(name = "cmd_id")
    private String cmdId;

    @Expose
    @SerializedName("flow_json")
    @ColumnInfo(name = "flow_json")
    private String flowJson;

    public FlowEntity() {
    }

    @Ignore
    public FlowEntity(@NonNull String id, @NonNull String hash, boolean main, String cmdId, String flowJson) {
        this.id = id;
        this.hash = hash;
        this.main = main;
        this.cmdId = cmdId;
        this.flowJson = flowJson;
    }

    @Ignore
    public FlowEntity(FlowEntity flowEntity) {
        this.id = flowEntity.id;
        this.hash = flowEntity.hash;
        this.main = flowEntity.main;
        this.cmdId = flowEntity.cmdId;
        this.flowJson = flowEntity.flowJson;
    }

    /**
     * The main flag comes from the caller, not from the details; id, hash and command id are read
     * from the details.
     */
    public static FlowEntity fromDetails(BaseFlowCommandDetails baseFlowCommandDetails, boolean main) {
        FlowEntity flowEntity = new FlowEntity();
        flowEntity.id = baseFlowCommandDetails.getFlowId();
        flowEntity.hash = baseFlowCommandDetails.getFlowHash();
        flowEntity.main = main;
        flowEntity.cmdId = baseFlowCommandDetails.getCommandId();
        flowEntity.flowJson = FlowJson.toJson(baseFlowCommandDetails, BaseFlowCommandDetails.class);
        return flowEntity;
    }

    @NonNull
    public String getId() {
        return id;
    }

    public void setId(@NonNull String id) {
        this.id = id;
    }

    @NonNull
    public String getHash() {
        return hash;
    }

    public void setHash(@NonNull String hash) {
        this.hash = hash;
    }

    public boolean isMain() {
        return main;
    }

    public void setMain(boolean main) {
        this.main = main;
    }

    public String getCmdId() {
        return cmdId;
    }

    public void setCmdId(String cmdId) {
        this.cmdId = cmdId;
    }

    public String getFlowJson() {
        return flowJson;
    }

    public void setFlowJson(String flowJson) {
        this.flowJson = flowJson;
    }
}
