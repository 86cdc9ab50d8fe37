/*
 * Reads, checks, stores and deletes the terminal's certificates and private key as files under the
 * "rkl" folder. Every read goes through readBytes and every write through write. Both add the
 * files-key cipher from CryptoKeyManager when isEncrypted says so, so a stored file must be read
 * back with the same test and cipher. The private read helper turns a missing or unparsable file
 * into null, and each public getter maps that null to its own exception type. isValid and
 * isSerialMatching fold those exceptions into false for callers that only need a yes or no.
 */
package com.sdk.common.rkl;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.BaseException;
import com.torrovik.common.ConfigFiles;
import com.torrovik.common.DecryptingInputStream;
import com.torrovik.common.utils.FilesUtils;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.AppConfig;
import com.sdk.common.utils.CertAssetInstaller;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.Certificate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Date;

import crypto.CertificateReadException;
import exceptions.CadCertificateException;
import exceptions.KdmCertFormatException;
import exceptions.KdmCertVerifyException;
import exceptions.KdmSignatureException;
import exceptions.LoadCadCertException;
import exceptions.LoadTermCertException;
import exceptions.PrivateKeyException;
import exceptions.RootCertificateException;
import exceptions.SaveKdmCertException;

import org.bouncycastle.crypto.io.CipherOutputStream;

/**
 * The terminal's certificates in the app's "rkl" folder (PEM; encrypted with the files key on a
 * soft-POS): the root, the CAD and the terminal certificate from remote key loading, the KDM
 * certificate the host sends and the host's certificate.
 */
public class CertStore {
    private static final String TAG = "CertStore";
    /**
     * Every path in this class is resolved under this subfolder, which RemoteKeyLoader also uses
     * for the private key.
     */
    private static final String DIR = "rkl";

    /**
     * The root, CAD and terminal certificates are all present, readable and within their
     * validity period.
     */
    public static boolean isValid(Context context) {
        try {
            // One timestamp is used for all three checks, so they are judged at the same instant.
            Date now = new Date();
            // The && chain stops at the first certificate outside its validity period and returns
            // false without a log line.
            return isCurrent(getRootCertificate(context), now)
                    && isCurrent(getCadCertificate(context), now)
                    && isCurrent(getTerminalCertificate(context), now);
        } catch (BaseException e) {
            // A missing or unreadable certificate makes its getter throw, so only the first such
            // one is logged here and the later ones are not read.
            Logger.instance().w(TAG, "Certificates are not valid: " + e.getMessage());
            return false;
        }
    }

    /**
     * The terminal certificate's CN is the terminal's serial number.
     */
    public static boolean isSerialMatching(Context context) {
        try {
            // commonName gives null when the subject has no CN, which counts as no match; the
            // comparison with the serial number is exact and case-sensitive.
            String cn = commonName(getTerminalCertificate(context));
            return cn != null && cn.equals(AbstractTerminal.getInstance().getSN());
        } catch (BaseException e) {
            return false;
        }
    }

    public static Certificate getRootCertificate(Context context) throws RootCertificateException {
        Certificate certificate = read(context, ConfigFiles.ConfigFile.CERT_FILE_ROOT);
        // Null from read covers both a missing file and one that does not parse, so this exception
        // does not tell the two apart.
        if (certificate == null) {
            throw new RootCertificateException();
        }
        return certificate;
    }

    public static Certificate getCadCertificate(Context context) throws CadCertificateException {
        Certificate certificate = read(context, ConfigFiles.ConfigFile.CERT_FILE_CAD);
        if (certificate == null) {
            throw new CadCertificateException();
        }
        return certificate;
    }

    public static Certificate getTerminalCertificate(Context context) throws BaseException {
        Certificate certificate = read(context, ConfigFiles.ConfigFile.CERT_FILE_TERM);
        if (certificate == null) {
            // Unlike the root and CAD getters, this one throws a plain BaseException carrying an
            // RKL error code.
            throw new BaseException(RklErrorCode.ERROR_READ_CERT, "Terminal certificate is missing");
        }
        return certificate;
    }

    /**
     * The CAD certificate, next in the client chain after the terminal's.
     */
    public static Certificate getIntermediateCertificate(Context context) throws CadCertificateException {
        return getCadCertificate(context);
    }

