/*
 * Encrypts each value with one app-wide AES key before storing it, and checks and decrypts it on
 * read. saveData, getData and removeData share the ENCRYPT_PREFERENCES file through prefs(). The
 * first two also call getKey, which creates the key file on its first call and reads it
 * afterwards, under a class-wide lock. Failures are logged rather than thrown, so callers see only
 * a null read or a write that did not happen.
 */
package com.torrovik.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.torrovik.utils.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Key-value store whose values are encrypted with AES-256/GCM. The key is random, made on first
 * use and kept in the app's no-backup folder, apart from the values; each value gets its own IV
 * and is bound to its key name (AAD), and is stored as Base64(IV || ciphertext+tag) in a private
 * SharedPreferences file.
 */
public class EncryptPreferences {

    private static final String TAG = EncryptPreferences.class.getCanonicalName();
    private static final String PREFS_NAME = "ENCRYPT_PREFERENCES";
    private static final String KEY_FILE_NAME = "encrypt_preferences.key";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int KEY_BITS = 256;
    /**
     * 12 bytes is the standard GCM IV size; every stored value begins with these bytes.
     */
    private static final int IV_LENGTH = 12;
    /**
     * A full 128-bit tag: any changed byte in the stored value or its key name makes doFinal fail.
     */
    private static final int TAG_BITS = 128;
    /**
     * Static so that separate instances also serialise key creation and cannot each write a
     * different key file.
     */
    private static final Object LOCK = new Object();

    private final SecureRandom random = new SecureRandom();

    public void saveData(Context context, String key, String value) {
        // A null value deletes the entry instead of storing an encrypted null.
        if (value == null) {
            removeData(context, key);
            return;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV on each save, because reusing an IV under the same GCM key would
            // expose both plaintexts.
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(context), new GCMParameterSpec(TAG_BITS, iv));
            // The key name as AAD ties the ciphertext to its entry: a value copied under another
            // key fails the tag check in getData.
            cipher.updateAAD(key.getBytes(StandardCharsets.UTF_8));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] stored = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, stored, 0, iv.length);
            System.arraycopy(encrypted, 0, stored, iv.length, encrypted.length);
            // Layout is 12 IV bytes, then ciphertext, then the 16-byte tag; a 5-byte value stores
            // 33 bytes, which is 44 Base64 characters.
            prefs(context).edit().putString(key, Base64.encodeToString(stored, Base64.NO_WRAP)).apply();
        } catch (GeneralSecurityException | IOException e) {
            // On failure only a log line is written, and any value stored earlier under this key
            // stays.
            Logger.instance().e(TAG, "Failed to save " + key + ": " + e);
        }
    }

    /** The decrypted value, or null when none is stored or it can't be decrypted. */
    public String getData(Context context, String key) {
        String stored = prefs(context).getString(key, null);
        if (stored == null) {
            return null;
        }
        try {
            byte[] data = Base64.decode(stored, Base64.NO_WRAP);
            // Twelve bytes or fewer can hold no ciphertext; values too short for the 16-byte tag
            // are rejected later by doFinal.
            if (data.length <= IV_LENGTH) {
                Logger.instance().e(TAG, "Stored value of " + key + " is too short");
                return null;
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The IV is taken back from the first 12 stored bytes.
            cipher.init(Cipher.DECRYPT_MODE, getKey(context), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            cipher.updateAAD(key.getBytes(StandardCharsets.UTF_8));
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IOException | IllegalArgumentException e) {
            Logger.instance().e(TAG, "Failed to read " + key + ": " + e);
            return null;
        }
    }

    public void removeData(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Loads the app's key, making and saving a new one on first use. */
    private SecretKey getKey(Context context) throws GeneralSecurityException, IOException {
        // The lock covers both the exists check and the write, so two threads cannot both find no
        // file and each make a different key.
        synchronized (LOCK) {
            File keyFile = new File(context.getNoBackupFilesDir(), KEY_FILE_NAME);
            if (keyFile.exists()) {
                // 32 bytes for AES-256; the loop keeps reading because read() may return fewer
                // bytes than asked.
                byte[] encoded = new byte[KEY_BITS / 8];
                InputStream in = new FileInputStream(keyFile);
                try {
                    int total = 0;
                    int read;
                    while (total < encoded.length
                            && (read = in.read(encoded, total, encoded.length - total)) > 0) {
                        total += read;
                    }
                    // A short file is refused rather than used as a shorter key; the caller logs
                    // the failure and its save or read is lost.
                    if (total != encoded.length) {
                        throw new IOException("Key file is damaged");
                    }
                } finally {
                    in.close();
                }
                return new SecretKeySpec(encoded, "AES");
            }
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(KEY_BITS, random);
            SecretKey key = generator.generateKey();
            File parent = keyFile.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new IOException("Can't create " + parent);
            }
            OutputStream out = new FileOutputStream(keyFile);
            try {
                // Only the raw key bytes are written; if this file is lost, getKey makes a new key
                // and every value stored before reads as null.
                out.write(key.getEncoded());
            } finally {
                out.close();
            }
            Logger.instance().d(TAG, "New encryption key made");
            return key;
        }
    }
}
