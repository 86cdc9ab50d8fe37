package com.torrovik.asap.utils;

import codec.HexConverter;

/**
 * Hex helpers for CertificateChain2 and the commands; the work is done by codec.HexConverter
 * (uppercase, two digits a byte).
 */
public class ByteUtils {

    public static String toHexString(byte[] data) {
        return HexConverter.toHexString(data);
    }

    public static byte[] toBytes(String hex) {
        return HexConverter.hexToBytes(hex);
    }
}
