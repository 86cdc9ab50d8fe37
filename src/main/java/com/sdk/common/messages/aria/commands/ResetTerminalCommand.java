/*
 * Wipes the terminal's key material and certificate files, and answers a reset request. The static
 * reset first overwrites the KLK, MMAC and MPIN keys with fresh random bytes and drops every
 * stored hash. It then deletes the certificate and key files under the rkl directory and the VSN
 * config file. execute does not touch that state: it only returns a ResetMessage carrying
 * ERROR_OK, the command id and the terminal serial.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.BaseKeyManager;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyParams;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyType;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.ConfigFiles;
import com.torrovik.common.ErrorCode;
import com.torrovik.common.utils.FilesUtils;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.messages.aria.details.NoDataCommandDetails;
import com.sdk.common.messages.terminal.ResetMessage;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.processing.transactioncontext.CommandExecutorTransactionContext;
import com.sdk.common.rkl.HashUtils;
import com.sdk.common.utils.database.preferences.PreferenceReader;

import java.io.File;
import java.security.SecureRandom;
import java.util.Random;

public class ResetTerminalCommand extends AriaCommand<NoDataCommandDetails> {

    public ResetTerminalCommand(AriaCommand<NoDataCommandDetails> other) {
        super(other);
    }

    /**
     * Keys are reset before files are deleted, and a failure in either step is not reported to the
     * caller.
     */
    public static void reset(Context context) {
        resetKeys(context);
        deleteCertFiles(context);
    }

    // Overwrites the stored keys with random values and clears the stored hashes
    private static void resetKeys(Context context) {
        // The VSN preference is set to an empty string rather than removed.
        PreferenceReader.putString(context, "VSN", "");
        // One 16-byte buffer is refilled from SecureRandom before each save, so each key is
        // written from fresh random bytes.
        byte[] val = new byte[16];
        Random rand = new SecureRandom();
        rand.nextBytes(val);
        BaseKeyManager keyManager = AbstractTerminal.getInstance()
                .getCryptoDevice().getKeyManager();
        try {
            keyManager.saveKey(new KeyParams(KeyType.KLK, val));
        } catch (CryptoDeviceException e) {
            e.printStackTrace();
        }
        rand.nextBytes(val);
        try {
            keyManager.saveKey(new KeyParams(KeyType.MMAC, val));
        } catch (CryptoDeviceException e) {
            e.printStackTrace();
        }
        rand.nextBytes(val);
        try {
            keyManager.saveKey(new KeyParams(KeyType.MPIN, val));
        } catch (CryptoDeviceException e) {
            e.printStackTrace();
        }

        // Every HashKey entry is removed here, including VSN, which deleteCertFiles may remove
        // again.
        HashUtils.HashKey[] hashKeys = HashUtils.HashKey.values();
        for (HashUtils.HashKey k : hashKeys) {
            HashUtils.EncryptedPreferences.remove(context, k);
        }
    }

    private static void deleteCertFiles(Context context) {
        String[] filesToRemove = new String[]{
                ConfigFiles.ConfigFile.CERT_FILE_HOST.fileName(),
                ConfigFiles.ConfigFile.CERT_FILE_KDM.fileName(),
                ConfigFiles.ConfigFile.KEY_FILE_PRIVATE.fileName(),
                ConfigFiles.ConfigFile.KEY_FILE_PUBLIC.fileName(),
                ConfigFiles.ConfigFile.CERT_FILE_CAD.fileName(),
                ConfigFiles.ConfigFile.CERT_FILE_ROOT.fileName(),
                ConfigFiles.ConfigFile.CERT_FILE_TERM.fileName()
        };
        // Missing files are skipped. The first file that exists but cannot be deleted ends the
        // method, leaving the later files and the VSN file in place.
        for (String fileName : filesToRemove) {
            File file = FilesUtils.getFile(context, "rkl", fileName);
            if (file != null && file.exists()) {
                if (!file.delete()) {
                    return;
                }
            }
        }
        File vsnFile = FilesUtils.getFile(context, "conffiles", ConfigFiles.ConfigFile.CONF_FILE_VSN);
        if (vsnFile != null && vsnFile.exists()) {
            // The VSN hash entry is removed only when the file itself was deleted.
            if (vsnFile.delete()) {
                HashUtils.EncryptedPreferences.remove(context, HashUtils.HashKey.VSN);
            }
        }
    }

    @Override
    public TerminalMessage execute(StateRouter router, CommandExecutorTransactionContext transactionContext) {
        TerminalMessage commandRes = new ResetMessage();
        commandRes.setCommandId(details.getCommandId());
        commandRes.setErrorCode(ErrorCode.Code.ERROR_OK.code());
        commandRes.setTerminalSN(AbstractTerminal.getInstance().getSN());

        return commandRes;
    }

    @Override
    public ResetTerminalCommand copy() {
        return new ResetTerminalCommand(this);
    }

    @Override
    public long getTimeout() {
        return 0L;
    }
}
