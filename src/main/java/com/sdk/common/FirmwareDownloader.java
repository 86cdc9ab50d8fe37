/*
 * Manages one firmware archive download into the app's "conffiles" folder and reports the outcome
 * as an update result code. requestDownload is the entry point. It picks one of four paths: start
 * fresh, resume from the bytes already on disk, restart for a different archive, or leave a
 * running download alone. It also records the expected name, hash and size in fields that later
 * steps read. A background AsyncTask does the transfer. On success, checkDownload checks the size,
 * then the SHA-256 hash, unzips the archive, requires the APK and reads the firmware version from
 * the pinpads JSON. The state and archive fields are shared between the caller and the task, and
 * getStatus returns the latest result code.
 */
package com.sdk.common;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.torrovik.common.DownloadException;
import com.torrovik.common.utils.FilesUtils;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.messages.aria.commands.UpdateSwCommand;
import com.sdk.common.services.DownloadService;
import com.sdk.common.utils.FileDigester;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import codec.HexConverter;

public class FirmwareDownloader {
    private final String TAG = getClass().getCanonicalName();
    private static final Object LOCK = new Object();
    private static volatile FirmwareDownloader instance = null;
    public static final String APK_FILE = "aria.apk";
    public static final String PINPAD_BIN_FILE = "pinpad.bin";
    public static final String PINPADS_FILE = "pinpads.json";

