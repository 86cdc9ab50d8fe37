/*
 * Checks the Gson setup the host client uses for commands. CustomCommandDeserializer picks the
 * command class from the CMD name, and CustomCommandSerializer writes a command so it reads back
 * as the same class. COMMANDS pairs each host name with its expected class. The round-trip test
 * builds a one-command reply for each name, reads it as a ResponseMessage, checks class, details,
 * timeout and actions, then writes it and reads it again. The second test shows that an unknown
 * name reads as null without stopping the rest of the body, and that writing such a name throws.
 */
package com.sdk.common.utils.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sdk.common.messages.aria.commands.*;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.messages.aria.common.ResponseMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

// Robolectric, so the command classes share the sandbox that loads native4
@RunWith(RobolectricTestRunner.class)
public class CustomCommandDeserializerTest {

    /** The host's command names and the classes they stand for. */
    private static final Map<String, Class<?>> COMMANDS = new LinkedHashMap<>();

    static {
        COMMANDS.put("LOAD_KEYS", LoadKeysCommand.class);
        COMMANDS.put("EXEC_FORM", ExecFormCommand.class);
        COMMANDS.put("READ_CARD", ReadCardCommand.class);
        COMMANDS.put("CHECK_FILES", CheckFilesCommand.class);
        COMMANDS.put("REINIT", ReinitCommand.class);
        COMMANDS.put("BEGIN_EMV_TRX", BeginEmvTransactionCommand.class);
        COMMANDS.put("END_TRX", EndTransactionCommand.class);
        COMMANDS.put("PRINT", PrintCommand.class);
        COMMANDS.put("CONFIGURE", ConfigureCommand.class);
        COMMANDS.put("COMPLETE_EMV_TRX", CompleteEmvTransactionCommand.class);
        COMMANDS.put("LOAD_KLK", LoadKlkCommand.class);
        COMMANDS.put("SEND_CERT", SendCertCommand.class);
        COMMANDS.put("SET_CLOCK", SetClockCommand.class);
        COMMANDS.put("ENTER_PIN", EnterPinCommand.class);
        COMMANDS.put("UPGRADE_SW", UpdateSwCommand.class);
        COMMANDS.put("IDLE", IdleCommand.class);
        COMMANDS.put("EXEC_FLOW", InfoResponseCommand.class);
        COMMANDS.put("LOAD_FLOW", LoadFlowCommand.class);
        COMMANDS.put("CHECK_BIN_RANGE", CheckBinRangeCommand.class);
        COMMANDS.put("BEGIN_OFFLINE_TRX", BeginOfflineTrxCommand.class);
        COMMANDS.put("LOG_SAVE_TRX", LogSaveTrxCommand.class);
        COMMANDS.put("LOG_SEARCH", LogSearchCommand.class);
        COMMANDS.put("FINISH", FinishCommand.class);
        COMMANDS.put("UPLOAD_OFFLINE_LOG", AckCommand.class);
        COMMANDS.put("UPLOAD_OFFLINE_TRX", SetResponseCommand.class);
        COMMANDS.put("RESET_OFFLINE_LOG", ResetOfflineLogCommand.class);
        COMMANDS.put("PRINT_OFFLINE_LOG", ReportPrintCommand.class);
        COMMANDS.put("SET_RCPT_COUNTER", ReceiptClearCommand.class);
        COMMANDS.put("ECR_RESULT", EcrResultCommand.class);
        COMMANDS.put("NO_OP", NoOpCommand.class);
        COMMANDS.put("ENCRYPT", EncryptCommand.class);
        COMMANDS.put("DECRYPT", DecryptCommand.class);
        COMMANDS.put("UPDATE_STOPLISTS", StopListUpdateCommand.class);
        COMMANDS.put("CHECK_STOPLIST", StopListCheckCommand.class);
        COMMANDS.put("PRIVAT_LOCAL_READ_CARD", LocalReadCardCommand.class);
        COMMANDS.put("RZD_LOCAL_READ_CARD", RZDLocalReadCardCommand.class);
        COMMANDS.put("PRIVAT_LOCAL_FLOW_ECR_RESULT", ChoiceCommand.class);
        COMMANDS.put("RZD_LOCAL_FLOW_ECR_RESULT", ShowFormCommand.class);
        COMMANDS.put("SCAN_CODE", ScanCodeCommand.class);
        COMMANDS.put("GO_ONLINE", GoOnlineCommand.class);
        COMMANDS.put("SET_LOCALE", SetLocaleCommand.class);
        COMMANDS.put("RESET_SECURE", ResetTerminalCommand.class);
    }