    /**
     * The terminal's own certificate, which goes with the RKL private key.
     */
    public static Certificate getClientCertificate(Context context) throws PrivateKeyException {
        // Reads the same file as getTerminalCertificate, but a missing or unparsable certificate
        // is reported as PrivateKeyException.
        Certificate certificate = read(context, ConfigFiles.ConfigFile.CERT_FILE_TERM);
        if (certificate == null) {
            throw new PrivateKeyException();
        }
        return certificate;
    }

    /**
     * The host's certificate, trusted for the TLS connection to the host.
     */
    public static Certificate getTrustedCertificate(Context context) throws CertificateReadException {
        Certificate certificate = read(context, ConfigFiles.ConfigFile.CERT_FILE_HOST);
        if (certificate == null) {
            throw new CertificateReadException();
        }
        return certificate;
    }

    public static byte[] loadCadCert(Context context) throws LoadCadCertException {
        try {
            // Returns the decrypted bytes without parsing them; a missing file raises
            // FileNotFoundException, an IOException, and so becomes LoadCadCertException.
            return readBytes(file(context, ConfigFiles.ConfigFile.CERT_FILE_CAD));
        } catch (IOException e) {
            throw new LoadCadCertException();
        }
    }

    public static byte[] loadTermCert(Context context) throws LoadTermCertException {
        try {
            // Works like loadCadCert, for the terminal certificate file.
            return readBytes(file(context, ConfigFiles.ConfigFile.CERT_FILE_TERM));
        } catch (IOException e) {
            throw new LoadTermCertException();
        }
    }

    /**
     * The terminal's chain as PEM text, leaf first: terminal, CAD, root.
     */
    public static String getChainPem(Context context) throws IOException {
        StringBuilder chain = new StringBuilder();
        for (ConfigFiles.ConfigFile cert : new ConfigFiles.ConfigFile[]{ConfigFiles.ConfigFile.CERT_FILE_TERM,
                ConfigFiles.ConfigFile.CERT_FILE_CAD, ConfigFiles.ConfigFile.CERT_FILE_ROOT}) {
            // Each file's text is decoded with the platform charset and followed by a newline; any
            // missing file stops the whole chain with an IOException.
            chain.append(new String(readBytes(file(context, cert)))).append('\n');
        }
        return chain.toString();
    }

    /**
     * Stores the KDM certificate (PEM) once it verifies against the root certificate.
     */
    public static void saveKdmCert(Context context, String pem)
            throws KdmSignatureException, KdmCertFormatException, KdmCertVerifyException, SaveKdmCertException {
        Certificate kdm;
        try {
            // Parsing comes first, so text that is not a certificate fails as a format error
            // before the root is even read.
            kdm = CertificateUtils.readCertificate(new java.io.StringReader(pem));
        } catch (Exception e) {
            throw new KdmCertFormatException();
        }
        boolean signed;
        try {
            // A missing root certificate or an error inside the check ends up as
            // KdmSignatureException, kept apart from a check that ran and said no.
            signed = CertificateUtils.isSignedBy(kdm, getRootCertificate(context));
        } catch (Exception e) {
            throw new KdmSignatureException();
        }
        if (!signed) {
            throw new KdmCertVerifyException();
        }
        try {
            // The PEM is stored exactly as received, encoded with the platform charset, and only
            // after it verified.
            write(file(context, ConfigFiles.ConfigFile.CERT_FILE_KDM), pem.getBytes());
        } catch (IOException e) {
            throw new SaveKdmCertException();
        }
    }

    /**
     * Stores the chain an onboarding brought (PEM each).
     */
    public static void saveCertificates(Context context, String rootPem, String cadPem, String termPem) throws IOException {
        // The three files are written one at a time in this order; if a later write fails, the
        // earlier files are already replaced and the IOException goes to the caller.
        write(file(context, ConfigFiles.ConfigFile.CERT_FILE_ROOT), rootPem.getBytes());
        write(file(context, ConfigFiles.ConfigFile.CERT_FILE_CAD), cadPem.getBytes());
        write(file(context, ConfigFiles.ConfigFile.CERT_FILE_TERM), termPem.getBytes());
    }

