/*
 * Checks that CertConverter.toPrivateKey turns a PKCS#1 RSAPrivateKey structure back into a Java
 * PrivateKey whose encoding matches the key it came from.
 */
package com.sdk.common.utils;

import static org.junit.Assert.assertArrayEquals;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.junit.Test;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;

public class CertConverterTest {

    // The terminal's key comes as a PKCS#1 RSAPrivateKey structure (RsaUtil.parsePrivateKey).
    @Test
    public void pkcs1KeyBecomesTheSameJavaKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keyPair = generator.generateKeyPair();
        // The generated key's PKCS#8 encoding is unwrapped with PrivateKeyInfo and parsed as
        // PKCS#1, the form toPrivateKey takes.
        RSAPrivateKey pkcs1 = RSAPrivateKey.getInstance(
                PrivateKeyInfo.getInstance(keyPair.getPrivate().getEncoded()).parsePrivateKey());

        PrivateKey key = CertConverter.toPrivateKey(pkcs1);

        // Equal encodings mean the rebuilt key is the same key.
        assertArrayEquals(keyPair.getPrivate().getEncoded(), key.getEncoded());
    }
}
