/*
 * Turns a JSON command object into the concrete AriaCommand subclass named by its CMD string.
 * deserialize reads CMD, refills the shared static command table under its lock, looks the class
 * up and hands the whole element to a static Gson instance that binds fields by reflection. That
 * Gson carries a FlowTypeAdapter for flow data and a nested instance of this deserializer for
 * fields declared as AriaCommand, so commands embedded in other commands resolve the same way. An
 * unknown CMD or any binding error yields null rather than an exception.
 */
package com.sdk.common.utils.json;

import android.util.Log;

import com.torrovik.utils.logger.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sdk.common.messages.aria.commands.ChoiceCommand;
import com.sdk.common.messages.aria.commands.LocalReadCardCommand;
import com.sdk.common.messages.aria.commands.BeginEmvTransactionCommand;
import com.sdk.common.messages.aria.commands.BeginOfflineTrxCommand;
import com.sdk.common.messages.aria.commands.CheckBinRangeCommand;
import com.sdk.common.messages.aria.commands.CheckFilesCommand;
import com.sdk.common.messages.aria.commands.CompleteEmvTransactionCommand;
import com.sdk.common.messages.aria.commands.ConfigureCommand;
import com.sdk.common.messages.aria.commands.DecryptCommand;
import com.sdk.common.messages.aria.commands.EcrResultCommand;
import com.sdk.common.messages.aria.commands.EncryptCommand;
import com.sdk.common.messages.aria.commands.EndTransactionCommand;
import com.sdk.common.messages.aria.commands.EnterPinCommand;
import com.sdk.common.messages.aria.commands.InfoResponseCommand;
import com.sdk.common.messages.aria.commands.ExecFormCommand;
import com.sdk.common.messages.aria.commands.FinishCommand;
import com.sdk.common.messages.aria.commands.GoOnlineCommand;
import com.sdk.common.messages.aria.commands.IdleCommand;
import com.sdk.common.messages.aria.commands.LoadFlowCommand;
import com.sdk.common.messages.aria.commands.LoadKeysCommand;
import com.sdk.common.messages.aria.commands.LoadKlkCommand;
import com.sdk.common.messages.aria.commands.LogSaveTrxCommand;
import com.sdk.common.messages.aria.commands.LogSearchCommand;
import com.sdk.common.messages.aria.commands.NoOpCommand;
import com.sdk.common.messages.aria.commands.PrintCommand;
import com.sdk.common.messages.aria.commands.ReportPrintCommand;
import com.sdk.common.messages.aria.commands.RZDLocalReadCardCommand;
import com.sdk.common.messages.aria.commands.ShowFormCommand;
import com.sdk.common.messages.aria.commands.ReadCardCommand;
import com.sdk.common.messages.aria.commands.ReinitCommand;
import com.sdk.common.messages.aria.commands.ResetOfflineLogCommand;
import com.sdk.common.messages.aria.commands.ResetTerminalCommand;
import com.sdk.common.messages.aria.commands.ScanCodeCommand;
import com.sdk.common.messages.aria.commands.SendCertCommand;
import com.sdk.common.messages.aria.commands.SetClockCommand;
import com.sdk.common.messages.aria.commands.SetLocaleCommand;
import com.sdk.common.messages.aria.commands.ReceiptClearCommand;
import com.sdk.common.messages.aria.commands.StopListCheckCommand;
import com.sdk.common.messages.aria.commands.StopListUpdateCommand;
import com.sdk.common.messages.aria.commands.UpdateSwCommand;
import com.sdk.common.messages.aria.commands.AckCommand;
import com.sdk.common.messages.aria.commands.SetResponseCommand;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.messages.aria.entities.AriaEntities;
import com.sdk.common.utils.json.flow.FlowTypeAdapter;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.TreeMap;

public class CustomCommandDeserializer implements JsonDeserializer<AriaCommand> {

    private final static String TAG = "com.sdk.common.utils.json.CustomCommandDeserializer";

    /**
     * Maps each wire command string to its concrete class. The map is shared by all instances and
     * subclasses, guarded by synchronizing on the map itself, and filled by initMap on first use
     * rather than at class load.
     */
    private static Map<String, Class> map = new TreeMap<>();
    private static Gson gson;

    static {
        // Built once per class load. The adapter for AriaCommand.class matches only that exact
        // declared type, so deserialize can pass a concrete subclass to fromJson without
        // re-entering itself, while fields declared as AriaCommand inside a command still come
        // back here.
        gson = new GsonBuilder()
                .registerTypeAdapter(AriaEntities.Condition.Operand.FlowData.class, new FlowTypeAdapter())
                .registerTypeAdapter(AriaCommand.class, new CustomCommandDeserializer())
                .create();
    }

