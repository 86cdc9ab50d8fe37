/*
 * Loads the working keys sent by the host into the crypto device's key manager, one KeyType at a
 * time in a fixed order. The reply is OK or the error code of the first key the manager refuses.
 * Each key arrives as a hex string; save() skips absent keys and converts the rest to bytes.
 */
package com.sdk.common.messages.aria.commands;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.BaseKeyManager;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyParams;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyType;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.ErrorCode;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.messages.aria.common.TimeoutConstants;
import com.sdk.common.messages.aria.details.LoadKeysCommandDetails;
import com.sdk.common.messages.terminal.LoadKeysMessage;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.processing.transactioncontext.CommandExecutorTransactionContext;

import codec.HexConverter;

/**
 * LOAD_KEYS: stores each working key the host sent (hex, as the key store takes it). The first
 * key the store refuses ends the command with its error code.
 */
public class LoadKeysCommand extends AriaCommand<LoadKeysCommandDetails> {

    public LoadKeysCommand(LoadKeysCommand other) {
        super(other);
    }

    /**
     * A null or empty hex string means the key was not sent, so saveKey is not called for that
     * type.
     */
    private void save(BaseKeyManager keyManager, KeyType keyType, String hexKey) throws CryptoDeviceException {
        if (hexKey != null && !hexKey.isEmpty()) {
            keyManager.saveKey(new KeyParams(keyType, HexConverter.hexToBytes(hexKey)));
        }
    }

    @Override
    public TerminalMessage execute(StateRouter stateRouter, CommandExecutorTransactionContext context) {
        TerminalMessage message = new LoadKeysMessage();
        message.setCommandId(details.getCommandId());
        message.setTerminalSN(AbstractTerminal.getInstance().getSN());

        BaseKeyManager keyManager = AbstractTerminal.getInstance().getCryptoDevice().getKeyManager();
        // The order is MMAC, MPIN, SMAC, SPIN, DK. A refusal stops the rest and does not undo
        // earlier saves. For example, if SMAC fails, MMAC and MPIN stay stored and SPIN and DK are
        // never tried.
        try {
            save(keyManager, KeyType.MMAC, details.getMmac());
            save(keyManager, KeyType.MPIN, details.getMpin());
            save(keyManager, KeyType.SMAC, details.getSmac());
            save(keyManager, KeyType.SPIN, details.getSpin());
            save(keyManager, KeyType.DK, details.getDk());
            message.setErrorCode(ErrorCode.Code.ERROR_OK.code());
        } catch (CryptoDeviceException e) {
            // The reply takes the device's own error code instead of OK.
            message.setErrorCode(e.getErrorCode().code());
        }
        return message;
    }

    @Override
    public AriaCommand copy() {
        return new LoadKeysCommand(this);
    }

    @Override
    public long getTimeout() {
        // Uses the key-load timeout constant rather than 0.
        return TimeoutConstants.KEY_LOAD_TIMEOUT_MS;
    }
}