    /** The Gson of the Aria host client: both adapters, only exposed fields. */
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(AriaCommand.class, new CustomCommandSerializer())
            .registerTypeAdapter(AriaCommand.class, new CustomCommandDeserializer())
            .excludeFieldsWithoutExposeAnnotation()
            .create();

    /**
     * Wraps command JSON strings, in the given order, in a successful response whose body is an
     * array.
     */
    private static String reply(String... commands) {
        return "{\"success\":true,\"body\":[" + String.join(",", commands) + "]}";
    }

    private static String command(String name) {
        // Every command carries CMD_ID 17 and OP_TIMEOUT 5 in DETAILS, step id S1 and one action
        // that goes to NEXT and sets A to 1; only CMD differs.
        return "{\"CMD\":\"" + name + "\",\"MAC\":\"0000000000000000\",\"DETAILS\":{\"CMD_ID\":\"17\",\"OP_TIMEOUT\":\"5\"},"
                + "\"STEP_ID\":\"S1\",\"ACTIONS\":[{\"GOTO\":\"NEXT\",\"SET_VARS\":[{\"VAR\":\"A\",\"VALUE\":\"1\"}]}]}";
    }

    @Test
    public void everyHostCommandReadsAsItsClassAndWritesBack() {
        // LinkedHashMap keeps the put order, so names are checked in that order, and each
        // assertion's message gives the name that failed.
        for (Map.Entry<String, Class<?>> entry : COMMANDS.entrySet()) {
            String name = entry.getKey();
            // Each reply holds one command, taken from index 0 of the body.
            AriaCommand<?> command = gson.fromJson(reply(command(name)), ResponseMessage.class).getBody().get(0);
            // assertSame on the Class objects requires that exact class, not a subclass.
            assertSame(name, entry.getValue(), command.getClass());
            assertEquals(name, "17", command.getDetails().getCommandId());
            // OP_TIMEOUT "5" is read as seconds and comes back as 5000 milliseconds.
            assertEquals(name, 5000L, command.getTimeoutMillis());
            assertEquals(name, "1", command.getActions().get(0).getSetVars().get(0).getValue());

            // Writing through the AriaCommand type makes Gson use the registered serializer rather
            // than plain reflection on the subclass.
            String written = gson.toJson(command, AriaCommand.class);
            AriaCommand<?> again = gson.fromJson(written, AriaCommand.class);
            assertSame(name, entry.getValue(), again.getClass());
            // The read-back copy keeps the name, step id, command id and GOTO target.
            assertEquals(name, name, again.getCommand());
            assertEquals(name, "S1", again.getStepId());
            assertEquals(name, "17", again.getDetails().getCommandId());
            assertEquals(name, "NEXT", again.getActions().get(0).getGoTo());
            // a copy keeps its class, so a copied command writes back under its own name
            assertSame(name, entry.getValue(), command.copy().getClass());
        }
    }

    @Test
    public void unknownCommandReadsAsNullAndCannotBeWritten() {
        // The unknown command comes first, so this also shows reading goes on past it to NO_OP.
        ResponseMessage response = gson.fromJson(reply(command("NO_SUCH_CMD"), command("NO_OP")), ResponseMessage.class);
        // The processor answers a null command with ERROR_PROCESSING and a new init.
        assertNull(response.getBody().get(0));
        // The null sits at index 0 and the NO_OP at index 1.
        assertTrue(response.getBody().get(1) instanceof NoOpCommand);

        AriaCommand<?> command = response.getBody().get(1);
        // Renaming a known command gives an object whose name has no class to write under.
        command.setCommand("NO_SUCH_CMD");
        try {
            gson.toJson(command, AriaCommand.class);
            fail("an unknown command must not be written");
        } catch (RuntimeException expected) {
            // The exception's message must name the unknown command.
            assertTrue(expected.getMessage().contains("NO_SUCH_CMD"));
        }
    }
}