    /**
     * The element must be a JSON object with a string member named exactly CMD. TreeMap lookup is
     * case-sensitive, so "read_card" finds nothing and the call returns null.
     */
    @Override
    public AriaCommand deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject obj = json.getAsJsonObject();

        String cmd = obj.get("CMD").getAsString();
        Class clazz;
        // initMap runs on every call, and re-putting the same pairs leaves the table unchanged.
        // Holding the lock across both fill and get keeps a reader from seeing the TreeMap while
        // another thread is filling it.
        synchronized (map) {
            initMap();
            clazz = map.get(cmd);
        }

        // Unrecognised commands are dropped without logging, and the caller receives null.
        if (clazz == null) { return null; }

        try {
            return (AriaCommand) gson.fromJson(json, clazz);
        } catch(Exception ex) {
            // Any failure while binding, such as a field value of the wrong shape, is logged with
            // its stack trace and turned into a null result.
            Logger.instance().e(TAG, Log.getStackTraceString(ex));
            return null;
        }
    }

    /**
     * Returns the live static table, not a copy, so edits through it reach every instance; the
     * next initMap call puts the listed keys back, while added keys remain.
     */
    protected Map<String, Class> getMap() { return map; }

    /**
     * This method is protected so a subclass can extend the table, and deserialize calls it
     * through the instance each time. Keys need to match the serializer's table, because a command
     * known to one side only either throws when written or reads back as null.
     */
    protected void initMap() {

        map.put("LOAD_KEYS", LoadKeysCommand.class);
        map.put("EXEC_FORM", ExecFormCommand.class);
        map.put("READ_CARD", ReadCardCommand.class);
        map.put("CHECK_FILES", CheckFilesCommand.class);
        map.put("REINIT", ReinitCommand.class);
        map.put("BEGIN_EMV_TRX", BeginEmvTransactionCommand.class);
        map.put("END_TRX", EndTransactionCommand.class);
        map.put("PRINT", PrintCommand.class);

        map.put("CONFIGURE", ConfigureCommand.class);
        map.put("COMPLETE_EMV_TRX", CompleteEmvTransactionCommand.class);
        map.put("LOAD_KLK", LoadKlkCommand.class);
        map.put("SEND_CERT", SendCertCommand.class);
        map.put("SET_CLOCK", SetClockCommand.class);
        map.put("ENTER_PIN", EnterPinCommand.class);

        map.put("UPGRADE_SW", UpdateSwCommand.class);

        map.put("IDLE", IdleCommand.class);
        // The lookup key is the wire string, not the class name. For example, EXEC_FLOW yields
        // InfoResponseCommand and UPGRADE_SW yields UpdateSwCommand.
        map.put("EXEC_FLOW", InfoResponseCommand.class);

        map.put("LOAD_FLOW", LoadFlowCommand.class);
        map.put("CHECK_BIN_RANGE", CheckBinRangeCommand.class);

        // Offline
        map.put("BEGIN_OFFLINE_TRX", BeginOfflineTrxCommand.class);
        map.put("LOG_SAVE_TRX", LogSaveTrxCommand.class);
        map.put("LOG_SEARCH", LogSearchCommand.class);
        map.put("FINISH", FinishCommand.class);

        map.put("UPLOAD_OFFLINE_LOG", AckCommand.class);
        map.put("UPLOAD_OFFLINE_TRX", SetResponseCommand.class);
        map.put("RESET_OFFLINE_LOG", ResetOfflineLogCommand.class);
        map.put("PRINT_OFFLINE_LOG", ReportPrintCommand.class);
        map.put("SET_RCPT_COUNTER", ReceiptClearCommand.class);

        // ECR mode
        map.put("ECR_RESULT", EcrResultCommand.class);

        // NO_OP
        map.put("NO_OP", NoOpCommand.class);

        // ENcrypt/descrypt
        map.put("ENCRYPT", EncryptCommand.class);
        map.put("DECRYPT", DecryptCommand.class);

        // Стоп - листы
        map.put("UPDATE_STOPLISTS", StopListUpdateCommand.class);
        map.put("CHECK_STOPLIST", StopListCheckCommand.class);

        map.put("PRIVAT_LOCAL_READ_CARD", LocalReadCardCommand.class);
        map.put("RZD_LOCAL_READ_CARD", RZDLocalReadCardCommand.class);
        map.put("PRIVAT_LOCAL_FLOW_ECR_RESULT", ChoiceCommand.class);
        map.put("RZD_LOCAL_FLOW_ECR_RESULT", ShowFormCommand.class);
        map.put("SCAN_CODE", ScanCodeCommand.class);
        map.put("GO_ONLINE", GoOnlineCommand.class);
        map.put("SET_LOCALE", SetLocaleCommand.class);
        map.put("RESET_SECURE", ResetTerminalCommand.class);
    }
}
