/*
 * Keeps SM2 key slots, SM3 digest state and custom info in static maps shared by every caller,
 * computed with BouncyCastle on curve sm2p256v1. Because `sm3` keeps one digest across calls, a
 * multi-part hash must run mode 1, then any mode 2 calls, then mode 3, with no other caller's
 * `sm3` in between. Methods return 0 or -1.
 */
package com.xinguodu.ddiinterface;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in part (Ddi driver): the security chip's SM2 key slots and SM3 digests (the GM/T
 * algorithms, done with BouncyCastle), and its custom-info slots. A public key travels as the 64
 * bytes X || Y, an SM2 ciphertext as C1 (X || Y) || C3 || C2 and a signature as r || s.
 */
final class SmChip {

    private static final X9ECParameters CURVE = GMNamedCurves.getByName("sm2p256v1");
    private static final ECDomainParameters DOMAIN = new ECDomainParameters(CURVE.getCurve(), CURVE.getG(), CURVE.getN());
    private static final byte[] DEFAULT_ID = "1234567812345678".getBytes(StandardCharsets.US_ASCII);

    private static final Map<Integer, BigInteger> privateKeys = new HashMap<>();
    private static final Map<Integer, ECPoint> publicKeys = new HashMap<>();
    private static final Map<Integer, byte[]> customInfo = new HashMap<>();
    private static final SM3Digest digest = new SM3Digest();

    private SmChip() {
    }

    /** mode 0: a whole message; 1: its first part, 2: a middle part, 3: the last part (the digest). */
    static synchronized int sm3(int mode, byte[] data, int len, byte[] out) {
        if (mode < 0 || mode > 3 || len < 0 || len > data.length) {
            return -1;
        }
        if (mode <= 1) {
            digest.reset();
        }
        digest.update(data, 0, len);
        if (mode == 0 || mode == 3) {
            digest.doFinal(out, 0);
        }
        return 0;
    }

    /** Z of GM/T 0003: SM3(ENTL || ID || a || b || xG || yG || xA || yA) for the public key given. */
    static byte[] idHash(byte[] publicKey, int keyLen, byte[] id, int idLen) {
        SM3Digest z = new SM3Digest();
        int bits = idLen * 8;
        z.update((byte) (bits >> 8));
        z.update((byte) bits);
        z.update(id, 0, idLen);
        for (BigInteger value : new BigInteger[]{CURVE.getCurve().getA().toBigInteger(), CURVE.getCurve().getB().toBigInteger(),
                CURVE.getG().getAffineXCoord().toBigInteger(), CURVE.getG().getAffineYCoord().toBigInteger()}) {
            z.update(BigIntegers.asUnsignedByteArray(32, value), 0, 32);
        }
        z.update(publicKey, 0, keyLen);
        byte[] out = new byte[32];
        z.doFinal(out, 0);
        return out;
    }

    /**
     * The SM2 key slot commands: 4 generates a key pair in the slot, 0 gives its public key
     * (out), 1 loads a public key (in), 3 loads a private key (out holds it; the IV is in).
     */
    static synchronized int keyPair(int mode, int slot, byte[] out, byte[] in) {
        switch (mode) {
            case 4:
                ECKeyPairGenerator generator = new ECKeyPairGenerator();
                generator.init(new ECKeyGenerationParameters(DOMAIN, new SecureRandom()));
                AsymmetricCipherKeyPair pair = generator.generateKeyPair();
                privateKeys.put(slot, ((ECPrivateKeyParameters) pair.getPrivate()).getD());
                publicKeys.put(slot, ((ECPublicKeyParameters) pair.getPublic()).getQ());
                return 0;
            case 0:
                ECPoint q = publicKeys.get(slot);
                if (q == null || out.length < 64) {
                    return -1;
                }
                System.arraycopy(q.getEncoded(false), 1, out, 0, 64);
                return 0;
            case 1:
                return in.length < 64 || point(in) == null ? -1 : put(publicKeys, slot, point(in));
            case 3:
                if (out.length < 32) {
                    return -1;
                }
                BigInteger d = new BigInteger(1, Arrays.copyOf(out, 32));
                privateKeys.put(slot, d);
                return put(publicKeys, slot, DOMAIN.getG().multiply(d).normalize());
            default:
                return -1;
        }
    }

