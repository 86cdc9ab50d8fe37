/*
 * Starts a firmware download through the FirmwareDownloader singleton with the file, hash and
 * parsed size from the details, then reports a status code in a SuccessMessage. The status read
 * before the request is the one reported; it is read again after the request only when it was
 * null. A SUCCESS status is swapped for the terminal's install state.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.torrovik.common.ModuleCode;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.messages.aria.details.UpdateSWCommandDetails;
import com.sdk.common.messages.terminal.SuccessMessage;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.processing.transactioncontext.CommandExecutorTransactionContext;

public class UpdateSwCommand extends AriaCommand<UpdateSWCommandDetails> {

    public UpdateSwCommand(final UpdateSwCommand updateSwCommand) {
        super(updateSwCommand);
    }

    /**
     * Any parse failure, including a null or non-numeric size, gives 0; "2048" gives 2048 and
     * "abc" gives 0.
     */
    private long parseLongOrZero() {
        long result = 0;
        try {
            result = Long.parseLong(details.getSize());
        } catch (Exception e) {
            // just return 0
        }
        return result;
    }

    @Override
    public TerminalMessage execute(
            final StateRouter stateRouter,
            final CommandExecutorTransactionContext context
    ) {
        Context appContext = stateRouter.getGlobalManager().getContextHolder().getContext();

        TerminalMessage response = new SuccessMessage();
        response.setCommandId(details.getCommandId());
        response.setTerminalSN(AbstractTerminal.getInstance().getSN());
        // Read before requestDownload, so it describes the downloader's state prior to this
        // request.
        ErrorCode status = com.sdk.common.FirmwareDownloader.getInstance().getStatus();

        com.sdk.common.FirmwareDownloader.getInstance().requestDownload(appContext, details.getFile(), details.getHash(), parseLongOrZero());

        if (status == null) {
            status = com.sdk.common.FirmwareDownloader.getInstance().getStatus();
        }

        // The test is by identity, so DOWNLOAD_IN_QUEUE and ERROR_DOWNLOAD_RESTARTED, which share
        // value 0, are reported as they are.
        if (status == UpdateSwResultCode.SUCCESS) {
            status = AbstractTerminal.getInstance().getInstallState();
        }
        response.setErrorCode(status.code());

        return response;
    }

    @Override
    public AriaCommand copy() {
        return new UpdateSwCommand(this);
    }

    @Override
    public long getTimeout() {
        return 0;
    }

    /**
     * Several constants share a value; code() is module value * 1000 + value, so all three
     * zero-valued constants give the same code string.
     */
    public enum UpdateSwResultCode implements ErrorCode {
        SUCCESS(0),
        DOWNLOAD_IN_QUEUE(0),
        DOWNLOAD_IN_QUEUE_BUT_NOT_START(1),
        DOWNLOAD_IN_PROGRESS(2),
        ERROR_DOWNLOADED_INCORRECT_HASH(100),
        ERROR_DOWNLOADED_INCORRECT_FILE(101),
        ERROR_DOWNLOAD_RESTARTED(0);

        private final int code;

        UpdateSwResultCode(final int code) {
            this.code = code;
        }

        /**
         * Returns the first constant in declaration order whose value matches, so 0 always maps to
         * SUCCESS; an unknown value returns null.
         */
        static UpdateSwResultCode lookup(final int code) {
            final UpdateSwResultCode[] errorCodes = UpdateSwResultCode.values();
            for (final UpdateSwResultCode errorCode : errorCodes) {
                if (errorCode.getValue() == code) {
                    return errorCode;
                }
            }
            return null;
        }

        @Override
        public ModuleCode getModuleCode() {
            return ModuleCode.MODULE_UPGRADE_SW;
        }

        @Override
        public int getValue() {
            return code;
        }

        @Override
        public String code() {
            return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
        }

    }

}
