/*
 * Checks that data encrypted with CryptoKeyManager's files key decrypts back to the same bytes on
 * two paths. The first is a stream pair, CipherOutputStream for writing and DecryptingInputStream
 * for reading. The second is the callback-driven encrypt and lockDecrypt, fed one piece at a time
 * through process. The activity and state router are set up before any encrypter call, and
 * tearDown removes both.
 */
package com.sdk.common.rkl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.sdk.common.logics.common.globalmanager.GlobalManager;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.logics.standard.StandardStateRouter;
import com.torrovik.cardterminal.hal.BaseKeystoreEncrypter;
import com.torrovik.common.DecryptingInputStream;

import org.bouncycastle.crypto.io.CipherOutputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CryptoKeyManagerTest {
    private Activity activity;

    @After
    public void tearDown() {
        GlobalManager.getInstance().getContextHolder().removeActivity(activity);
        StateRouter.clearInstance();
    }

    @Test
    public void filesAndLinesEncryptedWithTheFilesKeyReadBack() throws IOException {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        GlobalManager.getInstance().getContextHolder().setCurrentActivity(activity);
        StandardStateRouter.getInstance(GlobalManager.getInstance());
        // The text is longer than one cipher block, so the round trip crosses a block boundary and
        // includes a partial final block.
        byte[] plain = "serial-0042 and some more text than one block".getBytes();

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        CipherOutputStream out = new CipherOutputStream(file, CryptoKeyManager.getEncrypter().encryptCipher());
        out.write(plain);
        // close finishes the cipher and writes the last block; the ciphertext would lack its tail
        // without it.
        out.close();
        assertFalse(new String(file.toByteArray()).contains("serial-0042"));
        InputStream in = new DecryptingInputStream(new ByteArrayInputStream(file.toByteArray()),
                CryptoKeyManager.getEncrypter().decryptCipher());
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        // Reads one byte at a time until -1, so the whole stream is collected, last block
        // included.
        int b;
        while ((b = in.read()) != -1) {
            read.write(b);
        }
        assertArrayEquals(plain, read.toByteArray());

        // The encrypted pieces are fed straight back to decryption; the order is kept, so index 0
        // must be line1 and index 1 the longer text.
        List<byte[]> encrypted = process(Arrays.asList("line1".getBytes(), plain), true);
        List<byte[]> decrypted = process(encrypted, false);
        assertArrayEquals("line1".getBytes(), decrypted.get(0));
        assertArrayEquals(plain, decrypted.get(1));
    }

    // Each piece through a DataCallback, as CertAssetInstaller and the host URI reader do.
    private static List<byte[]> process(final List<byte[]> pieces, boolean encrypt) throws IOException {
        // results both collects the output and counts progress. dataForPrepare hands out the piece
        // at index results.size(), and cancelled turns true once every piece has a result. For two
        // pieces: the first request gets pieces[0], its result makes the size 1, the next request
        // gets pieces[1], and a size of 2 makes cancelled true. An empty list is cancelled from
        // the start.
        final List<byte[]> results = new ArrayList<>();
        BaseKeystoreEncrypter.DataCallback callback = new BaseKeystoreEncrypter.DataCallback() {
            @Override
            public byte[] dataForPrepare() {
                return pieces.get(results.size());
            }

            @Override
            public boolean cancelled() {
                return results.size() == pieces.size();
            }

            @Override
            public void preparedData(byte[] data) {
                results.add(data);
            }
        };
        // Encryption goes through the encrypter, while decryption goes through lockDecrypt on the
        // CryptoKeyManager instance.
        if (encrypt) {
            CryptoKeyManager.getEncrypter().encrypt(callback);
        } else {
            CryptoKeyManager.getInstance().lockDecrypt(callback);
        }
        return results;
    }
}