    /**
     * Stores the terminal's private key (PKCS#8 PEM) where RemoteKeyLoader reads it.
     */
    public static void savePrivateKey(Context context, String pem) throws IOException {
        write(file(context, ConfigFiles.ConfigFile.KEY_FILE_PRIVATE), pem.getBytes());
    }

    /**
     * Deletes every certificate; true when none is left.
     */
    public static boolean clearCertificates(Context context) {
        boolean cleared = true;
        // The private key file is not in this list, so it is left in place.
        ConfigFiles.ConfigFile[] certs = {ConfigFiles.ConfigFile.CERT_FILE_ROOT, ConfigFiles.ConfigFile.CERT_FILE_CAD,
                ConfigFiles.ConfigFile.CERT_FILE_TERM, ConfigFiles.ConfigFile.CERT_FILE_KDM,
                ConfigFiles.ConfigFile.CERT_FILE_HOST};
        for (ConfigFiles.ConfigFile cert : certs) {
            File f = file(context, cert);
            // A file that does not exist counts as cleared, and a failed delete does not stop the
            // loop, so every other file is still tried.
            if (f.exists() && !f.delete()) {
                cleared = false;
            }
        }
        return cleared;
    }

    private static boolean isCurrent(Certificate certificate, Date now) {
        // Both ends are inclusive: a certificate counts as current at the exact instant of its
        // start or end date.
        return !now.before(certificate.getStartDate().getDate()) && !now.after(certificate.getEndDate().getDate());
    }

    private static String commonName(Certificate certificate) {
        X500Name subject = certificate.getSubject();
        // Only the first CN is used when the subject has several.
        RDN[] rdns = subject.getRDNs(BCStyle.CN);
        if (rdns.length == 0) {
            return null;
        }
        return IETFUtils.valueToString(rdns[0].getFirst().getValue());
    }

    private static File file(Context context, ConfigFiles.ConfigFile name) {
        return FilesUtils.getFile(context, DIR, name);
    }

    private static boolean isEncrypted(File file) {
        // Files are encrypted only on a soft-POS, and even then not those named in
        // CertAssetInstaller's list; reading and writing use this same test, so both sides agree
        // for each file.
        return AppConfig.isTap2Phone() && !CertAssetInstaller.notEncryptedFiles.contains(file.getName());
    }

    private static Certificate read(Context context, ConfigFiles.ConfigFile name) {
        File f = file(context, name);
        // A missing path or a directory gives null without a warning; only a file that exists but
        // cannot be read or parsed is logged.
        if (!f.isFile()) {
            return null;
        }
        try {
            byte[] pem = readBytes(f);
            return CertificateUtils.readCertificate(new InputStreamReader(new java.io.ByteArrayInputStream(pem)));
        } catch (Exception e) {
            Logger.instance().w(TAG, "Can't read " + f.getName() + ": " + e.getMessage());
            return null;
        }
    }

    private static byte[] readBytes(File f) throws IOException {
        // If building the decrypting stream throws, in still points at the file stream, so the
        // finally block closes it.
        InputStream in = new FileInputStream(f);
        try {
            if (isEncrypted(f)) {
                in = new DecryptingInputStream(in, CryptoKeyManager.getEncrypter().decryptCipher());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole file is collected in memory, 4096 bytes at a time, until read returns -1.
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            // Closes the outermost stream, which is the decrypting one when it was added.
            in.close();
        }
    }

    private static void write(File f, byte[] data) throws IOException {
        File dir = f.getParentFile();
        // Creates the folder on the first save; a folder that cannot be made fails before any file
        // is opened.
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new IOException("Can't make " + dir);
        }
        // Opening truncates an existing file, so a failure after this point leaves it empty or
        // partial.
        OutputStream out = new FileOutputStream(f);
        try {
            if (isEncrypted(f)) {
                // Bouncy Castle's CipherOutputStream writes the last padded block only when it is
                // closed, so the close in the finally block is what completes the file.
                out = new CipherOutputStream(out, CryptoKeyManager.getEncrypter().encryptCipher());
            }
            out.write(data);
        } finally {
            out.close();
        }
    }
}
