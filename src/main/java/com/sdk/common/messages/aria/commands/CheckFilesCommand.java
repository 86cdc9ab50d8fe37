/*
 * Checks the terminal's configuration files against expected SHA-1 hashes and repairs mismatches.
 * execute creates a fresh FileDigester whose file list records every checked name. Each entry is
 * hashed, and a mismatch triggers a download to a ".new" file that replaces the original only if
 * its hash matches. Any download or hash failure, or failing to save the file list, sets error
 * code "1" but does not stop the loop. Resources, translations and drawables are reloaded only
 * when every step succeeded.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.SdkServiceException;
import com.torrovik.common.utils.FilesUtils;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.AppConfig;
import com.sdk.common.TlvConfig;
import com.sdk.common.Translator;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.messages.aria.details.FileListCommandDetails;
import com.sdk.common.messages.terminal.CheckFilesMessage;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.processing.transactioncontext.CommandExecutorTransactionContext;
import com.sdk.common.services.ServiceRegistry;
import com.sdk.common.services.aria.AriaTerminalService;
import com.sdk.common.ui.DrawableCache;
import com.sdk.common.ui.resources.ResourceLoader;
import com.sdk.common.utils.FileDigester;

import java.io.File;

import codec.HexConverter;

import org.bouncycastle.crypto.digests.SHA1Digest;

public class CheckFilesCommand extends AriaCommand<FileListCommandDetails> {
    static {
        System.loadLibrary("native4");
    }

    /**
     * Set on each execute call; verifyFile depends on it, so execute must create it before the
     * loop.
     */
    private FileDigester checker;

    public CheckFilesCommand(CheckFilesCommand sample) {
        super(sample);
    }

    private boolean verifyFile(Context context, FileListCommandDetails.FileEntry fileEntry) {
        String fileName = fileEntry.getFileName();

        // Every file is recorded, good or bad, before its hash is checked.
        checker.getFileList().addEntry(fileName);

        return verifyHash(context, fileName, fileEntry.getFileHash());
    }

    private boolean verifyHash(Context context, String fileName, String dataHash) {
        byte[] digestBytes;
        if (AppConfig.isTap2Phone()) {
            // Tap2Phone builds hash conf files with the BouncyCastle SHA-1 digest; other builds
            // use the "SHA-1" algorithm by name.
            digestBytes = FileDigester.digestConfFile(context, fileName, new SHA1Digest());
        } else {
            digestBytes = FileDigester.digestFile(context, fileName, "SHA-1");
        }

        String fileHash = "";

        if (digestBytes != null) {
            fileHash = HexConverter.toHex(digestBytes);
        }

        // A null digest stays an empty string instead of throwing. The comparison is exact and
        // case-sensitive, so the expected hash must use the same hex case as HexConverter.
        return fileHash.equals(dataHash);
    }

    private native void ReloadResources(Context context);

    @Override
    public TerminalMessage execute(StateRouter stateRouter,
                                   CommandExecutorTransactionContext transactionContext) {
        Context context = stateRouter.getGlobalManager().getActivityManager().getContext();

        checker = new FileDigester();

        TerminalMessage fileMessage = new CheckFilesMessage();

        fileMessage.setCommandId(details.getCommandId());
        fileMessage.setTerminalSN(AbstractTerminal.getInstance().getSN());

        // With no file list, the reply is error "1" straight away and the file list is never
        // saved.
        boolean error = details.getFiles() == null;

        if (error) {
            fileMessage.setErrorCode("1");
            return fileMessage;
        }

        for (FileListCommandDetails.FileEntry entry : details.getFiles()) {

            String fileName = entry.getFileName();

            boolean isGoodFile = verifyFile(context, entry);
            if (!isGoodFile) {
                // Download the file again when its hash does not match
                String newFileName = fileName + ".new";
                String parentPath = context.getFilesDir().getAbsolutePath();
                File dirForSave = new File(parentPath, "conffiles");

                // A leftover ".new" file from an earlier attempt is removed before downloading.
                FilesUtils.deleteFile(context, "conffiles", newFileName);

                boolean isSuccessDownload;

                try {
                    if (AppConfig.isTap2Phone()) {
                        isSuccessDownload = AriaTerminalService.INSTANCE.downloadFile(fileName,
                                AbstractTerminal.getInstance().getSN(),
                                dirForSave.getAbsolutePath(),
                                newFileName
                        );
                    } else {
                        isSuccessDownload = ServiceRegistry.downloadService.downloadFile(context,
                                fileName,
                                AbstractTerminal.getInstance().getSN(),
                                dirForSave.getAbsolutePath(),
                                newFileName
                        );
                    }
                } catch (SdkServiceException e) {
                    // Service exceptions count as a failed download, so one bad file does not end
                    // the loop.
                    isSuccessDownload = false;
                }

                if (isSuccessDownload) {
                    boolean isCorrectHash = verifyHash(context, newFileName, entry.getFileHash());

                    if (isCorrectHash) {
                        // Replace old file with new one
                        FilesUtils.deleteFile(context, "conffiles", fileName);

                        FilesUtils.renameFile(context, "conffiles", newFileName, fileName);
                    } else {
                        Logger.instance().d(canonicalClassName, "INCORRECT HASH");
                        error = true;
                    }
                } else {
                    Logger.instance().e(canonicalClassName, String.format("Failed to download %s", fileName));
                    error = true;
                }
            }

            // MAIN.TLV is reloaded on non-Tap2Phone builds whether or not its check or download
            // succeeded.
            if (!AppConfig.isTap2Phone()) {
                if (fileName.equals("MAIN.TLV")) {
                    TlvConfig.update(context);
                }
            }
        }

        boolean isSessionPropsSaved = checker.getFileList().saveToFile(context);
        if (!isSessionPropsSaved) {
            error = true;
        }

        String errorCode = "0";

        if (error) {
            errorCode = "1";
        }

        fileMessage.setErrorCode(errorCode);

        // Example: file A matches and file B fails to download; the reply carries "1", both names
        // are saved, and no resources are reloaded.
        if (!error) {
            ReloadResources(context);

            Translator.getInstance().load(context);

            DrawableCache.getInstance().clear();
            ResourceLoader.getInstance(context).reload();
        }

        return fileMessage;
    }

    @Override
    public long getTimeout() {
        return 90000;
    }

    @Override
    public AriaCommand copy() {
        return new CheckFilesCommand(this);
    }
}
