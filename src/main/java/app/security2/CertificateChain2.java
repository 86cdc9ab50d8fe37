/*
 * Parses, re-encodes and checks X.509 certificate chains held as concatenated PEM text, using
 * Bouncy Castle's ASN.1 Certificate type. A chain runs leaf first and root last. verifyChain pins
 * the root by its SHA-1 thumbprint, then walks down from the root, checking dates, the CA rights
 * of intermediate issuers and each signature. The date check reads the static tolerance set by
 * setToleranceHours, which is shared by all callers.
 */
package app.security2;

import androidx.annotation.NonNull;

import com.torrovik.asap.utils.ByteUtils;

import exceptions.CertificateChainException;
import exceptions.CertificateException2;
import exceptions.EmptyChainException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.bc.BcRSAContentVerifierProviderBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.bouncycastle.util.io.pem.PemWriter;

public class CertificateChain2
{
	// SHA-1 thumbprint of the only accepted root certificate
	private static final String rootThumbprint = "9778BDE289549DD6558A3DC90CE069090954D11A";
	// Clock tolerance in hours used when checking validity, kept within 0..24
	private static int toleranceHours = 0;

	/**
	 * Values outside the range are clamped: 30 becomes 24 and -5 becomes 0.
	 */
	public static void setToleranceHours(final int hours)
	{
		if (hours > 24)
			toleranceHours = 24;
		else if (hours < 0)
			toleranceHours = 0;
		else
			toleranceHours = hours;
	}

	// The last certificate is the root; each certificate must be signed by the one after it
	public static void verifyChain(@NonNull final List<Certificate> certificates) throws CertificateException2
	{
		// At least two certificates are needed, because a lone root has no pair to check; a
		// one-element list is reported as empty.
		if (certificates.isEmpty() || certificates.size() == 1)
		{
			throw new EmptyChainException("Certificate chain is empty");
		}

		if (isRootWhitelisted(certificates.get(certificates.size() - 1)))
		{
			// Each step checks the pair (i, i-1), where i-1 is signed by i. For three certificates
			// the pairs are (2,1) and then (1,0), so the middle certificate is date-checked twice
			// and the pinned root is never checked for CA rights.
			for (int i = certificates.size() - 1; i >= 1; i--)
			{
				if (certificates.get(i - 1) != null && certificates.get(i) != null)
				{
					final X509CertificateHolder topCert = new X509CertificateHolder(certificates.get(i));
					final X509CertificateHolder loweCert = new X509CertificateHolder(certificates.get(i - 1));

					if (isExpired(topCert) || isExpired(loweCert)) throw new CertificateException2("Certificate expired");

					try
					{
						// Every issuer below the pinned root must be a CA allowed to sign certificates.
						if (i < certificates.size() - 1)
						{
							final Extension ext = topCert.getExtension(Extension.basicConstraints);
							final BasicConstraints constraints = ext != null ? BasicConstraints.getInstance(ext.getParsedValue()) : null;
							final KeyUsage usage = KeyUsage.fromExtensions(topCert.getExtensions());
							// A missing basicConstraints extension fails this check, but a missing
							// key usage extension is accepted.
							if (constraints == null || !constraints.isCA() || (usage != null && !usage.hasUsages(KeyUsage.keyCertSign)))
							{
								throw new CertificateChainException("Incorrect certificate chain (issuer is not a CA)");
							}
						}
						// The verifier is built from the issuer's key as an RSA key, so an issuer
						// with a non-RSA key fails here and ends in the catch below.
						if (!loweCert.isSignatureValid(new BcRSAContentVerifierProviderBuilder(new DefaultDigestAlgorithmIdentifierFinder()).build(topCert)))
						{
							throw new CertificateChainException("Incorrect certificate chain (cannot verify signature)");
						}
					}
					catch (final Exception e)
					{
						// This also catches the exceptions thrown just above, so all failure paths
						// surface with the same message.
						throw new CertificateChainException("Incorrect certificate chain (cannot verify signature)");
					}
				}
				else throw new EmptyChainException("Empty or invalid certificate in chain");
			}
		}
		else throw new CertificateChainException("Root certificate not whitelisted");
	}

