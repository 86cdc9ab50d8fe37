/*
 * Checks whether data from the command is on a stop list. execute reads the list name, the data
 * and the match method from the details and looks the data up in the stop-list table. It returns a
 * StopListCheckMessage whose code is FOUND_STOP_LIST on a hit and ERROR_OK otherwise.
 */
package com.sdk.common.messages.aria.commands;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.ModuleCode;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.messages.aria.details.ListDataCommandDetails;
import com.sdk.common.messages.terminal.StopListCheckMessage;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.processing.transactioncontext.CommandExecutorTransactionContext;
import com.sdk.common.services.DatabaseService;
import com.sdk.common.utils.MacCalculator;
import com.sdk.common.utils.database.room.stoplist.StopListDao;
import codec.HexConverter;

public class StopListCheckCommand extends AriaCommand<ListDataCommandDetails> {

    public StopListCheckCommand(AriaCommand other) {
        super(other);
    }

    @Override
    public StopListCheckCommand copy() {
        return new StopListCheckCommand(this);
    }

    @Override
    public long getTimeout() {
        // 5 * 60 * 1000 = 300000.
        return 5 * 60 * 1000;
    }

    @Override
    public TerminalMessage execute(  StateRouter stateRouter, CommandExecutorTransactionContext ctx) {

        TerminalMessage msg = new StopListCheckMessage();
        msg.setErrorCode(ErrorCode.Code.ERROR_OK.code());
        StopListDao stopListDao = DatabaseService.getInstance().getService().getStopListDao();

        ListDataCommandDetails listDataDetails = getDetails();
        ListDataCommandDetails.HashMethod method = listDataDetails.getMethod();

        String data = listDataDetails.getData();
        String list = (( ListDataCommandDetails )details ).getList();

        // SHA256 hashes the data and searches the named list by its hex digest, while STR_PREFIX
        // passes the raw data to findByPrefix for that list. A method matched by neither case
        // leaves ERROR_OK.
        switch( method ) {
            case SHA256:
                byte sb[] = MacCalculator.sha256(data);
                // Any non-null row from the DAO counts as a match and ends the check early.
                if (stopListDao.findByHash(list, HexConverter.bytesToHex(sb)) != null) {
                    msg.setErrorCode(StopListErrorCode.FOUND_STOP_LIST.code());
                    return msg;
                }
                break;
            case STR_PREFIX:
                if (stopListDao.findByPrefix(list, data) != null) {
                    msg.setErrorCode(StopListErrorCode.FOUND_STOP_LIST.code());
                    return msg;
                }
                break;
        }

        return msg;
    }

    enum StopListErrorCode implements ErrorCode {
        FOUND_STOP_LIST(1);
        private final int value;

        StopListErrorCode(int value) {
            this.value = value;
        }

        @Override
        public ModuleCode getModuleCode() {
            return ModuleCode.MODULE_CHECK_STOP_LIST;
        }

        @Override
        public int getValue() {
            return value;
        }

        @Override
        public String code() {
            // The code is the module value times 1000 plus 1, so a module valued 42 would give
            // "42001".
            return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
        }
    }
}
