package com.torrovik.asap.utils;

import java.nio.ByteBuffer;
import java.util.UUID;

public class UuidUtils {

    /** The 16 bytes of the UUID, most significant half first. */
    public static byte[] toBytes(UUID uuid) {
        ByteBuffer buffer = ByteBuffer.allocate(16);
        buffer.putLong(uuid.getMostSignificantBits());
        buffer.putLong(uuid.getLeastSignificantBits());
        return buffer.array();
    }
}
