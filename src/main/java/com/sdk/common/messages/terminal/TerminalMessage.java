/*
 * Base of the terminal's replies to the host. It holds the command id, error code, MAC and serial,
 * which Gson writes under their wire names, plus a map of set-vars that carries no @Expose and so
 * stays out of the JSON. Subclasses supply copy(). messageToJson relies on it: the JSON is built
 * from a copy whose MAC is zeroed, then re-read into a TreeMap so the keys come out sorted.
 */
package com.sdk.common.messages.terminal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.sdk.common.messages.aria.entities.AriaEntities.SetVar;
import com.sdk.common.utils.json.CustomSortSerializer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class TerminalMessage {

    public TerminalMessage(TerminalMessage message) {
        // A null source leaves every field at its default with an empty set-var map; the set-var
        // map is never copied, even from a non-null source.
        if (message == null) return;

        this.commandId = message.commandId;
        this.errorCode = message.errorCode;
        this.MAC = message.MAC;
        this.terminalSN = message.terminalSN;
    }

    public TerminalMessage() {
    }

    @Expose
    @SerializedName("CMD_ID")
    protected String commandId;

    @Expose
    @SerializedName("ERR_CODE")
    protected String errorCode;

    @Expose
    @SerializedName("MAC")
    protected String MAC;

    @Expose
    @SerializedName("SN")
    protected String terminalSN;

    protected Map<String,String> mapSetVars = new HashMap<>();

    public abstract TerminalMessage copy();

    public boolean hasError() {
        // A missing code counts as an error and only exactly "0" means success, so "00" or " 0"
        // report an error.
        return errorCode == null || !errorCode.equals("0");
    }

    public void addSetVar(SetVar setVar) {
        // A repeated var name overwrites the earlier value.
        this.mapSetVars.put(setVar.getVar(), setVar.getValue());
    }

    public void addSetVars(List<SetVar> beginOfflineTexMessageSetVars) {
        for(SetVar setVar: beginOfflineTexMessageSetVars) {
            this.mapSetVars.put(setVar.getVar(), setVar.getValue());
        }
    }

    public String messageToJson() {
        // Working on a copy leaves this message's own MAC untouched.
        TerminalMessage pinPadMessage = this.copy();
        pinPadMessage.setMAC("0000000000000000");

        GsonBuilder builder = new GsonBuilder();
        CustomSortSerializer sortSerializer = new CustomSortSerializer();
        Gson gson = builder.registerTypeAdapter(LinkedTreeMap.class,sortSerializer)
                .excludeFieldsWithoutExposeAnnotation().disableHtmlEscaping().create();
        // Serializing with the runtime class includes the subclass's exposed fields.
        String jsonObject = gson.toJson(pinPadMessage, this.getClass());
        // Reading back into a TreeMap orders the top-level keys alphabetically; nested objects
        // return as LinkedTreeMap, which goes through the registered CustomSortSerializer.
        TreeMap<String,Object> treeMap = gson.fromJson(jsonObject, new TypeToken<TreeMap<String, Object>>(){}.getType());
        return gson.toJson(treeMap);
    }

    public String getCommandId() {
        return commandId;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMAC() {
        return MAC;
    }

    public String getTerminalSN() {
        return terminalSN;
    }

    public Map<String, String> getMapSetVars() {
        // Returns the live map, so a caller's changes reach this message.
        return mapSetVars;
    }

    public void setCommandId(final String commandId) {
        this.commandId = commandId;
    }

    public void setErrorCode(final String errorCode) {
        this.errorCode = errorCode;
    }

    public void setMAC(final String MAC) {
        this.MAC = MAC;
    }

    public void setTerminalSN(final String terminalSN) {
        this.terminalSN = terminalSN;
    }

    public void setMapSetVars(final Map<String, String> mapSetVars) {
        this.mapSetVars = mapSetVars;
    }

    @Override
    public String toString() {
        return "Message(commandId=" + this.getCommandId() + ", errorCode=" + this.getErrorCode() + ", MAC=" + this.getMAC() + ", terminalSN=" + this.getTerminalSN() + ", mapSetVars=" + this.getMapSetVars() + ")";
    }
}
