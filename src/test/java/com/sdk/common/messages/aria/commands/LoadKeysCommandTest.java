/*
 * Checks that after LOAD_KEYS the soft-POS signs its answer with the MAC key it was sent. The test
 * recomputes an ANSI X9.19 MAC over the SHA-256 of the answer and compares it with the MAC field.
 * RunSupport starts a sale against the stub and the test waits for the second received message,
 * the answer. That answer is reparsed into a sorted map, its MAC is swapped for the zero MAC, and
 * it is serialized and hashed before the DES steps.
 */
package com.sdk.common.messages.aria.commands;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.torrovik.cardterminal.RunSupport;
import com.torrovik.stub.ariahost.AriaHostStub;

import org.bouncycastle.util.encoders.Hex;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoadKeysCommandTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A 16-byte key whose left and right 8-byte halves serve as the two DES keys below.
     */
    private static final byte[] SMAC = Hex.decode("0123456789ABCDEFFEDCBA9876543210");

    private AriaHostStub host;

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void softPosSignsItsAnswerUnderTheLoadedMacKey() throws Exception {
        host = RunSupport.host(folder, "[{\"success\":true,\"body\":[{\"CMD\":\"LOAD_KEYS\",\"DETAILS\":{\"CMD_ID\":\"1\",\"OP_TIMEOUT\":\"60\",\"SMAC\":\""
                + Hex.toHexString(SMAC) + "\"}}]}]");
        RunSupport.sdkSale(host);
        assertTrue(RunSupport.idleUntil(() -> host.received().size() > 1, 10000));

        // A TreeMap keeps the keys sorted, so serializing it again gives the sorted form the MAC
        // covers.
        TreeMap<String, Object> answer = new Gson().fromJson(host.received().get(1), new TypeToken<TreeMap<String, Object>>() {
        }.getType());
        // put returns the MAC the terminal sent and puts the zero MAC in its place for the
        // recomputation.
        String mac = (String) answer.put("MAC", AriaHostStub.ZERO_MAC);
        assertEquals("0", answer.get("ERR_CODE"));
        // ANSI X9.19 over the SHA-256 of the sorted answer with the zero MAC
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(new GsonBuilder().disableHtmlEscaping().create()
                .toJson(answer).getBytes(StandardCharsets.UTF_8));
        Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(SMAC, 0, 8, "DES"), new IvParameterSpec(new byte[8]));
        // The 32-byte digest is four 8-byte DES blocks; in CBC with a zero IV, the last cipher
        // block, bytes 24 to 31, is the chained MAC.
        byte[] chain = Arrays.copyOfRange(des.doFinal(digest), 24, 32);
        des = Cipher.getInstance("DES/ECB/NoPadding");
        des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(SMAC, 8, 8, "DES"));
        // Decrypting with the right half and then encrypting with the left half is the final
        // triple-DES step of X9.19.
        chain = des.doFinal(chain);
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(SMAC, 0, 8, "DES"));
        assertEquals(Hex.toHexString(des.doFinal(chain)).toUpperCase(), mac);
    }
}
