package app.security2;

import androidx.annotation.NonNull;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 of a byte array: the digest ASAP signs and the check value its transports send along.
 */
public class Digest
{
	@NonNull
	public static byte[] hash(@NonNull final byte[] data)
	{
		try { return MessageDigest.getInstance("SHA-256").digest(data); }
		catch (final NoSuchAlgorithmException e) { throw new IllegalStateException("SHA-256 is not available", e); }
	}
}
