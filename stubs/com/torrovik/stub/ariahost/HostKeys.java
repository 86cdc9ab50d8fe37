/*
 * Part of the Aria host stand-in: the host's side of the terminal's key loading. Its KDM
 * certificate is issued by the stand-ins' shared root (CertificateAuthority, system property
 * ca.dir); the terminal's certificate comes in its SEND_CERT answer (DEVICE_CERT), and with it a
 * new KLK for that terminal. Script values it fills: "$KDM_CERT" (the KDM certificate), "$KLK"
 * (the KLK encrypted under the terminal's public key, RSA PKCS#1, base64) and "$KLK:<hex>" (the
 * key <hex> encrypted under the KLK, 3DES ECB, hex).
 */
package com.torrovik.stub.ariahost;

import codec.HexConverter;
import com.google.gson.JsonObject;
import com.torrovik.stub.ca.CertificateAuthority;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

class HostKeys {
    private final String kdmPem;
    private PublicKey terminalKey;
    private byte[] klk;

    HostKeys(CertificateAuthority authority) throws GeneralSecurityException, IOException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        kdmPem = authority.issueKdm(generator.generateKeyPair().getPublic());
    }

    /** Takes the terminal's certificate from its SEND_CERT answer. */
    void received(JsonObject message) throws GeneralSecurityException {
        if (message.has("DEVICE_CERT")) {
            terminalKey = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(
                    message.get("DEVICE_CERT").getAsString().getBytes(StandardCharsets.US_ASCII))).getPublicKey();
            klk = new byte[16];
            new SecureRandom().nextBytes(klk);
        }
    }

    /** The value a script's "$..." stands for; other values as they are. */
    String fill(String value) throws GeneralSecurityException {
        if (value.equals("$KDM_CERT")) {
            return kdmPem;
        } else if (value.equals("$KLK")) {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, terminalKey);
            return Base64.getEncoder().encodeToString(rsa.doFinal(klk));
        } else if (value.startsWith("$KLK:")) {
            byte[] key24 = Arrays.copyOf(klk, 24);
            System.arraycopy(klk, 0, key24, 16, 8);
            Cipher des = Cipher.getInstance("DESede/ECB/NoPadding");
            des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key24, "DESede"));
            return HexConverter.toHexString(des.doFinal(HexConverter.hexToBytes(value.substring(5))));
        }
        return value;
    }
}
