/*
 * Computes the MAC for the host exchange in three steps: hash the text with SHA-256 over its UTF-8
 * bytes, pass the 32-byte digest to the terminal's key manager under the SMAC key type, then turn
 * the returned MAC bytes into hex. calculate needs the terminal singleton and its crypto device to
 * be ready; sha256 can be used on its own.
 */
package com.sdk.common.utils;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.AbstractKeyManager;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.BaseKeyManager;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyParams;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyType;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import codec.HexConverter;

/**
 * The MAC of the host exchange: the terminal's SMAC key over the SHA-256 of the text, in hex.
 */
public class MacCalculator {

    private MacCalculator() {
    }

    public static String calculate(String data) throws CryptoDeviceException {
        BaseKeyManager keyManager = AbstractTerminal.getInstance().getCryptoDevice().getKeyManager();
        // Only an AbstractKeyManager offers calcMAC, so any other key manager ends in NOT_CALC_MAC
        // instead of a cast failure.
        if (!(keyManager instanceof AbstractKeyManager)) {
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_CALC_MAC);
        }
        byte[] mac = ((AbstractKeyManager) keyManager).calcMAC(new KeyParams(KeyType.SMAC, sha256(data)));
        return HexConverter.toHex(mac);
    }

    public static byte[] sha256(String data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // Java platforms must provide SHA-256, so this turns a checked exception that should
            // not occur into an unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
