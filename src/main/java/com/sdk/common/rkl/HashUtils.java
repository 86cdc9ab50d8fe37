package com.sdk.common.rkl;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.utils.logger.Logger;

import java.security.MessageDigest;

import org.bouncycastle.jcajce.provider.digest.MD5;

import codec.HexConverter;

public class HashUtils {

    /**
     * Calc hash string
     *
     * @param data raw data
     * @return hash string
     */
    public static String md5Hex(byte[] data) {
        final MessageDigest digester = new MD5.Digest();
        return HexConverter.toHex(digester.digest(data));
    }

    /**
     * Calc hash string
     *
     * @param data raw data
     * @return hash string
     */
    public static String md5Hex(String data) {
        return md5Hex(toBytes(data));
    }

    /**
     * Match  string hash with hash stored
     *
     * @param targetValue string or byte[] array
     * @return true if no hash is stored yet or the hashes match
     */
    public static boolean matchesStoredHash(Context context, HashKey preferenceKey, byte[] targetValue) {

        // load saved last hash
        final String preferenceHash = EncryptedPreferences.load(context, preferenceKey);

        // case when stored value is not present yet
        if (preferenceHash == null) {
            return true;
        }

        // now calculate target value's hash string
        final String targetHash = md5Hex(targetValue);

        // return result of matching hashes
        final boolean ret = targetHash.equals(preferenceHash);

        if (!ret) {
            Logger.instance().d("DEBUG__HASH_SUM", "key: " + preferenceKey.name() + "; preferenceHash = " + preferenceHash + "; targetHash = " + targetHash);
        }

        return ret;
    }

    /**
     * Match  string hash with hash stored
     *
     * @param targetValue string or byte[] array
     * @return true if no hash is stored yet or the hashes match
     */
    public static boolean matchesStoredHash(Context context, HashKey preferenceKey, String targetValue) {
  return matchesStoredHash(context, preferenceKey, toBytes(targetValue));
    }

    /**
     * Convert string to bytes {@link byte[]}
     *
     * @param val string
     * @return {@link byte[]}
     */
    private static byte[] toBytes(final String val) {
       return val.getBytes();
    }

    public enum HashKey {
        TOKEN("t_hash"),
        HOST_URI("hu_hash"),
        VSN("vsn_hash"),
        ROOT_CERT("rc_hash"),
        CAD_CERT("cc_hash"),
        TERM_CERT("tc_hash"),
        ROOT_GENERIC_CERT("rc_g_hash"),
        CAD_GENERIC_CERT("cc_g_hash"),
        TERM_GENERIC_CERT("tc_g_hash"),
        PREFERENCES("pr_hash");

        private String value;

        HashKey(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }
    }

    /**
     * Stores values in the terminal's encrypted preferences
     */
    public static class EncryptedPreferences {

        public static void save(Context context, HashKey preferenceKey, String data) {
           AbstractTerminal.getInstance().getEncryptPreferences().saveData(context,preferenceKey.value(),data);
        }

        public static String load(Context context, HashKey preferenceKey) {
           return AbstractTerminal.getInstance().getEncryptPreferences().getData(context,preferenceKey.value());
        }


        public static void remove(Context context, HashKey preferenceKey) {
            AbstractTerminal.getInstance().getEncryptPreferences().removeData(context,preferenceKey.value());
        }

    }

}
