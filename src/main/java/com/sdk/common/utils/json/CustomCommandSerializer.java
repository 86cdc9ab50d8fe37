/*
 * Converts an AriaCommand into a JSON tree using the concrete class registered for its command
 * string. serialize passes null input straight through as null, refills the static table under its
 * lock, looks up src.getCommand() and lets a fresh default Gson reflect over that class. The table
 * mirrors the deserializer's table entry for entry. Unlike on the reading side, a command string
 * missing here throws instead of being dropped.
 */
package com.sdk.common.utils.json;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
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

import java.lang.reflect.Type;
import java.util.Map;
import java.util.TreeMap;

public class CustomCommandSerializer implements JsonSerializer<AriaCommand> {

    /**
     * Maps each command string to its class and is shared by all instances. Every access in
     * serialize happens while synchronized on this map.
     */
    private static Map<String, Class> map = new TreeMap<>();

    @Override
    public JsonElement serialize(AriaCommand src, Type typeOfSrc, JsonSerializationContext context) {

        // A null command is returned as null rather than raising an error.
        if (src == null) { return null; }

        Class clazz;
        synchronized (map) {
            // The table is refilled on each call, and repeated puts of the same pairs leave it as
            // it was. The lock keeps concurrent callers from reading it while it is being filled.
            initMap();

            // getCommand() must return a string that exactly matches a key. For example, "NO_OP"
            // selects NoOpCommand, while an unlisted string leads to the exception below.
            clazz = map.get(src.getCommand());
        }

        if (clazz != null) {
           // Passing clazz makes Gson write that subclass's fields rather than only those of the
           // declared AriaCommand type. A new Gson without custom adapters is created per call, so
           // nested fields do not pass back through this serializer.
           return new Gson().toJsonTree(src, clazz);
        } else {
            // An unknown command fails here with an exception, whereas the deserializer returns
            // null for one.
            throw new RuntimeException("Unknown class: " + src.getCommand());
        }
    }

    /**
     * A subclass may override this protected hook to change the table. Its entries need to stay in
     * step with CustomCommandDeserializer.initMap so that a command written here can be read back.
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

    /**
     * Returns the live static map itself, so edits through it are seen by every instance. Listed
     * keys are restored on the next serialize call, while extra keys remain.
     */
    protected Map<String, Class> getMap() { return map; }
}
