/*
 * Checks that reading the host URI compares it with an MD5 hash saved in encrypted preferences,
 * and that a mismatch kills the process. writeHostUri stores the URI as the soft-POS does:
 * encrypted with the files key and written as hex. The test saves the hash of one URI and reads
 * that URI back with no kill. It then overwrites the file with another URI and expects an Error
 * and a kill recorded by ShadowProcess. tearDown resets the tap-to-phone flag, the terminal
 * singleton and the state router.
 */
package com.sdk.common.rkl;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

import com.sdk.common.AppConfig;
import com.sdk.common.logics.common.globalmanager.GlobalManager;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.logics.standard.StandardStateRouter;
import com.sdk.common.services.aria.AriaTerminalService;
import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ConfigFiles;
import com.torrovik.common.EncryptPreferences;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import codec.HexConverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HashUtilsTest {

    @After
    public void tearDown() {
        AppConfig.setTap2Phone(false);
        ReflectionHelpers.setStaticField(AbstractTerminal.class, "ourInstance", null);
        StateRouter.clearInstance();
    }

    /** The soft-POS keeps its host URI encrypted, as hex, in conffiles. */
    private static void writeHostUri(Context context, String uri) throws Exception {
        byte[] plain = uri.getBytes(StandardCharsets.UTF_8);
        BufferedBlockCipher cipher = CryptoKeyManager.getEncrypter().encryptCipher();
        // getOutputSize gives an upper bound for update plus final, so out can be longer than the
        // ciphertext. length adds up the bytes that processBytes and doFinal actually wrote, and
        // copyOf trims to that count before hex encoding.
        byte[] out = new byte[cipher.getOutputSize(plain.length)];
        int length = cipher.processBytes(plain, 0, plain.length, out, 0);
        length += cipher.doFinal(out, length);
        // The file lives under filesDir/conffiles, named by CONF_FILE_HOST_URI; the parent
        // directory is created first because Files.write does not create it.
        File file = new File(context.getFilesDir(), "conffiles/" + ConfigFiles.ConfigFile.CONF_FILE_HOST_URI.fileName());
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), HexConverter.toHexString(Arrays.copyOf(out, length)).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void aHostUriThatDiffersFromItsStoredHashStopsTheProgram() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Context context = activity.getApplicationContext();
        GlobalManager.getInstance().getContextHolder().setCurrentActivity(activity);
        StandardStateRouter.getInstance(GlobalManager.getInstance());
        AppConfig.setTap2Phone(true);
        AbstractTerminal.getInstance().setEncryptPreferences(new EncryptPreferences());
        // The saved hash is the hash of the URI written next, so the first read matches it.
        HashUtils.EncryptedPreferences.save(context, HashUtils.HashKey.HOST_URI, HashUtils.md5Hex("http://127.0.0.1:8787"));

        writeHostUri(context, "http://127.0.0.1:8787");
        assertEquals("http://127.0.0.1:8787", AriaTerminalService.INSTANCE.getHostUri(context));
        // No kill is recorded for the URI that matches its hash.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        writeHostUri(context, "http://192.0.2.1:8787");
        // For a URI whose hash differs, getHostUri throws an Error and the test process is marked
        // as killed.
        assertThrows(Error.class, () -> AriaTerminalService.INSTANCE.getHostUri(context));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
