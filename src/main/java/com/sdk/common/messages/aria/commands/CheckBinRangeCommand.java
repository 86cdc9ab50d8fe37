/*
 * Answers a terminal request asking whether a card number falls inside any of the BIN ranges in
 * the command details. execute calls matchesAnyRange, which walks the ranges and stops at the
 * first one that isInRange accepts. It then turns that boolean into either ERROR_OK or this
 * module's CHECK_BIN_IS_NOT_SUCCESS code in a CheckBinRangeMessage.
 */
package com.sdk.common.messages.aria.commands;

import android.util.Log;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.ModuleCode;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.messages.aria.details.CheckBinRangeCommandDetails;
import com.sdk.common.messages.terminal.CheckBinRangeMessage;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.processing.transactioncontext.CommandExecutorTransactionContext;

import java.math.BigInteger;
import java.util.List;

public class CheckBinRangeCommand extends AriaCommand<CheckBinRangeCommandDetails> {
    public CheckBinRangeCommand(AriaCommand other) {
        super(other);
    }

    /**
     * An empty range list yields false, so the reply carries the not-success code.
     */
    private boolean matchesAnyRange() {
        List<CheckBinRangeCommandDetails.Range> ranges = getDetails().getRanges();
        String pan = getDetails().getPan();

        for (CheckBinRangeCommandDetails.Range range : ranges) {
            if (isInRange(pan, range)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The PAN must have exactly the range's stated digit count and lie within low..high inclusive,
     * compared as whole numbers rather than prefixes. For example, PAN 4111111111111111 with
     * length 16, low 4000000000000000 and high 4999999999999999 passes. The same PAN against
     * six-digit bounds 400000..499999 fails because it is far above high.
     */
    private boolean isInRange(String pan, CheckBinRangeCommandDetails.Range range) {
        try {
            BigInteger panBi = new BigInteger(pan);

            int length = Integer.parseInt(range.getLength());
            BigInteger bilow = new BigInteger(range.getRangeLow());
            BigInteger bihigh = new BigInteger(range.getRangeHigh());

            // Length is checked on the string, so leading zeros count toward it.
            if (pan.length() != length) {
                return false;
            }
            if (panBi.compareTo(bilow) < 0) {
                return false;
            }
            if (panBi.compareTo(bihigh) > 0) {
                return false;
            }

            return true;
        } catch (Exception e) {
            Logger.instance().e(canonicalClassName, Log.getStackTraceString(e));
        }

        return false;
    }

    @Override
    public TerminalMessage execute(StateRouter router, CommandExecutorTransactionContext transactionContext) {
        CheckBinRangeMessage commandRes = new CheckBinRangeMessage();
        if (matchesAnyRange()) {
            commandRes.setErrorCode(ErrorCode.Code.ERROR_OK.code());
        } else {
            commandRes.setErrorCode(CheckBinErrorCode.CHECK_BIN_IS_NOT_SUCCESS.code());
        }

        return commandRes;
    }

    @Override
    public CheckBinRangeCommand copy() {
        return new CheckBinRangeCommand(this);
    }

    @Override
    public long getTimeout() {
        // 300000 ms, five minutes.
        return 5 * 60 * 1000L;
    }

    enum CheckBinErrorCode implements ErrorCode {
        CHECK_BIN_IS_NOT_SUCCESS(1);

        private final int code;

        CheckBinErrorCode(int code) {
            this.code = code;
        }

        @Override
        public ModuleCode getModuleCode() {
            return ModuleCode.MODULE_COMMAND_CHECK_BIN_RANGE;
        }

        @Override
        public int getValue() {
            return code;
        }

        @Override
        public String code() {
            // Combines the codes as module value times 1000 plus this code, so a module value of 7
            // would give "7001".
            return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
        }
    }
}