    private static <T> int put(Map<Integer, T> map, int slot, T value) {
        map.put(slot, value);
        return 0;
    }

    private static ECPoint point(byte[] xy) {
        try {
            byte[] encoded = new byte[65];
            encoded[0] = 4;
            System.arraycopy(xy, 0, encoded, 1, 64);
            return CURVE.getCurve().decodePoint(encoded);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static synchronized int deleteKey(int slot) {
        boolean had = privateKeys.remove(slot) != null | publicKeys.remove(slot) != null;
        return had ? 0 : -1;
    }

    /** Encrypts under the slot's public key (encrypt true) or decrypts with its private key. */
    static synchronized int crypt(boolean encrypt, int slot, byte[] in, int len, byte[] out, int[] outLen) {
        try {
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            byte[] result;
            if (encrypt) {
                ECPoint q = publicKeys.get(slot);
                if (q == null) {
                    return -1;
                }
                engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(q, DOMAIN), new SecureRandom()));
                byte[] cipher = engine.processBlock(in, 0, len);
                // BouncyCastle's C1 starts with the 0x04 uncompressed-point byte; it is dropped
                // here and put back before decryption.
                result = Arrays.copyOfRange(cipher, 1, cipher.length);
            } else {
                BigInteger d = privateKeys.get(slot);
                if (d == null) {
                    return -1;
                }
                byte[] cipher = new byte[len + 1];
                cipher[0] = 4;
                System.arraycopy(in, 0, cipher, 1, len);
                engine.init(false, new ECPrivateKeyParameters(d, DOMAIN));
                result = engine.processBlock(cipher, 0, cipher.length);
            }
            if (result.length > out.length) {
                return -1;
            }
            System.arraycopy(result, 0, out, 0, result.length);
            outLen[0] = result.length;
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /** Signs the message with the slot's private key and the user ID given. */
    static synchronized int sign(int slot, byte[] message, int len, byte[] id, int idLen, byte[] out) {
        BigInteger d = privateKeys.get(slot);
        if (d == null) {
            return -1;
        }
        try {
            SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
            signer.init(true, new ParametersWithID(new ParametersWithRandom(new ECPrivateKeyParameters(d, DOMAIN),
                    new SecureRandom()), Arrays.copyOf(id, idLen)));
            signer.update(message, 0, len);
            byte[] signature = signer.generateSignature();
            System.arraycopy(signature, 0, out, 0, 64);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /** Verifies an r || s signature of the message under the public key given, with the default user ID. */
    static int verify(byte[] message, int len, byte[] signature, int sigLen, byte[] publicKey) {
        ECPoint q = publicKey.length < 64 ? null : point(publicKey);
        if (q == null) {
            return -1;
        }
        SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
        signer.init(false, new ParametersWithID(new ECPublicKeyParameters(q, DOMAIN), DEFAULT_ID));
        signer.update(message, 0, len);
        return signer.verifySignature(Arrays.copyOf(signature, sigLen)) ? 0 : -1;
    }

    static synchronized int writeInfo(int slot, byte[] data, int len) {
        customInfo.put(slot, Arrays.copyOf(data, len));
        return 0;
    }

    static synchronized int readInfo(int slot, byte[] out, int[] outLen) {
        byte[] data = customInfo.get(slot);
        if (data == null || data.length > out.length) {
            return -1;
        }
        System.arraycopy(data, 0, out, 0, data.length);
        outLen[0] = data.length;
        return 0;
    }
}
