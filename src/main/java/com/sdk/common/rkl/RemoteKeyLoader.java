package com.sdk.common.rkl;

import android.content.Context;

import com.sdk.common.AppConfig;
import com.sdk.common.utils.CertAssetInstaller;
import com.torrovik.cardterminal.hal.exception.rkl.LoadPrivateKeyException;
import com.torrovik.common.ConfigFiles;
import com.torrovik.common.DecryptingInputStream;
import com.torrovik.common.utils.FilesUtils;

import org.bouncycastle.asn1.pkcs.RSAPrivateKey;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import app.security2.RsaUtil;
import exceptions.MissingKeyException;
import exceptions.PrivateKeyException;

/**
 * The terminal's private key loaded by remote key loading: a PKCS#8 PEM in the "rkl" folder,
 * encrypted with the files key on a soft-POS like the other files there.
 */
public class RemoteKeyLoader {

    public boolean hasPrivateKey(Context context) {
        return keyFile(context).isFile();
    }

    /** LoadPrivateKeyException when the key file is missing or unreadable, PrivateKeyException when it holds no key. */
    public RSAPrivateKey getPrivateKey(Context context) throws LoadPrivateKeyException, PrivateKeyException {
        String pem = getPrivateKeyPem(context);
        try {
            return RsaUtil.parsePrivateKey(pem);
        } catch (MissingKeyException e) {
            throw new PrivateKeyException();
        }
    }

    /** The key as its PKCS#8 PEM text. */
    public String getPrivateKeyPem(Context context) throws LoadPrivateKeyException {
        File file = keyFile(context);
        if (!file.isFile()) {
            throw new LoadPrivateKeyException("No private key");
        }
        try {
            return new String(read(file));
        } catch (IOException e) {
            throw new LoadPrivateKeyException("Can't read the private key: " + e.getMessage());
        }
    }

    private static File keyFile(Context context) {
        return FilesUtils.getFile(context, "rkl", ConfigFiles.ConfigFile.KEY_FILE_PRIVATE);
    }

    private static byte[] read(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            if (AppConfig.isTap2Phone() && !CertAssetInstaller.notEncryptedFiles.contains(file.getName())) {
                in = new DecryptingInputStream(in, CryptoKeyManager.getEncrypter().decryptCipher());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
