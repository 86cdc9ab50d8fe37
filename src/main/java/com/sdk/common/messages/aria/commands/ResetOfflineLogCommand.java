/*
 * Resets the offline transaction log and reports its state. execute first stores the link key from
 * the details as the LOG key in the terminal crypto device and returns its check value. It then
 * clears the log table, writes a fresh batch id and resets the receipt counter to "1". Finally it
 * builds a text report of the log and stop lists, which is shown on screen, printed, or both,
 * depending on the build flavour. buildLogReport produces the report text, showCheckValue shows it
 * as a form, and buildOption wraps a single parameter into a form option.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.BaseKeyManager;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyParams;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyType;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.cardterminal.hal.exception.printer.PrintException;
import com.torrovik.common.ErrorCode;
import com.sdk.common.AppConfig;
import com.sdk.common.Translator;
import com.sdk.common.entities.Option;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.messages.aria.common.ActivityCommand;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.messages.aria.details.LinkKeyCommandDetails;
import com.sdk.common.messages.aria.entities.KeyValueEntry;
import com.sdk.common.messages.terminal.ResetOfflineLogMessage;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.processing.transactioncontext.CommandExecutorTransactionContext;
import com.sdk.common.services.DatabaseService;
import com.sdk.common.utils.ErrorFormBuilder;
import com.sdk.common.utils.TextFormatter;
import com.sdk.common.utils.database.preferences.recept.ReceiptPreferences;
import com.sdk.common.utils.database.room.logtrx.LogTrxDao;
import com.sdk.common.utils.database.room.stoplist.StopListDao;
import codec.HexConverter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class ResetOfflineLogCommand extends AriaCommand<LinkKeyCommandDetails> implements ActivityCommand {

    public ResetOfflineLogCommand(AriaCommand other) {
        super(other);
    }

    @Override
    public ResetOfflineLogCommand copy() {
        return new ResetOfflineLogCommand(this);
    }

    @Override
    public long getTimeout() {
        return 0L;
    }

    @Override
    public TerminalMessage execute(  final StateRouter stateRouter, CommandExecutorTransactionContext ctx) {

        Context context = stateRouter.getGlobalManager().getContextProvider().getContext();
        ResetOfflineLogMessage msg = new ResetOfflineLogMessage();
        msg.setErrorCode(ErrorCode.Code.ERROR_OK.code());
        msg.setCommandId(details.getCommandId());
        msg.setTerminalSN(AbstractTerminal.getInstance().getSN());

        // Without a non-empty hex link key, the key store is left untouched and the KCV is
        // reported as "000000".
        if(getDetails() != null && getDetails().getLinkKey() != null && !getDetails().getLinkKey().isEmpty()){
            try {
                BaseKeyManager keyManager = AbstractTerminal.getInstance().getCryptoDevice().getKeyManager();
                keyManager.saveKey(new KeyParams(KeyType.LOG, HexConverter.hexToBytes(getDetails().getLinkKey()) ));
                // The KCV is queried separately after saving, passing only the LOG key type.
                String kcv = keyManager.getKeyKcvStr(new KeyParams(KeyType.LOG, null));
                msg.setKcv(kcv);
            }
            catch (CryptoDeviceException e) {
                msg.setKcv( "000000" );
                msg.setErrorCode(e.getErrorCode().code());
                ErrorFormBuilder ef = new ErrorFormBuilder(e, 5000);
                ef.show();
            }
        }
        else{
            msg.setKcv( "000000" );
        }

        // Генерируем batch_id
        String batchId = UUID.randomUUID().toString().replaceAll("-", "");
        KeyValueEntry batch = new KeyValueEntry(null, "BATCH_ID", batchId);
        // The log is emptied before the new BATCH_ID entry is inserted, so the insert survives the
        // reset.
        DatabaseService.getInstance().getService().getLogTrxDao().deleteAll();

        // сохранить новый batch_id
        DatabaseService.getInstance().getService().getLogTrxDao().insert(batch);
        ReceiptPreferences.getInstance().saveReceiptNo(context, "1");

        // отобразить и распечатать состояние стоп-листов и лога платежей

        try {
            StopListDao stopListDao = DatabaseService.getInstance().getService().getStopListDao();

            String message = TextFormatter.alignPair(Translator.getInstance().get("STOP_LISTS"), Translator.getInstance().get("IS_MISSING"), 32)+"\r\n";
            String noStopLists = "================================\r\n"+message+"================================\r\n" ;

            // The report is built after the clear and insert above, so the operation count
            // reflects the log as it stands after the reset.
            String report = buildLogReport(stopListDao);

            List<?> mfStopLists = stopListDao.getAll();

            // The Emulator flavour only displays the text on screen. Other flavours print it, and
            // also show the short message on screen when no stop lists exist.
            if(AppConfig.getFlavor().equals("Emulator")){

                if(mfStopLists == null || mfStopLists.isEmpty()) {
                    showCheckValue(stateRouter, message);
                }else{
                    showCheckValue(stateRouter, report);
                }

            }else {

                if (mfStopLists == null || mfStopLists.isEmpty()) {
                    showCheckValue(stateRouter, message);

                    // The printed slip frames the message between rule lines, while the screen
                    // gets the bare message.
                    AbstractTerminal.getInstance().getPrinter().print(context, noStopLists);

                } else {

                    AbstractTerminal.getInstance().getPrinter().print(context, report);
                }

            }

        }catch (PrintException e){

        }

        return msg;
    }

    /**
     * Shows form 189 asynchronously with a single "check" option whose CHECK_VALUE parameter
     * carries the text, so execute does not wait for the form.
     */
    private void showCheckValue(  final StateRouter stateRouter,  final String message) {
        List<Option> optionList = new ArrayList<>();
        optionList.add( buildOption("check", new Option.Params() {{
            setParamId("CHECK_VALUE");
            setValue(message);
        }}));

        stateRouter.getPaymentLogic().getTerminalFragmentLogic().showFormAsync(189, optionList);
    }

    /**
     * Lays out the report for a 32-column slip. It starts with the title and the current date,
     * each padded with '-'. Next comes either the operation count (when count() > 0) or two "log
     * empty" lines, then the stop-list update time or a missing notice, and finally a closing
     * rule.
     */
    private String buildLogReport(StopListDao stopListDao) {
        LogTrxDao logTrxDao = DatabaseService.getInstance().getService().getLogTrxDao();
        StringBuilder result = new StringBuilder();
        String lastCallTime = stopListDao.getLastUpdateTime();
        int logCount = logTrxDao.count();

        result.append(TextFormatter.padWith("RESET OFFLINE LOG", '-', 32)).append("\r\n")
                .append(TextFormatter.padWith(new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(System.currentTimeMillis())), '-', 32)).append("\r\n");

        if (logCount > 0) {
            result.append(TextFormatter.alignPair(Translator.getInstance().get("OPERATION_COUNT"), String.valueOf(logCount), 32)).append("\r\n");
        } else {
            result.append(Translator.getInstance().get("ALL_OPERATION_ARE_UPLOADED")).append("\r\n")
                    .append(Translator.getInstance().get("LOG_IS_EMPTY")).append("\r\n");
        }

        if (lastCallTime == null) {
            result.append(TextFormatter.alignPair(Translator.getInstance().get("STOP_LISTS"), Translator.getInstance().get("IS_MISSING"), 32)).append("\r\n");
        } else {
            // The stored update time must be decimal epoch milliseconds, because Long.parseLong
            // throws NumberFormatException otherwise.
            long longTime = Long.parseLong(lastCallTime);
            result.append(TextFormatter.alignPair(Translator.getInstance().get("STOP_LISTS"),
                    new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(longTime)), 32)).append("\r\n");
        }
        result.append("================================\r\n");
        return result.toString();
    }


    private Option buildOption(  final String id, final Option.Params param) {

        Option option = new Option();
        // With an application id of "a.b" and an id of "check", the control id becomes
        // "a.b:id/check".
        option.setControlId(AppConfig.getApplicationId() + ":id/" + id);

        option.setParams(new ArrayList<Option.Params>(){{
            add(param);
        }});

        return option;
    }
}
