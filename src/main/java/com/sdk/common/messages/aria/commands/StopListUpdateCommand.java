/*
 * Synchronises the stop lists stored for one supplier with the lists named in the command, then
 * reports the result and shows a service receipt. execute checks for a missing list, then runs
 * updateStopLists, fillStopListResponse and printReceipt in that order: the second reads back the
 * rows the first wrote, and the third prints the statusMessage text the first left behind.
 * Per-list failures in updateStopLists only overwrite the reply's error code, so processing goes
 * on and the last failure reported wins. The reply is returned after the result form has been
 * requested.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;
import android.util.Log;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.printer.PrintException;
import com.torrovik.common.ErrorCode;
import com.torrovik.common.ModuleCode;
import com.torrovik.common.BaseException;
import com.torrovik.common.utils.FilesUtils;
import com.torrovik.common.utils.JSONUtils;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.AppConfig;
import com.sdk.common.Translator;
import com.sdk.common.entities.Option;
import com.sdk.common.entities.StopListData;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.messages.aria.common.ActivityCommand;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.messages.aria.details.SupplierListCommandDetails;
import com.sdk.common.messages.aria.entities.AriaListEntry;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.messages.terminal.UpdateStopListsMessage;
import com.sdk.common.processing.transactioncontext.CommandExecutorTransactionContext;
import com.sdk.common.services.DatabaseService;
import com.sdk.common.services.aria.AriaHttpService;
import com.sdk.common.utils.TextFormatter;
import com.sdk.common.utils.database.room.logtrx.LogTrxDao;
import com.sdk.common.utils.database.room.stoplist.StopListDao;
import com.sdk.common.utils.database.room.stoplist.StopListEntity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class StopListUpdateCommand extends AriaCommand<SupplierListCommandDetails> implements ActivityCommand {

    /**
     * Before-update receipt section; updateStopLists rewrites it per server list and buildReceipt
     * reads it, so only the last list's state reaches the receipt.
     */
    private String statusMessage = "";

    public StopListUpdateCommand(AriaCommand other) {
        super(other);
    }

    /**
     * A unique code identifying the error that occurred
     */
    enum StopListErrorCode implements ErrorCode {

        STOP_LISTS_IS_NULL(1),

        NETWORK_ERROR(2),

        READ_FILE_EXCEPTION(3),

        UNZIP_EXCEPTION(4);

        private final int code;

        StopListErrorCode(int code) {
            this.code = code;
        }

        @Override
        public ModuleCode getModuleCode() {
            return ModuleCode.MODULE_UPDATE_STOP_LISTS;
        }

        @Override
        public int getValue() {
            return code;
        }

        @Override
        public String code() {
            // Module value times 1000 plus the local code; for a module value of 12,
            // READ_FILE_EXCEPTION becomes "12003".
            return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
        }
    }

    /**
     * Keys stored rows by supplier and list type. Deletions from the downloaded files go to the
     * DAO at once, while added entries are collected and inserted in one batch after every list
     * has been handled.
     */
    private void updateStopLists(Context context, StopListDao StopListDao, UpdateStopListsMessage response) {
        List<StopListEntity> stopListDatabaseObjectsDB;
        List<StopListEntity> databaseObjectsToUpdate = new ArrayList<>();
        String zipFileName = "stop_list.new";
        long latestUpdate;
        // Only this supplier's rows are read; they serve both the removal check and each list's
        // update-time lookup.
        stopListDatabaseObjectsDB = StopListDao.findBySupplier(details.getSupplier());
        // When this supplier has no stored rows, its rows are cleared; other suppliers' rows stay.
        if (stopListDatabaseObjectsDB.isEmpty()) {
            StopListDao.deleteBySupplier(details.getSupplier());
        } else {
            // stopListDatabaseObjectsDB still holds the rows deleted here, but findLatestUpdate
            // only matches types the server still lists, so those rows are never picked.
            removeMissingStopLists(stopListDatabaseObjectsDB, details.getLists(), StopListDao);
        }
        String privateAppPath = context.getFilesDir().getAbsolutePath();
        for (AriaListEntry stopList : details.getLists()) {
            // 0 means no stored row of this type, which selects the IS_MISSING wording below
            // instead of a formatted date.
            latestUpdate = findLatestUpdate(stopList, stopListDatabaseObjectsDB);
            Boolean result = null;
            File filesDir = null;

            if (latestUpdate == 0) {
                statusMessage = Translator.getInstance().get("STOP_LISTS_BEFORE") + "\r\n" +
                        TextFormatter.alignPair(Translator.getInstance().get("UPDATE"),
                                Translator.getInstance().get("IS_MISSING"), 32) + "\r\n";
            } else {
                statusMessage = Translator.getInstance().get("STOP_LISTS_BEFORE") + "\r\n" +
                        TextFormatter.alignPair(Translator.getInstance().get("UPDATE"),
                                new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(latestUpdate)), 32) + "\r\n";
            }

            // A list is downloaded only when its stored time differs from the server's lastUpdate;
            // when they match, result stays null and the list is skipped without an error.
            if (latestUpdate != stopList.getLastUpdate()) {
                filesDir = new File(privateAppPath, "conffiles");
                try {
                    // A BaseException leaves result null, so the list is skipped and the network
                    // error code is set.
                    result = AriaHttpService.INSTANCE.downloadFile(context, details.getSupplier(), stopList.getType(), latestUpdate, filesDir.getAbsolutePath(), zipFileName);
                } catch (BaseException ioException) {
                    Logger.instance().e(TAG, Log.getStackTraceString(ioException));
                    response.setErrorCode(StopListErrorCode.NETWORK_ERROR.code());
                }
            }

            // true means the zip was fetched; false is reported as a network error.
            if (result != null) {
                if (result) {
                    String destDir = "unzip";
                    try {
                        File src = FilesUtils.getFile(context, "conffiles", zipFileName);
                        String dest = "conffiles/" + destDir;
                        // The earlier extraction folder is deleted first so files unpacked for a
                        // previous list are not parsed again.
                        FilesUtils.deleteFile(context, "conffiles", destDir);
                        if (FilesUtils.unzip(context, src, dest)) {
                            // filesDir is set here, since result is only non-null after the
                            // download branch assigned it.
                            File[] files = new File(filesDir.getAbsolutePath(), destDir).listFiles();
                            for (int i = 0; i < files.length; i++) {
                                String line;
                                // The reader is closed in finally so a read failure, which becomes
                                // READ_FILE_EXCEPTION, does not leave it open.
                                BufferedReader reader = new BufferedReader(FilesUtils.getFileReader(context, dest, files[i].getName()));
                                StringBuilder sb = new StringBuilder();
                                try {
                                    // Lines are joined with no separator, so each file is parsed
                                    // as one JSON text.
                                    while ((line = reader.readLine()) != null) {
                                        sb.append(line);
                                    }
                                } finally {
                                    reader.close();
                                }

                                StopListData sl = JSONUtils.fromJSON(sb.toString(), StopListData.class);
                                // When fromJSON returns null the file is skipped without setting
                                // an error code.
                                if (sl != null) {
                                    if (sl.getDeleted() != null) {
                                        for (int o = 0; o < sl.getDeleted().size(); o++) {
                                            StopListDao.deleteStopList(sl.getDeleted().get(o));
                                        }
                                    }
                                    if (sl.getAdded() != null) {
                                        // One timestamp per file, shared by every row added from
                                        // it.
                                        long time = System.currentTimeMillis();
                                        for (int o = 0; o < sl.getAdded().size(); o++) {
                                            // Each row records the supplier, the server's
                                            // lastUpdate for this list, the file timestamp, the
                                            // list type and the added entry.
                                            StopListEntity stopList_DB = new StopListEntity(
                                                    details.getSupplier(),
                                                    stopList.getLastUpdate(),
                                                    time,
                                                    stopList.getType(),
                                                    sl.getAdded().get(o));
                                            databaseObjectsToUpdate.add(stopList_DB);
                                        }
                                    }
                                }
                            }
                        } else {
                            // Unzip and read failures set a code and move on to the next server
                            // list.
                            response.setErrorCode(StopListErrorCode.UNZIP_EXCEPTION.code());
                        }
                    } catch (IOException ioException) {
                        response.setErrorCode(StopListErrorCode.READ_FILE_EXCEPTION.code());
                    }
                } else {
                    response.setErrorCode(StopListErrorCode.NETWORK_ERROR.code());
                }
            }
        }
        if (!databaseObjectsToUpdate.isEmpty()) {
            // Single batch insert after all lists; nothing is written when no file added entries.
            StopListDao.insertAll(databaseObjectsToUpdate);
        }
    }

    /**
     * Deletes by id every stored list whose id matches none of the server lists. Server lists
     * absent from the stored rows are left alone.
     */
    private void removeMissingStopLists(List<StopListEntity> stopListDatabaseObjectsDB, List<AriaListEntry> stopListServer, StopListDao StopListDao) {
        for (int g = 0; g < stopListDatabaseObjectsDB.size(); g++) {
            boolean isDelete = true;
            for (int i = 0; i < stopListServer.size(); i++) {
                if (stopListServer.get(i).getType().equals(stopListDatabaseObjectsDB.get(g).getStopListId())) {
                    isDelete = false;
                }
            }
            if (isDelete) {
                // Server lists [A, B] with stored ids A and C: only C is deleted.
                StopListDao.deleteStopListById(stopListDatabaseObjectsDB.get(g).getStopListId());
            }
        }
    }

    /**
     * Returns the largest update time among stored rows whose id equals the entry's type, or 0
     * when none match; rows for A at 100 and 250 give 250.
     */
    private long findLatestUpdate(AriaListEntry stopList, List<StopListEntity> stopListDatabaseObjectsDB) {
        long latestUpdate = 0;
        for (int k = 0; k < stopListDatabaseObjectsDB.size(); k++) {
            if (stopListDatabaseObjectsDB.get(k).getStopListId().equals(stopList.getType())
                    && latestUpdate < stopListDatabaseObjectsDB.get(k).getUpdateTime()) {
                latestUpdate = stopListDatabaseObjectsDB.get(k).getUpdateTime();
            }
        }
        return latestUpdate;
    }

    /**
     * Re-reads the supplier's rows after updateStopLists and reports each distinct stored id once
     * with its latest update time; rows A at 100, A at 250 and B at 50 give entries (250, A) and
     * (50, B).
     */
    private void fillStopListResponse(UpdateStopListsMessage response, StopListDao StopListDao) {
        SupplierListCommandDetails supplier = new SupplierListCommandDetails();
        List<StopListEntity> stopListDatabaseObjectsDB = StopListDao.findBySupplier(details.getSupplier());
        List<AriaListEntry> list = new ArrayList<>();
        for (int k = 0; k < stopListDatabaseObjectsDB.size(); k++) {
            boolean listed = false;
            for (AriaListEntry entry : list) {
                if (entry.getType().equals(stopListDatabaseObjectsDB.get(k).getStopListId())) {
                    listed = true;
                }
            }
            if (!listed) {
                // The probe only carries the stored id into findLatestUpdate; its 0L time is never
                // read.
                AriaListEntry probe = new AriaListEntry(0L, stopListDatabaseObjectsDB.get(k).getStopListId());
                list.add(new AriaListEntry(
                        findLatestUpdate(probe, stopListDatabaseObjectsDB),
                        stopListDatabaseObjectsDB.get(k).getStopListId()));
            }
        }
        supplier.setSupplier(details.getSupplier());
        supplier.setLists(list);
        response.setStopLists(supplier);
    }

    /**
     * Builds a 32-column receipt: header lines, the current date, the logged transaction count,
     * the before text from statusMessage, then the after section.
     */
    private String buildReceipt(StopListDao StopListDao) {
        LogTrxDao logTrxDao = DatabaseService.getInstance().getService().getLogTrxDao();
        // getAll covers every supplier, so the after section can show a time even when this
        // supplier has no rows.
        List<StopListEntity> stopListDatabaseObjectsDB = StopListDao.getAll();
        String StopListsAfterText = Translator.getInstance().get("STOP_LISTS_AFTER");
        String isMissing = Translator.getInstance().get("IS_MISSING");
        String updateText = Translator.getInstance().get("UPDATE");
        StringBuilder receipt = new StringBuilder();
        receipt.append(TextFormatter.padWith(Translator.getInstance().get("SERVICE_RECEIPT"), '=', 32)).append("\r\n");
        receipt.append(TextFormatter.padWith("UPDATE STOP LISTS", '-', 32)).append("\r\n");
        receipt.append(TextFormatter.padWith(new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(System.currentTimeMillis())), '-', 32)).append("\r\n");
        receipt.append(Translator.getInstance().get("OPERATION_COUNT_AT")).append("\r\n");
        receipt.append(TextFormatter.alignPair(Translator.getInstance().get("LOG_BEFORE_RECONCILIATION"), String.valueOf(logTrxDao.getCount()), 32)).append("\r\n");
        receipt.append(statusMessage);
        // No rows for any supplier prints IS_MISSING in the after section.
        if (stopListDatabaseObjectsDB.isEmpty()) {
            receipt.append(StopListsAfterText).append("\r\n");
            receipt.append(TextFormatter.alignPair(updateText, isMissing, 32)).append("\r\n");
            receipt.append("\r\n");
        } else {
            // The DAO gives the time as a string of milliseconds; null or empty falls back to now,
            // and a non-numeric value makes Long.parseLong throw NumberFormatException, which
            // neither printReceipt nor execute catches.
            String lastUpdateTime = StopListDao.getLastUpdateTime();
            long time = System.currentTimeMillis();
            if (lastUpdateTime != null && !lastUpdateTime.isEmpty()) {
                time = Long.parseLong(lastUpdateTime);
            }
            receipt.append(StopListsAfterText).append("\r\n");
            receipt.append(TextFormatter.alignPair(updateText,
                    new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(time)), 32)).append("\r\n");
            receipt.append("\r\n");
        }
        return receipt.toString();
    }

    /**
     * On the Emulator flavor the receipt text is shown as a second form option instead of printed.
     * A PrintException is logged and the result form is still shown, without the receipt.
     */
    private void printReceipt(StateRouter stateRouter, Context context, StopListDao StopListDao) {
        // Declared outside the try so the catch can still show what was collected; after a print
        // failure that is only the uploaded-message option.
        List<Option> options = new ArrayList<>();
        try {
            String receipt = buildReceipt(StopListDao);
            options.add(createOption(
                    "check",
                    new Option.Params() {{
                        setParamId("CHECK_VALUE");
                        setValue(Translator.getInstance().get("STOP_LISTS_WAS_UPLOADED"));
                    }}
            ));

            // Flavor check is an exact, case-sensitive string match.
            if (AppConfig.getFlavor().equals("Emulator")) {
                options.add(createOption(
                        "check",
                        new Option.Params() {{
                            setParamId("CHECK_VALUE");
                            setValue(receipt);
                        }}
                ));
            } else {
                AbstractTerminal.getInstance().getPrinter().print(context, receipt);
            }

            // Form 189 with a 30 s timeout, shown on both the print and the emulator path.
            stateRouter.getPaymentLogic().getTerminalFragmentLogic().showFormWithResult(
                    189,
                    options,
                    30000L // 30 seconds
            );
        } catch (PrintException e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            stateRouter.getPaymentLogic().getTerminalFragmentLogic().showFormWithResult(
                    189,
                    options,
                    30000L // 30 seconds
            );
        }
    }

    /**
     * Control id gets the application id and ":id/" prefix, as in "<appId>:id/check", with the one
     * given param.
     */
    private Option createOption(
            String controlId,
            Option.Params param
    ) {
        Option option = new Option();
        option.setControlId(AppConfig.getApplicationId() + ":id/" + controlId);
        option.setParams(new ArrayList<Option.Params>() {{
            add(param);
        }});
        return option;
    }

    @Override
    public TerminalMessage execute(StateRouter stateRouter, CommandExecutorTransactionContext ctx) {
        Context context = stateRouter.getGlobalManager().getTerminalManager().getContext();
        UpdateStopListsMessage response = new UpdateStopListsMessage();
        // Stamped first so the id and serial are present even on the early null-lists return.
        response.setCommandId(details.getCommandId());
        response.setTerminalSN(AbstractTerminal.getInstance().getSN());

        // Starts as success; only later failures overwrite it, and none reset it back.
        response.setErrorCode(ErrorCode.Code.ERROR_OK.code());
        if (details.getLists() == null) {
            // Missing lists end here: no database access, no response lists and no receipt.
            response.setErrorCode(StopListErrorCode.STOP_LISTS_IS_NULL.code());
            return response;
        }

        StopListDao StopListDao = DatabaseService.getInstance().getService().getStopListDao();

        updateStopLists(context, StopListDao, response);

        fillStopListResponse(response, StopListDao);
        printReceipt(stateRouter, context, StopListDao);

        return response;
    }

    @Override
    public long getTimeout() {
        // 300000 ms, five minutes.
        return 300000L;
    }

    @Override
    public StopListUpdateCommand copy() {
        // The copy starts with statusMessage empty, since only AriaCommand state passes through
        // the copy constructor.
        return new StopListUpdateCommand(this);
    }
}
