/*
 * Builds and checks the frames of the WTTP USB transport. getListPacket splits an outgoing body
 * into data packets, each sealed with its CRC by dataPacket; incoming frames are rebuilt through
 * the byte-array setters and then checked with isCorrectCrc16. ACK and NAK frames are the two
 * subclasses, and toBytes tells them apart from data frames only by their class.
 */
package com.torrovik.asap.protocol.wttp;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A WTTP frame of the USB transport. ACK/NAK: [type, VER] + 16-byte exchange id. Data:
 * [STX, VER] + length (2) + id (16) + number (2) + data + CRC16 (2), numbers little-endian, the
 * CRC (CCITT, init 0xFFFF) taken over everything before it. Packet 0 of an exchange carries the
 * total body length (4 bytes); packets 1, 2, ... carry the body.
 */
public class WTTPPacket {
    public static final byte STX = 0x02;
    public static final byte ACK = 0x06;
    public static final byte NAK = 0x15;
    public static final byte VER = 0x01;

    // Body bytes a data packet carries at most
    private static final int MAX_DATA = 1024;

    public byte[] idExchange;
    public int number;
    public byte[] data;
    public int crc16;
    /**
     * Byte count of data as written in the header: set from data.length when building, but from
     * the received header when parsing, and toBytesForCRC uses this value rather than data.length.
     */
    private int length;

    public static class ACKPacket extends WTTPPacket {
    }

    public static class NAKPacket extends WTTPPacket {
    }

    public static WTTPPacket createACK(byte[] idExchange) {
        WTTPPacket packet = new ACKPacket();
        packet.idExchange = idExchange;
        return packet;
    }

    public static WTTPPacket createNAK(byte[] idExchange) {
        WTTPPacket packet = new NAKPacket();
        packet.idExchange = idExchange;
        return packet;
    }

    /** Packet 0 with the body length, then the body in packets of up to MAX_DATA bytes. */
    public static List<WTTPPacket> getListPacket(byte[] body, byte[] idExchange) {
        List<WTTPPacket> packets = new ArrayList<>();
        // Example: a 2500-byte body gives packet 0 holding the 4 bytes of 2500, then packets 1, 2
        // and 3 of 1024, 1024 and 452 bytes; an empty body gives packet 0 alone, holding length 0.
        packets.add(dataPacket(idExchange, 0, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(body.length).array()));
        int number = 1;
        for (int offset = 0; offset < body.length; offset += MAX_DATA) {
            packets.add(dataPacket(idExchange, number++, Arrays.copyOfRange(body, offset, Math.min(body.length, offset + MAX_DATA))));
        }
        return packets;
    }

    private static WTTPPacket dataPacket(byte[] idExchange, int number, byte[] data) {
        WTTPPacket packet = new WTTPPacket();
        packet.idExchange = idExchange;
        packet.number = number;
        packet.data = data;
        packet.length = data.length;
        // The CRC must be computed after id, number, data and length are set, since toBytesForCRC
        // reads all of them.
        packet.crc16 = crc16(packet.toBytesForCRC());
        return packet;
    }

    public void setLength(byte[] bytes) {
        length = toInt(bytes);
    }

    public int getLengthData() {
        return length;
    }

    public void setIdExchange(byte[] idExchange) {
        this.idExchange = idExchange;
    }

    public void setNumber(byte[] bytes) {
        number = toInt(bytes);
    }

    public int getNumber() {
        return number;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setCrc16(byte[] bytes) {
        crc16 = toInt(bytes);
    }

    /**
     * Meaningful only after idExchange, length, number and data have been filled from the frame;
     * the stored CRC is compared with one recomputed over those fields.
     */
    public boolean isCorrectCrc16() {
        return crc16 == crc16(toBytesForCRC());
    }

    public byte[] toBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (this instanceof ACKPacket || this instanceof NAKPacket) {
            out.write(this instanceof ACKPacket ? ACK : NAK);
            out.write(VER);
            out.write(idExchange, 0, idExchange.length);
            return out.toByteArray();
        }
        byte[] head = toBytesForCRC();
        out.write(head, 0, head.length);
        // The CRC goes low byte first: 0x1234 is written as 0x34, 0x12, which toInt reads back as
        // 0x1234.
        out.write(crc16 & 0xFF);
        out.write((crc16 >> 8) & 0xFF);
        return out.toByteArray();
    }

    public byte[] toBytesForCRC() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(STX);
        out.write(VER);
        out.write(length & 0xFF);
        out.write((length >> 8) & 0xFF);
        if (idExchange != null) out.write(idExchange, 0, idExchange.length);
        out.write(number & 0xFF);
        out.write((number >> 8) & 0xFF);
        if (data != null) out.write(data, 0, data.length);
        return out.toByteArray();
    }

    // Two bytes, little-endian, unsigned
    private static int toInt(byte[] bytes) {
        // Example: {0x34, 0x12} gives 0x1234 (4660); masking with 0xFF keeps negative bytes from
        // setting high bits.
        return (bytes[0] & 0xFF) | ((bytes[1] & 0xFF) << 8);
    }

    private static int crc16(byte[] bytes) {
        int crc = 0xFFFF;
        for (byte b : bytes) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                // Bits shifted above bit 15 pile up in the int but never reach bit 15 or the low
                // 16 bits, and the final mask drops them.
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}
