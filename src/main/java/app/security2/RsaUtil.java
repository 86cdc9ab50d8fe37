/*
 * Reads PKCS#8 RSA private keys from PEM and applies RSA with PKCS#1 v1.5 padding using a public
 * key, through Bouncy Castle's lightweight engine. Each call builds a new engine, so calls share
 * no state.
 */
package app.security2;

import androidx.annotation.NonNull;

import exceptions.DecryptionException;
import exceptions.EncryptionException;
import exceptions.MissingKeyException;

import java.io.IOException;
import java.io.StringReader;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.openssl.PEMParser;

public class RsaUtil
{
	@NonNull
	public static RSAPrivateKey parsePrivateKey(@NonNull final String pem) throws MissingKeyException
	{
		try (final StringReader sr = new StringReader(pem))
		{
			try (final PEMParser spki = new PEMParser(sr))
			{
				// The PEM must hold an unencrypted PKCS#8 private key. Any other object, or none
				// at all, causes a cast or null failure that is reported as MissingKeyException.
				try { return RSAPrivateKey.getInstance(((PrivateKeyInfo) spki.readObject()).parsePrivateKey()); }
				catch (final Exception e) { throw new MissingKeyException("Incorrect key exception"); }
			}
		}
		catch (final IOException e) {
			throw new MissingKeyException("Incorrect key exception");
		}
	}

	@NonNull
	public static byte[] decrypt(final RSAPublicKey key, final byte[] data) throws DecryptionException, MissingKeyException
	{
		if (key != null)
		{
			final PKCS1Encoding e = new PKCS1Encoding(new RSAEngine());
			// The engine runs in decrypt mode with public-key parameters, so it reverses an
			// operation made with the matching private key and strips the padding.
			e.init(false, new RSAKeyParameters(false, key.getModulus(), key.getPublicExponent()));
			try { return e.processBlock(data, 0, data.length); }
			catch (final InvalidCipherTextException error) { throw new DecryptionException("Illegal block size/bad padding"); }
		}
		else throw new MissingKeyException("Public key is null");
	}

	@NonNull
	public static byte[] encrypt(final RSAPublicKey key, final byte[] data) throws EncryptionException, MissingKeyException
	{
		if (key != null)
		{
			final PKCS1Encoding e = new PKCS1Encoding(new RSAEngine());
			e.init(true, new RSAKeyParameters(false, key.getModulus(), key.getPublicExponent()));
			// Input must fit in the modulus minus 11 bytes of padding, for example at most 245
			// bytes with a 2048-bit key.
			try { return e.processBlock(data, 0, data.length); }
			catch (final InvalidCipherTextException error) { throw new EncryptionException("Illegal block size/bad padding"); }
		}
		else throw new MissingKeyException("Public key is null");
	}
}