	@NonNull
	public static List<Certificate> parseCertificates(@NonNull final String encoded) throws CertificateException2
	{
		if (!encoded.isEmpty())
		{
			final List<PemObject> pems = readPemObjects(encoded);
			final List<Certificate> certificates = new ArrayList<>();
			// The PEM label is not examined, so any block whose content is not a DER certificate
			// fails the whole parse with one generic message.
			try { for (final PemObject pem : pems) certificates.add(Certificate.getInstance(pem.getContent())); }
			catch (final Exception e) { throw new CertificateException2("Incorrect certificate chain (cannot read PEM)"); }
			return certificates;
		}
		else throw new EmptyChainException("Certificate chain (PEM string) is empty");
	}

	@NonNull
	public static String encodeChain(@NonNull final List<Certificate> certificates) throws CertificateException2
	{
		if (!certificates.isEmpty())
		{
			final StringBuilder sb = new StringBuilder();
			for (final Certificate certificate : certificates)
			{
				// Each certificate becomes its own PEM block and the blocks are joined end to end,
				// which is the form parseCertificates reads back.
				if (certificate != null) sb.append(encodeCertificate(certificate));
				else throw new EmptyChainException("Empty or invalid certificate in chain");
			}
			return sb.toString();
		}
		else throw new EmptyChainException("Certificate chain is empty");
	}

	public static List<Certificate> normalizeChain(@NonNull final List<Certificate> certificates) throws CertificateException2
	{
		// The round trip rebuilds every certificate from its DER encoding, so the returned list
		// holds new objects. An empty list or a null entry throws before any parsing.
		return parseCertificates(encodeChain(certificates));
	}

	@NonNull
	private static String encodeCertificate(@NonNull final Certificate certificate)
	{
		final StringWriter sw = new StringWriter();
		try (final PemWriter pw = new PemWriter(sw))
		{
			pw.writeObject(new PemObject("CERTIFICATE", certificate.getEncoded()));
			pw.flush();
		}
		catch (final IOException e) { /*Ignore*/ }
		return sw.toString();
	}

	@NonNull
	private static List<PemObject> readPemObjects(@NonNull final String encoded) throws CertificateException2
	{
		final StringReader sr = new StringReader(encoded);
		final PemReader pr = new PemReader(sr);
		final List<PemObject> pems = new ArrayList<>();
		try
		{
			PemObject pem;
			while ((pem = pr.readPemObject()) != null) pems.add(pem);
		}
		catch (final IOException e) { throw new CertificateException2("Cannot read PemObject from PEM string"); }
		finally
		{
			try { pr.close(); } catch (final IOException e) { /*Ignore*/ }
			sr.close();
		}
		if (!pems.isEmpty()) return pems;
		else throw new EmptyChainException("Incorrect or empty PEM string (PemObject list empty)");
	}

	private static boolean isRootWhitelisted(final Certificate root)
	{
		if (root == null) return false;
		try
		{
			// The thumbprint is the SHA-1 digest of the full DER encoding, turned to hex and
			// compared as a string. Any digest or encoding error counts as not whitelisted.
			final byte[] thumbprint = MessageDigest.getInstance("SHA-1").digest(root.getEncoded());
			if (thumbprint == null) return false;
			else //noinspection SimplifiableIfStatement
				if (!rootThumbprint.equals(ByteUtils.toHexString(thumbprint))) return false;
		}
		catch (final NoSuchAlgorithmException | IOException e) { return false; }
		return true;
	}

	private static boolean isExpired(final X509CertificateHolder cert)
	{
		final Calendar calendar = Calendar.getInstance();
		final Date current = calendar.getTime();
		// The tolerance only moves the start-date check. With 2 hours set, a certificate that
		// becomes valid 1 hour from now passes, but the end date is still compared with the
		// current time.
		if (toleranceHours != 0) calendar.add(Calendar.HOUR, toleranceHours);
		final Date tolerance = calendar.getTime();

		final Certificate c = cert.toASN1Structure();

		//noinspection RedundantIfStatement
		if (c.getStartDate().getDate().after(tolerance) || c.getEndDate().getDate().before(current)) return true;
		else return false;
	}
}
