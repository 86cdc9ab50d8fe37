/*
 * Runs FirmwareDownloader against an Aria host stub that serves a zip of firmware files from a
 * temporary folder. The archive and host are built once and shared by all tests. setUp points the
 * remote config at the host and creates the conffiles folder on each run. Each test requests a
 * download with a SHA-256 value and idles the main looper until the status leaves
 * DOWNLOAD_IN_QUEUE. The tests cover a hash mismatch, a retry after a failed download and a
 * successful unpack that reads the firmware version.
 */
package com.sdk.common;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.sdk.common.messages.aria.commands.UpdateSwCommand.UpdateSwResultCode;
import com.sdk.common.services.aria.remoteconfig.AriaRemoteConfig;
import com.sdk.common.services.entities.AddressType;
import com.sdk.common.services.entities.ConnectType;
import com.sdk.common.services.entities.Protocol;
import com.torrovik.cardterminal.RunSupport;
import com.torrovik.stub.ariahost.AriaHostStub;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import codec.HexConverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirmwareDownloaderTest {
    /**
     * A class rule, because the archive and host that live in it are static and outlive each test.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    // one host for the class: the download service keeps the address it first connected to
    private static AriaHostStub host;
    private static File archive;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // setUp runs before every test, so the null check builds the archive and starts the host
        // only once.
        if (host == null) {
            File served = folder.newFolder("served");
            File script = folder.newFile("script.json");
            // The host's script is an empty JSON array.
            Files.write(script.toPath(), "[]".getBytes(StandardCharsets.UTF_8));
            archive = new File(served, "sw.zip");
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
                zip.putNextEntry(new ZipEntry(FirmwareDownloader.APK_FILE));
                zip.write("apk".getBytes(StandardCharsets.UTF_8));
                zip.putNextEntry(new ZipEntry(FirmwareDownloader.PINPADS_FILE));
                // The firmware version 7.1 written here is the one anArchiveWithItsHashIsUnpacked
                // expects after unpacking.
                zip.write("{\"pindaps\":[{\"name\":\"MP70MIS\",\"firmwareVersion\":\"7.1\"}]}".getBytes(StandardCharsets.UTF_8));
            }
            // Port 0 lets the system choose a free port, which getPort reports for the config
            // below.
            host = new AriaHostStub(new InetSocketAddress("127.0.0.1", 0), script, served);
            host.start();
        }
        new AriaRemoteConfig().updateApiUrl(context, "127.0.0.1", AddressType.IP, String.valueOf(host.getPort()),
                Protocol.HTTP, ConnectType.ANY);
        // made by the app's init when it installs the config files
        new File(context.getFilesDir(), "conffiles").mkdirs();
    }

    @AfterClass
    public static void stopHost() {
        host.stop();
    }

    /**
     * Requests sw.zip with the archive's real length and waits up to 10000 ms for the status to
     * leave DOWNLOAD_IN_QUEUE, then returns the final status.
     */
    private UpdateSwResultCode download(String sha256) {
        FirmwareDownloader downloader = new FirmwareDownloader();
        downloader.requestDownload(context, "sw.zip", sha256, archive.length());
        RunSupport.idleUntil(() -> downloader.getStatus() != UpdateSwResultCode.DOWNLOAD_IN_QUEUE, 10000);
        return downloader.getStatus();
    }

    @Test
    public void anArchiveWithAnotherHashIsRefusedAndDeleted() {
        // 00 followed by 31 copies of 11 gives 64 hex digits, the length of a SHA-256 value, but
        // not the archive's value.
        assertEquals(UpdateSwResultCode.ERROR_DOWNLOADED_INCORRECT_HASH, download("00" + "11".repeat(31)));

        // After the mismatch, neither the downloaded archive nor any unpacked file may remain.
        assertFalse(new File(context.getFilesDir(), "conffiles/sw.zip").exists());
        assertFalse(new File(context.getFilesDir(), "conffiles/" + FirmwareDownloader.APK_FILE).exists());
    }

    @Test
    public void aFailedDownloadIsTriedAgainOnTheNextRequest() throws Exception {
        String sha256 = HexConverter.toHexString(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(archive.toPath())));
        // a partial file from an earlier attempt; the host does not serve the archive yet
        Files.write(new File(context.getFilesDir(), "conffiles/late.zip").toPath(), Arrays.copyOf(Files.readAllBytes(archive.toPath()), 10));
        FirmwareDownloader downloader = new FirmwareDownloader();
        downloader.requestDownload(context, "late.zip", sha256, archive.length());
        CountDownLatch failed = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in the order they were queued, so this latch
        // counts down only after the first attempt's task has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(failed::countDown);
        assertTrue(failed.await(10, TimeUnit.SECONDS));
        // Idling the main looper delivers whatever the failed attempt posted there before the
        // second request.
        shadowOf(Looper.getMainLooper()).idle();

        // The archive is now served under the requested name, so the second request can succeed.
        Files.copy(archive.toPath(), new File(archive.getParentFile(), "late.zip").toPath());
        downloader.requestDownload(context, "late.zip", sha256, archive.length());
        RunSupport.idleUntil(() -> downloader.getStatus() != UpdateSwResultCode.DOWNLOAD_IN_QUEUE, 10000);

        assertEquals(UpdateSwResultCode.SUCCESS, downloader.getStatus());
    }

    @Test
    public void anArchiveWithItsHashIsUnpacked() throws Exception {
        String sha256 = HexConverter.toHexString(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(archive.toPath())));

        // The hash is passed in upper case, so the downloader must compare hex digits without
        // regard to case.
        assertEquals(UpdateSwResultCode.SUCCESS, download(sha256.toUpperCase()));

        assertTrue(new File(context.getFilesDir(), "conffiles/" + FirmwareDownloader.APK_FILE).isFile());
        assertEquals("7.1", FirmwareDownloader.firmwareVersion);
    }
}
