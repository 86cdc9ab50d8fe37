/*
 * Collects a PIN for a payment through a native routine, after preparing crypto state from the
 * payment details. execute first reads the DUKPT key serial number if DUKPT is on, stores a
 * supplied DK key and decrypts an encrypted PAN. Any failure in that step ends the command with an
 * error reply built by buildErrorMessage. Otherwise it passes amount, currency, PAN and prompt
 * data to the native EnterPin and stamps the result with command id and terminal serial. Under
 * DUKPT it also appends the KSN to a returned pin block and advances the KSN.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.torrovik.asap.utils.ByteUtils;
import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.cryptodevice.BaseCryptoDevice;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyParams;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyType;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.Tap2PhoneKeyParam;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.ErrorCode;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.AppConfig;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.messages.aria.common.TimeoutConstants;
import com.sdk.common.messages.aria.details.PaymentRequestCommandDetails;
import com.sdk.common.messages.terminal.EnterPinMessage;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.processing.transactioncontext.CommandExecutorTransactionContext;

public class EnterPinCommand extends AriaCommand<PaymentRequestCommandDetails> {
    static {
        System.loadLibrary("native4");
    }

    public EnterPinCommand(AriaCommand other) {
        super(other);
    }

    private native EnterPinMessage EnterPin(Context context, String amount, String currency, String pin, String msg, String promptMessage,
                                            String pan);

    /**
     * The encrypted PAN arrives as Base64 without line wraps. Tap2Phone builds use a
     * Tap2PhoneKeyParam with the IV left null, other builds a plain KeyParams; both use the
     * DEFAULT key.
     */
    private byte[] decryptPan(BaseCryptoDevice cryptoDevice, String encryptedPan) throws CryptoDeviceException {
        byte[] civ = null;
        if (AppConfig.isTap2Phone()) {
            return cryptoDevice.getKeyManager().decrypt(
                    new Tap2PhoneKeyParam(
                            KeyType.DEFAULT,
                            Base64.decode(encryptedPan, Base64.NO_WRAP),
                            civ,
                            false,
                            false,
                            null
                    ));
        } else {
            return cryptoDevice.getKeyManager().decrypt(
                    new KeyParams(
                            KeyType.DEFAULT,
                            Base64.decode(encryptedPan, Base64.NO_WRAP)));
        }
    }

    /**
     * Used for failures before PIN entry starts, so the reply has command id, serial and error
     * code but no pin block.
     */
    private TerminalMessage buildErrorMessage(ErrorCode errorCode) {
        EnterPinMessage message = new EnterPinMessage();
        message.setCommandId(getDetails().getCommandId());
        message.setTerminalSN(AbstractTerminal.getInstance().getSN());
        message.setErrorCode(errorCode.code());

        return message;
    }

    @Override
    public TerminalMessage execute(StateRouter router, CommandExecutorTransactionContext transactionContext) {
        Context context = router.getGlobalManager().getContextProvider().getContext();
        BaseCryptoDevice cryptoDevice = AbstractTerminal.getInstance().getCryptoDevice();

        String panStr = null;
        String ksn = null;
        ErrorCode errorCode = null;
        try {
            // The KSN is read before PIN entry, so the value appended later is the one read here,
            // not the advanced one.
            if (cryptoDevice.getDUKPTOperator().isEnableDUKPT()) {
                ksn = cryptoDevice.getDUKPTOperator().getKSNStr();
            }
            if (details.getDk() != null) {
                cryptoDevice.getKeyManager().saveKey(new KeyParams(KeyType.DK, ByteUtils.toBytes(details.getDk())));
            }
            if (details.getEncryptedPan() != null) {
                byte[] pan = decryptPan(cryptoDevice, details.getEncryptedPan());
                // Every uppercase F is removed, so a padded value like 1234567890123456FF becomes
                // 1234567890123456. panStr stays null when no encrypted PAN was sent.
                panStr = new String(pan).replaceAll("F", "");
            }
        } catch (CryptoDeviceException e) {
            Logger.instance().e(canonicalClassName, Log.getStackTraceString(e));
            return buildErrorMessage(e.getErrorCode());
        } catch (Exception e) {
            Logger.instance().e(canonicalClassName, Log.getStackTraceString(e));
            return buildErrorMessage(ErrorCode.Code.ERROR_INVALID_ARG);
        }

        // The language code from the details fills the native promptMessage argument, and the spin
        // value fills the pin argument.
        EnterPinMessage commandRes = EnterPin(context, details.getAmount(), details.getCurrency(),
                details.getSpin(), details.getMessage(), details.getLangCode(), panStr);
        commandRes.setCommandId(details.getCommandId());
        commandRes.setTerminalSN(AbstractTerminal.getInstance().getSN());

        // The KSN is appended and advanced only when a non-empty pin block came back; otherwise
        // the counter is left unchanged.
        if (cryptoDevice.getDUKPTOperator().isEnableDUKPT()) {
            String pinBlock = commandRes.getPinblock();
            if (pinBlock != null && !pinBlock.isEmpty()) {
                // With DUKPT the current KSN is appended to the pin block before advancing it
                pinBlock += ksn;
                commandRes.setPinblock(pinBlock);

                try {
                    cryptoDevice.getDUKPTOperator().increaseKSN();
                } catch (CryptoDeviceException e) {
                    // A failed KSN advance does not drop the pin block; its error code overwrites
                    // the native result's code below.
                    errorCode = e.getErrorCode();
                }
            }
        }

        if (errorCode != null) {
            commandRes.setErrorCode(errorCode.code());
        }

        return commandRes;
    }

    @Override
    public AriaCommand<PaymentRequestCommandDetails> copy() {
        return new EnterPinCommand(this);
    }

    @Override
    public long getTimeout() {
        return TimeoutConstants.PIN_TIMEOUT_MS;
    }
}
