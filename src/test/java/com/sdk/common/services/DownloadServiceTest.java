/*
 * Runs both download paths against a local host server that serves files from a temporary folder.
 * A whole file comes through downloadFile, and the rest of a partly saved file comes through the
 * downloader. AriaRemoteConfig points the API address at the server's port before any download.
 * The server is stopped in finally, even when an assertion fails.
 */
package com.sdk.common.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sdk.common.services.aria.remoteconfig.AriaRemoteConfig;
import com.sdk.common.services.entities.AddressType;
import com.sdk.common.services.entities.ConnectType;
import com.sdk.common.services.entities.Protocol;
import com.torrovik.stub.ariahost.AriaHostStub;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void filesComeFromTheHostAndSoftwareResumesWhereItStopped() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File served = folder.newFolder("served");
        File saved = folder.newFolder("saved");
        File script = folder.newFile("script.json");
        // The command script is an empty JSON array, since this test sends no commands.
        Files.write(script.toPath(), "[]".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(served, "MAIN.TLV").toPath(), "tlv".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(served, "sw.zip").toPath(), "0123456789".getBytes(StandardCharsets.UTF_8));
        AriaHostStub host = new AriaHostStub(new InetSocketAddress("127.0.0.1", 0), script, served);
        host.start();
        try {
            new AriaRemoteConfig().updateApiUrl(context, "127.0.0.1", AddressType.IP, String.valueOf(host.getPort()),
                    Protocol.HTTP, ConnectType.ANY);

            // MAIN.TLV is fetched for serial SN1 and saved under a new name; the saved bytes must
            // equal the served "tlv".
            assertTrue(ServiceRegistry.downloadService.downloadFile(context, "MAIN.TLV", "SN1", saved.getPath(), "MAIN.TLV.new"));
            assertArrayEquals("tlv".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(saved, "MAIN.TLV.new").toPath()));

            // four bytes are already there: the rest is asked for with a Range and appended
            Files.write(new File(saved, "sw.zip").toPath(), "0123".getBytes(StandardCharsets.UTF_8));
            // The offset 4 equals the length of the saved part. The server sends bytes 4 to 9
            // ("456789"), and the file must end as all ten bytes. The last argument is a lambda
            // that always returns false.
            assertTrue(DownloadService.downloader.download(context, "sw.zip", saved.getPath(), "sw.zip", 4, () -> false));
            assertArrayEquals("0123456789".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(saved, "sw.zip").toPath()));
        } finally {
            host.stop();
        }
    }
}