    /**
     * Lazily creates the shared instance. The volatile field and the second null check inside the
     * lock mean two racing threads construct only one object.
     */
    public static FirmwareDownloader getInstance() {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new FirmwareDownloader();
                }
            }
        }
        return instance;
    }

    /**
     * Set by verifyAndUnpack whenever the hash matches and the unzip succeeds, even if the APK
     * check that follows fails. It stays null when the JSON has no matching entry or cannot be
     * parsed.
     */
    public static String firmwareVersion;

    /**
     * IN_PROGRESS only from the start of doInBackground until the task finishes, fails or is
     * cancelled; DO_NOTHING otherwise.
     */
    public enum DownloadState {
        IN_PROGRESS,
        DO_NOTHING
    }

    private DownloadState state = DownloadState.DO_NOTHING;
    private DownloadTask downloadTask;
    /**
     * The expected archive. A null name or hash, or a size of 0, means nothing is recorded, and
     * continueDownload then resumes from whatever partial file exists.
     */
    private String archiveName;
    private String archiveHash;
    private long archiveSize;
    /**
     * Null until the first request that starts or inspects a download; afterwards it holds the
     * last result written by any path.
     */
    private UpdateSwCommand.UpdateSwResultCode status;

    /**
     * Outcome of compareSize, as the actual file length relative to the expected length.
     */
    enum DownloadSizeCheck {
        EQUALS,
        LESS,
        MORE
    }

    /**
     * Runs one transfer. The single Long parameter is the byte offset to start from, and the
     * context is held weakly.
     */
    private class DownloadTask extends AsyncTask<Long, Void, Boolean> {
        WeakReference<Context> contextRef;

        public DownloadTask(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            // State becomes IN_PROGRESS only once background work begins. A request arriving
            // between execute and doInBackground therefore still sees DO_NOTHING.
            state = DownloadState.DO_NOTHING;
        }

        @Override
        protected Boolean doInBackground(Long... skipBytes) {
            state = DownloadState.IN_PROGRESS;
            Logger.instance().d(TAG, "BEGIN DOWNLOAD PROCESS");
            String filesDir = contextRef.get().getFilesDir().getAbsolutePath();
            File folder = new File(filesDir, "conffiles");
            try {
                // Fetches archiveName into conffiles under the same name, starting at the given
                // offset. isCancelled is passed so the downloader can check whether cancelDownload
                // was called. The boolean result selects the onPostExecute path.
                return DownloadService.downloader.download(contextRef.get(), archiveName, folder.getAbsolutePath(),
                        archiveName, skipBytes[0], this::isCancelled);
            } catch (DownloadException downloadException) {
                Logger.instance().e(TAG, Log.getStackTraceString(downloadException));
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            if (isCancelled() == true) {
                Logger.instance().d(TAG, "DOWNLOAD CANCELLED");
                state = DownloadState.DO_NOTHING;
                return;
            }
            if (isSuccess == false) {
                Logger.instance().d(TAG, "DOWNLOAD ERROR");
                // Clearing the hash makes the next requestDownload for the partly written file
                // take the "nothing recorded" branch in continueDownload, which resumes from the
                // file's current length.
                archiveHash = null;
                state = DownloadState.DO_NOTHING;
                return;
            }
            // Verification and unpacking run here on the main thread, after the transfer has
            // completed.
            checkDownload(contextRef.get());
            state = DownloadState.DO_NOTHING;
        }
    }

    public FirmwareDownloader() {
        super();
    }

    /**
     * Cancels any unfinished task first, so only one task writes into conffiles, then records the
     * expected archive. The status stays DOWNLOAD_IN_QUEUE until checkDownload or a later request
     * replaces it.
     */
    private void startDownload(Context context, String filePath, String hash, long fileLength, long skipBytes) {
        Logger.instance().d(TAG,"START DOWNLOAD " + skipBytes);
        cancelDownload();
        archiveName = filePath;
        archiveHash = hash;
        archiveSize = fileLength;
        status = UpdateSwCommand.UpdateSwResultCode.DOWNLOAD_IN_QUEUE;
        // Offset 0 means a clean start, so any old file of that name is removed. A nonzero offset
        // keeps the partial file; for example, 4096 bytes on disk resumes at byte 4096.
        if (skipBytes == 0) {
            FilesUtils.deleteFile(context, "conffiles", filePath);
        }
        launchDownload(context, skipBytes);
    }

    /**
     * Handles a request whose file already exists in conffiles. While a task runs, it either
     * restarts for a new target or reports progress. When idle, it resumes, restarts or does
     * nothing.
     */
    private void continueDownload(Context context, File downloaded, String hash, long fileLength) {
        Logger.instance().d(TAG,"CONTINUE DOWNLOAD");
        if (state == DownloadState.IN_PROGRESS) {
            // Another archive was requested mid-transfer. The running task is cancelled, the
            // existing file is deleted, and the new target downloads from byte 0 with status
            // ERROR_DOWNLOAD_RESTARTED.
            if (isDifferentFile(downloaded, hash, fileLength)) {
                Logger.instance().d(TAG,"NEW FILE WHILE CURRENT DOWNLOADING");
                cancelDownload();
                FilesUtils.deleteFile(context, "conffiles", downloaded.getName());
                archiveName = downloaded.getName();
                archiveHash = hash;
                archiveSize = fileLength;
                status = UpdateSwCommand.UpdateSwResultCode.ERROR_DOWNLOAD_RESTARTED;
                launchDownload(context, 0);
            } else {
                Logger.instance().d(TAG,"IN PROGRESS");
                status = UpdateSwCommand.UpdateSwResultCode.DOWNLOAD_IN_PROGRESS;
            }
        } else {
            // Nothing recorded, for example on first use or after a failed transfer cleared the
            // hash. The download resumes at the existing file's length.
            if ((archiveName == null || archiveHash == null || archiveSize == 0)) {
                startDownload(context, downloaded.getName(), hash, fileLength, downloaded.length());
            } else {
                // Same name, hash and size as last time leaves the status untouched, so an earlier
                // SUCCESS or error is still reported.
                if (isDifferentFile(downloaded, hash, fileLength)) {
                    startDownload(context, downloaded.getName(), hash, fileLength, 0);
                } else {
                    Logger.instance().d(TAG,"DO NOTHING");
                }
            }
        }
    }

    /**
     * True if the name, hash or size differs from the recorded values. The hash comparison here is
     * case-sensitive, unlike hashMatches. It requires archiveName and archiveHash to be non-null.
     */
    private boolean isDifferentFile(File downloaded, String hash, long fileLength) {
        if (!archiveName.equals(downloaded.getName()) || !archiveHash.equals(hash) || archiveSize != fileLength) {
            return true;
        }
        return false;
    }

    /**
     * Marks a missing archive as an incorrect file. Otherwise only an exact size match goes on to
     * hash verification; any other length marks the download incorrect and deletes the file.
     */
    private void checkDownload(Context context) {
        Logger.instance().d(TAG,"CHECK DOWNLOAD");
        File swArchive = FilesUtils.getFile(context, "conffiles", archiveName);
        if (swArchive == null) {
            status = UpdateSwCommand.UpdateSwResultCode.ERROR_DOWNLOADED_INCORRECT_FILE;
            FilesUtils.deleteFile(context, "conffiles", archiveName);
            return;
        }

        Logger.instance().d(TAG,"CHECK SIZE");
        // For example, with 1000 bytes expected and 999 on disk the result is LESS, and the file
        // is deleted with ERROR_DOWNLOADED_INCORRECT_FILE.
        DownloadSizeCheck sizeCompareResult = compareSize(swArchive, archiveSize);
        switch (sizeCompareResult){
            case EQUALS: {
                Logger.instance().d(TAG,"CHECK HASH");
                verifyAndUnpack(context, swArchive);
                break;
            }
            case MORE: {
                Logger.instance().d(TAG,"INVALID FILE");
                status = UpdateSwCommand.UpdateSwResultCode.ERROR_DOWNLOADED_INCORRECT_FILE;
                FilesUtils.deleteFile(context, "conffiles", swArchive.getName());
            }
            case LESS: {
                Logger.instance().d(TAG,"INVALID FILE");
                status = UpdateSwCommand.UpdateSwResultCode.ERROR_DOWNLOADED_INCORRECT_FILE;
                FilesUtils.deleteFile(context, "conffiles", swArchive.getName());
            }
        }
    }


    /**
     * Runs the checks in order: hash, unzip into conffiles, then a non-empty aria.apk. The first
     * failing check sets its error code and deletes the archive. Only when all pass is the status
     * SUCCESS.
     */
    private void verifyAndUnpack(Context context, File swArchive) {
        if (hashMatches(context ,swArchive, archiveHash)) {
            boolean isUnzip = FilesUtils.unzip(context, swArchive, "conffiles");
            if (!isUnzip) {
                Logger.instance().d(TAG,"INVALID FILE");
                status = UpdateSwCommand.UpdateSwResultCode.ERROR_DOWNLOADED_INCORRECT_FILE;
                FilesUtils.deleteFile(context, "conffiles", swArchive.getName());
                return;
            }
            File apk = FilesUtils.getFile(context, "conffiles", APK_FILE);
            // The version is read before the APK check, so firmwareVersion is updated even when
            // the APK turns out to be missing.
            FileReader reader = FilesUtils.getFileReader(context, "conffiles", PINPADS_FILE);
            firmwareVersion = parseFirmwareVersion(reader);

            if (apk == null || !apk.exists() || apk.length() <= 0) {
                Logger.instance().d(TAG,"INVALID FILE");
                status = UpdateSwCommand.UpdateSwResultCode.ERROR_DOWNLOADED_INCORRECT_FILE;
                FilesUtils.deleteFile(context, "conffiles", swArchive.getName());
                return;
            }
            Logger.instance().d(TAG,"SUCCESS");
            status = UpdateSwCommand.UpdateSwResultCode.SUCCESS;
        } else {
            Logger.instance().d(TAG,"INVALID FILE");
            status = UpdateSwCommand.UpdateSwResultCode.ERROR_DOWNLOADED_INCORRECT_HASH;
            FilesUtils.deleteFile(context, "conffiles", swArchive.getName());
        }
    }

    /**
     * Joins all lines into one string; dropping the line breaks does not affect JSON. It then
     * scans the "pindaps" array for the first entry whose name equals the fixed model string and
     * returns its firmwareVersion. Any exception returns null, including a null reader, malformed
     * JSON or a missing key.
     */
    private String parseFirmwareVersion(FileReader reader) {
        String firmwareVersion = null;
        try (BufferedReader bufferedReader = new BufferedReader(reader)) {

            StringBuilder jsonString = new StringBuilder();
            String line;

            // Чтение всех строк из файла
            while ((line = bufferedReader.readLine()) != null) {
                jsonString.append(line);
            }

            JSONObject jsonObject = new JSONObject(new JSONTokener(jsonString.toString()));
            JSONArray pindapsArray = jsonObject.getJSONArray("pindaps");

            // Поиск нужного имени
            for (int i = 0; i < pindapsArray.length(); i++) {
                JSONObject pindap = pindapsArray.getJSONObject(i);
                String name = pindap.getString("name");

                if (("MP70MIS").equals(name)) {
                    firmwareVersion = pindap.getString("firmwareVersion");
                    break;
                }
            }

        } catch (Exception e) {
            System.err.println("Ошибка при парсинге JSON: " + e.getMessage());
        }

        return firmwareVersion;
    }

    // Overwrites the given file with five zero characters
    private void truncateFile(File apk) {
        try {
            FileWriter fw=new FileWriter(apk,false);
            fw.write(new String(new byte[5]));
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * An AsyncTask instance can be executed only once, so every launch builds a new task.
     */
    private void launchDownload(Context context, long startByte) {
        downloadTask = new DownloadTask(context);
        downloadTask.execute(startByte);
    }

    private void cancelDownload() {
        // Both RUNNING and PENDING tasks are cancelled.
        if (downloadTask != null && downloadTask.getStatus() != AsyncTask.Status.FINISHED) {
            // Passing true also interrupts the worker thread if it is already running.
            downloadTask.cancel(true);
        }
    }

    /**
     * Digests the file by name with SHA-256, converts the bytes to hex and compares
     * case-insensitively, so "AB12" matches "ab12".
     */
    private boolean hashMatches(Context context, File file, String hash) {
        byte[] hashBytes = FileDigester.digestFile(context, file.getName(), "SHA-256");
        String hashStr = HexConverter.toHexString(hashBytes).toLowerCase();
        return hashStr.equals(hash.toLowerCase());
    }

    /**
     * Example: 2048 bytes expected and 2048 on disk gives EQUALS.
     */
    private DownloadSizeCheck compareSize(File file, long expected) {
        long actual = file.length();
        if (actual < expected) {
            return DownloadSizeCheck.LESS;
        } else if (actual == expected) {
            return DownloadSizeCheck.EQUALS;
        } else {
            return DownloadSizeCheck.MORE;
        }
    }


    /**
     * Ignores a null path, a null hash or a negative length; a length of 0 is accepted. With no
     * file on disk, it starts fresh if idle or just reports DOWNLOAD_IN_PROGRESS if a task is
     * running. An existing file goes to continueDownload.
     */
    public void requestDownload(Context context, String filePath, String hash, long fileLength) {
        Logger.instance().d(TAG,"START");

        if (filePath == null || hash == null || fileLength < 0) {
            return;
        }
        Logger.instance().d(TAG,"START file=" + filePath + " HASH=" + hash + " SIZW=" + fileLength);

        File downloadedFile = FilesUtils.getFile(context, "conffiles", filePath);
        if (downloadedFile == null) {
            if (state != DownloadState.IN_PROGRESS) {
                startDownload(context, filePath, hash, fileLength, 0);
            } else {
                status = UpdateSwCommand.UpdateSwResultCode.DOWNLOAD_IN_PROGRESS;
            }
        } else {
            continueDownload(context, downloadedFile, hash, fileLength);
        }
    }

    /**
     * Returns the most recent result code. It is null if no request has reached a download path
     * yet.
     */
    public UpdateSwCommand.UpdateSwResultCode getStatus() {
        return status;
    }
}
