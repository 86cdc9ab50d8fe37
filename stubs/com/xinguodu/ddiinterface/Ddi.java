package com.xinguodu.ddiinterface;

import com.xinguodu.ddiinterface.struct.ApduBuffer;
import com.xinguodu.ddiinterface.struct.At24cParam;
import com.xinguodu.ddiinterface.struct.At88sc102DataParam;
import com.xinguodu.ddiinterface.struct.At88sc102Param;
import com.xinguodu.ddiinterface.struct.At88sc102RangeParam;
import com.xinguodu.ddiinterface.struct.At88sc153DataParam;
import com.xinguodu.ddiinterface.struct.At88sc153Param;
import com.xinguodu.ddiinterface.struct.At88sc153RangeParam;
import com.xinguodu.ddiinterface.struct.AukDataParam;
import com.xinguodu.ddiinterface.struct.ComAttr;
import com.xinguodu.ddiinterface.struct.MifareAuthParams;
import com.xinguodu.ddiinterface.struct.Sle4428Param;
import com.xinguodu.ddiinterface.struct.Sle4442Param;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the N5 terminal's native device driver (the JNI class com.xinguodu.ddiinterface.Ddi
 * and its libraries, which are not available here). It simulates, in memory: the security chip's
 * key slots (master keys type 0, work keys type 1; DES, 3DES, SM4 and AES, ECB and CBC, check
 * values), the touch PIN pad fed from VirtualDevice's key queue, PIN blocks (ISO 9564 formats 0, 1
 * and 3), 3DES DUKPT, the contact and contactless readers with a VirtualCard, the magnetic stripe
 * reader, beeper, LEDs, clock, a printer that logs, and RS232 ports wired to a device file; the
 * cards of the SDK's card parts (MifareClassicCard, MemoryCard, Iso15693Tag, DesfireTag) and the
 * chip's SM2/SM3 keys (SmChip).
 * Every other call answers -1, as a driver without that device does.
 */
public class Ddi {

    private static final String FIRMWARE = "N5-STAND200301-01";
    private static final String SERIAL = "N5SIM0000001";

    private static final Map<Integer, byte[]> masterKeys = new HashMap<>();
    private static final Map<Integer, byte[]> workKeys = new HashMap<>();
    private static final Map<Integer, Dukpt> dukptKeys = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();
    private static byte[] lastDecrypted;

    // PIN entry
    private static boolean pinActive;
    private static int pinMax;
    private static long pinDeadline;
    private static final StringBuilder pin = new StringBuilder();
    private static String enteredPin = "";
    private static int clearMode;
    private static int randomMode;
    private static byte[] keyLayout = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};

    // readers, clock, printer
    private static boolean iccPowered;
    private static boolean rfActive;
    private static long clockOffset;
    private static final List<String> printed = Collections.synchronizedList(new ArrayList<String>());
    private static boolean paperOut;

    static synchronized void resetState() {
        masterKeys.clear();
        workKeys.clear();
        dukptKeys.clear();
        pinActive = false;
        pin.setLength(0);
        enteredPin = "";
        randomMode = 0;
        iccPowered = false;
        rfActive = false;
        printed.clear();
        paperOut = false;
    }

    // ---------------------------------------------------------------- system

    /** type 2: the firmware version; the version date is at bytes 8..13. */
    public static int ddi_sys_get_firmwarever(byte[] buf, int type) {
        if (buf == null || type != 2) {
            return -1;
        }
        byte[] version = FIRMWARE.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(version, 0, buf, 0, Math.min(version.length, buf.length));
        return 0;
    }

    public static int ddi_sys_read_dsn(byte[] buf) {
        byte[] sn = SERIAL.getBytes(StandardCharsets.US_ASCII);
        Arrays.fill(buf, (byte) 0);
        System.arraycopy(sn, 0, buf, 0, Math.min(sn.length, buf.length));
        return 0;
    }

    /** Sets the terminal clock from "yyyyMMddHHmmss"; the simulated clock keeps the offset. */
    public static synchronized int ddi_sys_set_time(String dateTime) {
        try {
            java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyyMMddHHmmss", java.util.Locale.US);
            format.setLenient(false);
            clockOffset = format.parse(dateTime).getTime() - System.currentTimeMillis();
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    public static synchronized long ddi_sys_get_time() {
        return System.currentTimeMillis() + clockOffset;
    }

    public static int ddi_sys_beep(int durationMs) {
        log("beep " + durationMs + " ms");
        return durationMs > 0 ? 0 : -1;
    }

    /** led: 0 blue, 1 yellow, 2 green, 3 red; on: 1 or 0. */
    public static int ddi_led_set(int led, int on) {
        if (led < 0 || led > 3) {
            return -1;
        }
        log("led " + led + (on != 0 ? " on" : " off"));
        return 0;
    }

    public static int ddi_security_rand(int len, byte[] out) {
        if (out == null || len > out.length || len < 0) {
            return -1;
        }
        byte[] bytes = new byte[len];
        random.nextBytes(bytes);
        System.arraycopy(bytes, 0, out, 0, len);
        return 0;
    }

    // ---------------------------------------------------------------- printer

    /** 0 ready, 1 out of paper. */
    public static synchronized int ddi_thmprn_get_status() {
        return paperOut ? 1 : 0;
    }

    /** font 1: fixed pitch, 0: proportional. */
    public static int ddi_thmprn_set_font(int font) {
        return font == 0 || font == 1 ? 0 : -1;
    }

    /** The print density, 0 and up. */
    public static int ddi_thmprn_set_gray(int gray) {
        return gray >= 0 ? 0 : -1;
    }

    /** Prints one block of text; the stand-in logs it and keeps it for VirtualDevice. */
    public static synchronized int ddi_thmprn_print_text(String text, int size, int align, int bold) {
        if (paperOut) {
            return 1;
        }
        printed.add(text);
        log("print " + text);
        return 0;
    }

    /** Prints an image from its ARGB pixels, row by row; the stand-in logs its size. */
    public static synchronized int ddi_thmprn_print_image(int width, int height, int align, int[] pixels) {
        if (paperOut) {
            return 1;
        }
        if (pixels == null || pixels.length != width * height) {
            return -1;
        }
        printed.add("[image " + width + "x" + height + "]");
        log("print image " + width + "x" + height);
        return 0;
    }

    static List<String> printedLines() {
        return printed;
    }

    static synchronized void setPaperOut(boolean out) {
        paperOut = out;
    }

    // ---------------------------------------------------------------- key slots

    public static int ddi_innerkey_open() {
        return 0;
    }

    public static int ddi_innerkey_close() {
        return 0;
    }

    private static Map<Integer, byte[]> slots(int type) {
        return type == 0 ? masterKeys : workKeys;
    }

    private static synchronized byte[] key(int type, int index) {
        return slots(type).get(index);
    }

    static byte[] workKey(int index) {
        return key(1, index);
    }

    private static synchronized int store(int type, int index, byte[] key) {
        if (key == null || key.length == 0 || index < 0) {
            return -1;
        }
        slots(type).put(index, key.clone());
        return 0;
    }

    /** 0 when the key is present. */
    public static int checkInnerKey(int type, int index) {
        return key(type, index) != null ? 0 : -1;
    }

    public static int ddi_innerkey_inject(int type, int index, byte[] key) {
        return store(type, index, key);
    }

    /** Stores the result of the last ddi_innerkey_decrypt in the slot. */
    public static synchronized int saveKey(int type, int index) {
        return store(type, index, lastDecrypted);
    }

    public static synchronized int ddi_innerkey_delete_key(int type, int index) {
        return slots(type).remove(index) != null ? 0 : -1;
    }

    /** alg: 0 DES, 1 double-length 3DES, 2 triple-length 3DES, 3 SM4. */
    public static int ddi_innerkey_update_mk(int alg, int index, byte[] key, int len) {
        if (key == null || len > key.length || len != keyLength(alg, len)) {
            return -1;
        }
        return store(0, index, Arrays.copyOf(key, len));
    }

    /** A master key sent enciphered under the master key of keyGroup. */
    public static int ddi_innerkey_update_mk_cipher(int alg, byte keyGroup, byte index, byte mode, byte[] iv,
                                                    byte[] cipher, int len, byte flag, byte[] out) {
        byte[] plain = crypt(cryptAlg(alg), key(0, keyGroup), false, mode, iv, cipher, len);
        if (plain == null || plain.length != keyLength(alg, plain.length)) {
            return -1;
        }
        return store(0, index, plain);
    }

    /** A work key sent enciphered under a master key; kcv gets its check value. */
    public static int ddi_innerkey_update_wk(int alg, int mkIndex, int wkIndex, int mode, byte[] iv, byte[] cipher,
                                             int len, byte[] kcv, int kcvLen) {
        byte[] plain = crypt(cryptAlg(alg), key(0, mkIndex), false, mode, iv, cipher, len);
        if (plain == null || plain.length != keyLength(alg, plain.length)) {
            return -1;
        }
        if (kcv != null) {
            byte[] check = Crypto.checkValue(cryptAlg(alg), plain);
            System.arraycopy(check, 0, kcv, 0, Math.min(Math.min(kcvLen, kcv.length), check.length));
        }
        return store(1, wkIndex, plain);
    }

    private static int keyLength(int alg, int len) {
        switch (alg) {
            case 0:
                return 8;
            case 1:
                return 16;
            case 2:
                return 24;
            case 3:
                return 16;
            default:
                return len == 16 || len == 24 || len == 32 ? len : -1;
        }
    }

    private static int cryptAlg(int alg) {
        return alg == 3 ? Crypto.SM4 : alg == 4 ? Crypto.AES : Crypto.DES;
    }

    private static byte[] crypt(int alg, byte[] key, boolean encrypt, int mode, byte[] iv, byte[] data, int len) {
        return Crypto.run(alg, key, encrypt, mode == 1, iv, data, len);
    }

    private static int output(byte[] result, byte[] out) {
        if (result == null || out == null || out.length < result.length) {
            return -1;
        }
        System.arraycopy(result, 0, out, 0, result.length);
        return 0;
    }

    public static int ddi_innerkey_des_encrypt(int type, int index, int mode, byte[] iv, byte[] in, int len, byte[] out) {
        return output(crypt(Crypto.DES, key(type, index), true, mode, iv, in, len), out);
    }

    /** With type 0 the plain key is stored as master key dest; with type 1 it is returned in out. */
    public static int ddi_innerkey_des_decrypt(int type, int index, int dest, int mode, byte[] iv, byte[] in, int len,
                                               byte[] out) {
        return decrypted(type, dest, crypt(Crypto.DES, key(type, index), false, mode, iv, in, len), out);
    }

    private static int decrypted(int type, int dest, byte[] plain, byte[] out) {
        if (plain == null) {
            return -1;
        }
        return type == 0 ? store(0, dest, plain) : output(plain, out);
    }

    public static int ddi_innerkey_nes_sm4_encrypt(int type, int index, byte mode, byte[] iv, byte[] in, int len,
                                                   byte[] out, int[] err) {
        return output(crypt(Crypto.SM4, key(type, index), true, mode, iv, in, len), out);
    }

    public static int ddi_innerkey_nes_sm4_decrypt(int type, int index, int dest, byte mode, byte[] iv, byte[] in,
                                                   int len, byte[] out, int[] err) {
        return decrypted(type, dest, crypt(Crypto.SM4, key(type, index), false, mode, iv, in, len), out);
    }

    public static int ddi_innerkey_aes_encrypt(int type, int index, byte mode, byte[] iv, byte[] in, int len,
                                               byte[] out) {
        return output(crypt(Crypto.AES, key(type, index), true, mode, iv, in, len), out);
    }

    public static int ddi_innerkey_aes_decrypt(int type, int index, int dest, byte mode, byte[] iv, byte[] in,
                                               int len, byte[] out) {
        return decrypted(type, dest, crypt(Crypto.AES, key(type, index), false, mode, iv, in, len), out);
    }

    /** The older interface: DES or 3DES in ECB. */
    public static int ddi_innerkey_encrypt(int type, int index, int len, byte[] in, byte[] out) {
        return output(crypt(Crypto.DES, key(type, index), true, 0, null, in, len), out);
    }

    /** The older interface; the result is also kept for saveKey. */
    public static synchronized int ddi_innerkey_decrypt(int type, int index, int len, byte[] in, byte[] out) {
        byte[] plain = crypt(Crypto.DES, key(type, index), false, 0, null, in, len);
        lastDecrypted = plain;
        return output(plain, out);
    }

    /** Single DES with the first (range 0) or the last (range 1) 8 bytes of the key. */
    public static int aukEncrypt(AukDataParam param) {
        return auk(param, true);
    }

    public static int aukDecrypt(AukDataParam param) {
        return auk(param, false);
    }

    private static int auk(AukDataParam param, boolean encrypt) {
        byte[] key = key(param.getKeyType(), param.getKeyIndex());
        if (key == null || key.length < 16) {
            return -1;
        }
        byte[] half = param.getKeyRange() == 0 ? Arrays.copyOfRange(key, 0, 8) : Arrays.copyOfRange(key, 8, 16);
        byte[] result = crypt(Crypto.DES, half, encrypt, 0, null, param.getData(), param.getDataLength());
        if (result == null) {
            return -1;
        }
        param.setResult(result);
        return 0;
    }

    /**
     * Data under master key keyIndex: mode 1 encrypts, 0 decrypts; alg 0 DES, 3 SM4; keyPart 0 the
     * whole key, 1 its first and 2 its last 8 bytes; cbc 1 uses the IV.
     */
    public static int ddi_auk_data_process(byte mode, byte alg, byte keyIndex, int keyPart, byte cbc, byte[] iv,
                                           byte[] in, int len, byte[] out) {
        byte[] key = key(0, keyIndex);
        if (key != null && keyPart != 0) {
            if (key.length < 16) {
                return -1;
            }
            key = keyPart == 1 ? Arrays.copyOfRange(key, 0, 8) : Arrays.copyOfRange(key, 8, 16);
        }
        return output(crypt(cryptAlg(alg), key, mode == 1, cbc, iv, in, len), out);
    }

    // ---------------------------------------------------------------- PIN entry

    /** Starts a PIN entry of min..max digits; the timeout is in seconds. */
    public static synchronized int ddi_pin_input(int min, int max, int timeout, int flag) {
        if (min < 0 || max < min) {
            return -1;
        }
        pin.setLength(0);
        enteredPin = "";
        pinMax = max;
        pinDeadline = System.currentTimeMillis() + timeout * 1000L;
        pinActive = true;
        if (VirtualDevice.input.keys.isEmpty() && VirtualDevice.input.autoPin != null) {
            VirtualDevice.pressKeys(VirtualDevice.input.autoPin + VirtualDevice.ENTER);
        }
        return 0;
    }

    /**
     * Polls one key: 0 with key[0] = '*' for a digit, 0x0D Enter, 0x18 Cancel or 0xFE Clear; -3 when
     * no key is waiting, -2 after the timeout, -1 when no entry runs.
     */
    public static synchronized int ddi_pin_input_press(byte[] key) {
        if (!pinActive) {
            return -1;
        }
        Character next = VirtualDevice.input.keys.poll();
        if (next == null) {
            if (System.currentTimeMillis() > pinDeadline) {
                pinActive = false;
                return -2;
            }
            return -3;
        }
        if (next >= '0' && next <= '9') {
            if (pin.length() >= pinMax) {
                return -3;
            }
            pin.append(next);
            key[0] = '*';
        } else if (next == VirtualDevice.ENTER) {
            enteredPin = pin.toString();
            key[0] = 0x0D;
        } else if (next == VirtualDevice.CANCEL) {
            pinActive = false;
            pin.setLength(0);
            key[0] = 0x18;
        } else if (next == VirtualDevice.CLEAR) {
            if (clearMode == 1 && pin.length() > 0) {
                pin.setLength(pin.length() - 1);
            } else {
                pin.setLength(0);
            }
            key[0] = (byte) 0xFE;
        } else {
            return -3;
        }
        return 0;
    }

    /** Ends the entry; the PIN entered is forgotten. */
    public static synchronized int ddi_pin_input_cancel() {
        pinActive = false;
        pin.setLength(0);
        enteredPin = "";
        return 0;
    }

    /** 0: Clear empties the PIN; 1: it deletes the last digit. */
    public static synchronized int ddi_pin_set_clear_mode(int mode) {
        clearMode = mode;
        return 0;
    }

    /** 1: the digits change places on the touch keys. */
    public static synchronized int ddi_pin_set_random_mode(int mode) {
        randomMode = mode;
        return 0;
    }

    /** The digit shown on each of the ten digit keys. */
    public static synchronized int ddi_pin_getPinRandom(byte[] digits) {
        if (digits == null || digits.length < 10) {
            return -1;
        }
        byte[] layout = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        if (randomMode == 1) {
            for (int i = layout.length - 1; i > 0; i--) {
                int j = random.nextInt(i + 1);
                byte t = layout[i];
                layout[i] = layout[j];
                layout[j] = t;
            }
        }
        keyLayout = layout;
        System.arraycopy(layout, 0, digits, 0, 10);
        return 0;
    }

    /** mode 2: the touch keys at the 15 rectangles of layout (left, top, right, bottom each). */
    public static int ddi_enter_pinMode(int mode, int[] layout) {
        return mode == 2 && layout != null && layout.length >= 60 ? 0 : -1;
    }

    public static int ddi_exit_pinMode() {
        return 0;
    }

    public static int ddi_key_open() {
        return 0;
    }

    public static int ddi_key_clear() {
        return 0;
    }

    public static int ddi_key_close() {
        return 0;
    }

    /** A key of the hardware keypad: 1 with its scan code (1..9, 11 for 0, 15 Enter, 13 Cancel, 14 Clear), else 0. */
    public static int ddi_key_read(int[] scanCode) {
        Character next = VirtualDevice.input.keys.poll();
        if (next == null) {
            return 0;
        }
        if (next >= '1' && next <= '9') {
            scanCode[0] = next - '0';
        } else if (next == '0') {
            scanCode[0] = 11;
        } else if (next == VirtualDevice.ENTER) {
            scanCode[0] = 15;
        } else if (next == VirtualDevice.CANCEL) {
            scanCode[0] = 13;
        } else {
            scanCode[0] = 14;
        }
        return 1;
    }

    private static synchronized String enteredPin() {
        return enteredPin.isEmpty() ? null : enteredPin;
    }

    /**
     * The ISO 9564 format 0 PIN block of the PIN entered, XORed with the 8-byte PAN block, enciphered
     * under the work key (alg 0: DES or 3DES).
     */
    public static int ddi_innerkey_get_pinblock_encrypt(byte alg, int wkIndex, byte mode, byte[] iv, int blockLen,
                                                        byte[] panBlock, int[] counter, byte[] out) {
        String entered = enteredPin();
        if (alg != 0 || blockLen != 8 || entered == null || panBlock == null || panBlock.length < 8) {
            return -1;
        }
        byte[] block = Crypto.xor(PinBlocks.pinField(0, entered), Arrays.copyOf(panBlock, 8));
        return output(crypt(Crypto.DES, key(1, wkIndex), true, mode, iv, block, 8), out);
    }

    /** The older interface: the same format 0 block under work key wkIndex, in ECB. */
    public static int ddi_pin_getonlinepinblock(int alg, int wkIndex, int len, byte[] panBlock, byte[] out) {
        return ddi_innerkey_get_pinblock_encrypt((byte) alg, wkIndex, (byte) 0, null, len, panBlock, null, out);
    }

    static byte[] pinBlockUnder(int format, byte[] key, String pan) {
        String entered = enteredPin();
        if (entered == null) {
            return null;
        }
        byte[] clear = PinBlocks.build(format, entered, pan);
        return clear == null ? null : crypt(Crypto.DES, key, true, 0, null, clear, 8);
    }

    // ---------------------------------------------------------------- DUKPT

    public static int ddi_dukpt_open() {
        return 0;
    }

    public static int ddi_dukpt_close() {
        return 0;
    }

    private static int dukptSlot(int group, int index) {
        return group * 10 + index;
    }

    private static synchronized Dukpt dukpt(int group, int index) {
        return dukptKeys.get(dukptSlot(group, index));
    }

    /** type 2: a base derivation key, 1: an initial key; ksn: 10 bytes. */
    public static synchronized int ddi_dukpt_inject(byte group, byte index, int type, byte[] key, byte keyLen, byte[] ksn,
                                                    byte ksnLen) {
        if (key == null || keyLen != 16 || ksn == null || ksnLen != 10) {
            return -1;
        }
        dukptKeys.put(dukptSlot(group, index), Dukpt.inject(type == 2, Arrays.copyOf(key, keyLen), ksn));
        return 0;
    }

    public static int ddi_dukpt_getksn(int group, int index, int[] len, byte[] out) {
        Dukpt slot = dukpt(group, index);
        if (slot == null) {
            return -1;
        }
        len[0] = 10;
        return output(slot.getKsn(), out);
    }

    public static synchronized int ddi_dukpt_add_ksncnt(int group, int index, byte count) {
        Dukpt slot = dukpt(group, index);
        if (slot == null) {
            return -1;
        }
        slot.addCount(count);
        return 0;
    }

    /** The format 0 PIN block under the current PIN key; pan: the 12 PAN digits as 6 BCD bytes. */
    public static int ddi_dukpt_get_pin(byte group, int index, int mode, byte[] pan, byte[] out) {
        Dukpt slot = dukpt(group, index);
        String entered = enteredPin();
        if (slot == null || entered == null || pan == null || pan.length < 6) {
            return -1;
        }
        byte[] panBlock = new byte[8];
        System.arraycopy(pan, 0, panBlock, 2, 6);
        byte[] block = Crypto.xor(PinBlocks.pinField(0, entered), panBlock);
        return output(crypt(Crypto.DES, slot.pinKey(), true, 0, null, block, 8), out);
    }

    /** mode 4: 3DES CBC MAC, 5: X9.19 retail MAC, else X9.9 with the left key half; io 1: response. */
    public static int ddi_dukpt_get_mac(byte group, int index, int mode, int io, byte[] data, int len, byte[] out) {
        Dukpt slot = dukpt(group, index);
        if (slot == null || data == null || len > data.length) {
            return -1;
        }
        byte[] key = slot.macKey(io == 1);
        byte[] padded = Arrays.copyOf(data, (len + 7) / 8 * 8);
        Arrays.fill(padded, len, padded.length, (byte) 0);
        byte[] mac;
        if (mode == 4) {
            byte[] chain = crypt(Crypto.DES, key, true, 1, null, padded, padded.length);
            mac = Arrays.copyOfRange(chain, chain.length - 8, chain.length);
        } else {
            byte[] left = Arrays.copyOf(key, 8);
            byte[] chain = crypt(Crypto.DES, left, true, 1, null, padded, padded.length);
            mac = Arrays.copyOfRange(chain, chain.length - 8, chain.length);
            if (mode == 5) {
                mac = crypt(Crypto.DES, Arrays.copyOfRange(key, 8, 16), false, 0, null, mac, 8);
                mac = crypt(Crypto.DES, left, true, 0, null, mac, 8);
            }
        }
        return output(mac, out);
    }

    /** Data under the current data key: mode 0 ECB, 1 CBC; io 1: response direction. */
    public static int ddi_dukpt_encrypt(int group, int index, byte mode, byte[] iv, int io, byte[] in, int len, byte[] out) {
        Dukpt slot = dukpt(group, index);
        if (slot == null) {
            return -1;
        }
        return output(crypt(Crypto.DES, slot.dataKey(io == 1), true, mode, iv, in, len), out);
    }

    // ---------------------------------------------------------------- pinpad device

    public static int ddi_pinpad_opendevice(int device, int[] handle) {
        handle[0] = 1;
        return 0;
    }

    public static int ddi_pinpad_closedevice(int device, int[] handle) {
        return 0;
    }

    // ---------------------------------------------------------------- magnetic stripe

    public static int ddi_mag_open() {
        return 0;
    }

    public static int ddi_mag_close() {
        return 0;
    }

    public static int ddi_mag_clear() {
        return 0;
    }

    /** 0 with the tracks of a swipe (ASCII, zero-terminated), -1 when no card was swiped. */
    public static int ddi_mag_read(byte[] track1, byte[] track2, byte[] track3) {
        String[] tracks = VirtualDevice.input.takeSwipe();
        if (tracks == null) {
            return -1;
        }
        fillTrack(track1, tracks[0]);
        fillTrack(track2, tracks[1]);
        fillTrack(track3, tracks[2]);
        return 0;
    }

    private static void fillTrack(byte[] buf, String track) {
        Arrays.fill(buf, (byte) 0);
        if (track != null) {
            byte[] data = track.getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(data, 0, buf, 0, Math.min(data.length, buf.length - 1));
        }
    }

    // ---------------------------------------------------------------- contact reader

    public static int ddi_iccpsam_open(int slot) {
        return slot == 0 ? 0 : -1;
    }

    /** 0 when a card is in the slot, -1 when it is empty. */
    public static int ddi_iccpsam_get_status(int slot) {
        return slot == 0 && VirtualDevice.input.iccCard != null ? 0 : -1;
    }

    /** buf[0] gets the ATR length, the ATR follows. */
    public static synchronized int ddi_iccpsam_poweron(int slot, byte[] buf) {
        VirtualCard card = slot == 0 ? VirtualDevice.input.iccCard : null;
        if (card == null) {
            return -1;
        }
        byte[] atr = card.getAtr();
        buf[0] = (byte) atr.length;
        System.arraycopy(atr, 0, buf, 1, atr.length);
        iccPowered = true;
        return 0;
    }

    public static synchronized int ddi_iccpsam_exchange_apdu(int slot, byte[] command, int len, byte[] response,
                                                             int[] responseLen, int max) {
        VirtualCard card = slot == 0 ? VirtualDevice.input.iccCard : null;
        if (card == null || !iccPowered) {
            return -1;
        }
        return exchange(card, command, len, response, responseLen, max);
    }

    private static int exchange(VirtualCard card, byte[] command, int len, byte[] response, int[] responseLen, int max) {
        byte[] answer = card.transmit(Arrays.copyOf(command, len));
        if (answer == null || answer.length > max || answer.length > response.length) {
            return -1;
        }
        System.arraycopy(answer, 0, response, 0, answer.length);
        responseLen[0] = answer.length;
        return 0;
    }

    public static synchronized int ddi_iccpsam_poweroff(int slot) {
        iccPowered = false;
        return 0;
    }

    public static int ddi_iccpsam_close(int slot) {
        return 0;
    }

    // ---------------------------------------------------------------- contactless reader

    public static int ddi_rf_open() {
        return 0;
    }

    public static synchronized int ddi_rf_close() {
        rfActive = false;
        return 0;
    }

    /** 0 when a card is in the field. */
    public static int ddi_rf_poweron(int type) {
        return VirtualDevice.input.rfCard != null ? 0 : -1;
    }

    public static synchronized int ddi_rf_poweroff() {
        rfActive = false;
        return 0;
    }

    /** 1 when a card is in the field, 0 otherwise. */
    public static int ddi_rf_get_status() {
        return VirtualDevice.input.rfCard != null ? 1 : 0;
    }

    public static synchronized int ddi_rf_activate() {
        if (VirtualDevice.input.rfCard == null) {
            return -1;
        }
        rfActive = true;
        return 0;
    }

    public static synchronized int ddi_rf_remove() {
        rfActive = false;
        return 0;
    }

    public static synchronized int ddi_rf_exchange_apdu(byte[] command, int len, byte[] response, int[] responseLen,
                                                        int max) {
        VirtualCard card = VirtualDevice.input.rfCard;
        if (card == null || !rfActive) {
            return -1;
        }
        return exchange(card, command, len, response, responseLen, max);
    }

    /** data[0] gets the UID length, the UID follows (the first 4 bytes of the card's ATS). */
    public static int readUid(byte[] data) {
        VirtualCard card = VirtualDevice.input.rfCard;
        if (card == null) {
            return -1;
        }
        byte[] uid = Arrays.copyOf(card.getAtr(), 4);
        data[0] = (byte) uid.length;
        System.arraycopy(uid, 0, data, 1, uid.length);
        return 0;
    }

    private static void log(String message) {
        System.out.println("[Ddi] " + message);
    }

    // ---------------------------------------------------------------- no such device

    /** The memory card in the contact slot, if that is what is there. */
    private static MemoryCard memoryCard() {
        VirtualCard card = VirtualDevice.input.iccCard;
        return card instanceof MemoryCard ? (MemoryCard) card : null;
    }

    public static int at24cRead(At24cParam p0, byte[] p1, int[] p2) {
        MemoryCard card = memoryCard();
        return card == null ? -1 : card.read(0, p0.getAddress(), p0.getLength(), p1, p2);
    }

    public static int at24cWrite(At24cParam p0, byte[] p1, int p2) {
        MemoryCard card = memoryCard();
        return card == null ? -1 : card.write(0, p0.getAddress(), p1, p2);
    }

    public static int at88sc102Access(At88sc102Param p0) {
        MemoryCard card = memoryCard();
        return card == null ? -1 : card.erase(p0.getZone(), p0.getAddress(), p0.getLength());
    }

    public static int at88sc102PowerOn() {
        return memoryCard() != null ? 0 : -1;
    }

    public static int at88sc102Read(At88sc102Param p0, byte[] p1, int[] p2) {
        MemoryCard card = memoryCard();
        return card == null ? -1 : card.read(p0.getZone(), p0.getAddress(), p0.getLength(), p1, p2);
    }

    public static int at88sc102ReadBlock(At88sc102DataParam p0, int[] p1) {
        MemoryCard card = memoryCard();
        return card == null || card.present(p0.getData(), p0.getOffset(), p0.getLength()) != 0 ? -1 : card.attemptsLeft(p1);
    }

    public static int at88sc102ReadBuffer(At88sc102DataParam p0) {
        MemoryCard card = memoryCard();
        return card == null || p0.getData() == null ? -1
                : card.changeCode(Arrays.copyOfRange(p0.getData(), p0.getOffset(), p0.getOffset() + p0.getLength()));
    }

    public static int at88sc102ReadRange(At88sc102RangeParam p0, int[] p1) {
        MemoryCard card = memoryCard();
        return card == null ? -1 : card.attemptsLeft(p1);
    }

    public static int at88sc102Write(At88sc102Param p0, byte[] p1, int p2) {
        MemoryCard card = memoryCard();
        return card == null ? -1 : card.write(p0.getZone(), p0.getAddress(), p1, p2);
    }

    public static int at88sc153PowerOn(byte p0) {
        return memoryCard() != null ? 0 : -1;
    }

    public static int at88sc153Read(At88sc153Param p0, byte[] p1, int[] p2) {
        MemoryCard card = memoryCard();
        return card == null ? -1 : card.read(p0.getZone(), p0.getAddress(), p0.getLength(), p1, p2);
    }

    public static int at88sc153ReadBlock(At88sc153DataParam p0, int[] p1) {
        MemoryCard card = memoryCard();
        return card == null || card.present(p0.getData(), p0.getOffset(), p0.getLength()) != 0 ? -1 : card.attemptsLeft(p1);
    }

    public static int at88sc153ReadBuffer(At88sc153DataParam p0) {
        MemoryCard card = memoryCard();
        return card == null || p0.getData() == null ? -1
                : card.changeCode(Arrays.copyOfRange(p0.getData(), p0.getOffset(), p0.getOffset() + p0.getLength()));
    }

    public static int at88sc153ReadRange(At88sc153RangeParam p0, int[] p1) {
        MemoryCard card = memoryCard();
        return card == null ? -1 : card.attemptsLeft(p1);
    }

    public static int at88sc153Write(At88sc153Param p0, byte[] p1, int p2) {
        MemoryCard card = memoryCard();
        return card == null ? -1 : card.write(p0.getZone(), p0.getAddress(), p1, p2);
    }

    public static int comOpen(int p0, ComAttr p1) {
        return -1;
    }

    public static int ddi_com_clear(int p0) {
        return -1;
    }

    public static int ddi_com_close(int p0) {
        SerialLine port = comPorts.remove(p0);
        if (port == null) {
            return -1;
        }
        port.close();
        return 0;
    }

    /** What the port has received, up to p2 bytes, without waiting: the count, 0 when none. */
    public static int ddi_com_read(int p0, byte[] p1, int p2) {
        SerialLine port = comPorts.get(p0);
        try {
            return port == null ? -1 : port.read(p1, Math.min(p2, p1.length), 0);
        } catch (java.io.IOException e) {
            return -1;
        }
    }

    public static int ddi_com_write(int p0, byte[] p1, int p2) {
        SerialLine port = comPorts.get(p0);
        try {
            if (port == null) {
                return -1;
            }
            port.write(p1, p2);
            return p2;
        } catch (java.io.IOException e) {
            return -1;
        }
    }

    public static int ddi_get_pci_unipay_cipher_info(byte[] p0, int p1, byte[] p2, byte[] p3, int p4) {
        return -1;
    }

    public static int ddi_get_pci_unipay_terminfo(byte[] p0, int p1) {
        return -1;
    }

    public static int ddi_innerkey_account_encrypt(int p0, int p1, int p2, byte[] p3, int p4, byte[] p5, byte[] p6) {
        return -1;
    }

    public static int ddi_innerkey_ioctl_for_java(int p0, int p1, byte[] p2, int[] p3, byte[] p4) {
        return -1;
    }

    public static int ddi_innerkey_nes_sm2_decrypt(int p0, byte[] p1, int p2, byte[] p3, int[] p4) {
        return SmChip.crypt(false, p0, p1, p2, p3, p4);
    }

    public static int ddi_innerkey_nes_sm2_delete_key(int p0) {
        return SmChip.deleteKey(p0);
    }

    public static int ddi_innerkey_nes_sm2_encrypt(int p0, byte[] p1, int p2, byte[] p3, int[] p4) {
        return SmChip.crypt(true, p0, p1, p2, p3, p4);
    }

    public static int ddi_innerkey_nes_sm2_gen_keypair(int p0, int p1, byte[] p2, byte[] p3) {
        return SmChip.keyPair(p0, p1, p2, p3);
    }

    public static int ddi_innerkey_nes_sm2_sign(int p0, byte[] p1, int p2, byte[] p3, int p4, byte[] p5) {
        return SmChip.sign(p0, p1, p2, p3, p4, p5);
    }

    public static int ddi_innerkey_nes_sm2_verify(int p0, byte[] p1, int p2, byte[] p3, int p4, byte[] p5) {
        return SmChip.verify(p1, p2, p3, p4, p5);
    }

    public static int ddi_innerkey_nes_sm3_hash(byte p0, byte[] p1, int p2, byte[] p3) {
        return SmChip.sm3(p0, p1, p2, p3);
    }

    public static int ddi_innerkey_nes_sm3_id_hash(int p0, byte[] p1, int p2, byte[] p3, int p4, byte[] p5) {
        System.arraycopy(SmChip.idHash(p1, p2, p3, p4), 0, p5, 0, 32);
        return 0;
    }

    public static int ddi_pinpad_deal_cmd(int p0, int p1, int p2, int p3, byte[] p4, int[] p5, byte[] p6) {
        return -1;
    }

    public static int ddi_pinpad_getrsadata(int p0, int p1, int p2, int p3, int[] p4, byte[] p5) {
        return -1;
    }

    public static int ddi_pinpad_loadmkdata(int p0, int p1, byte p2, int p3, int p4, int p5, int p6, byte[] p7) {
        return -1;
    }

    public static int ddi_pinpad_querykey(int p0, int p1, int p2, byte p3) {
        return -1;
    }

    public static int ddi_pinpad_readsigninfo(int p0, int p1, byte p2, int[] p3, byte[] p4) {
        return -1;
    }

    public static int ddi_pinpad_rsacaldata(int p0, int p1, int p2, byte p3, int p4, byte[] p5, int[] p6, byte[] p7) {
        return -1;
    }

    public static int ddi_read_custom_info(int p0, byte[] p1, int[] p2) {
        return SmChip.readInfo(p0, p1, p2);
    }

    /** The DESFire card in the field, if that is what is there. */
    private static DesfireTag desfire() {
        VirtualCard card = VirtualDevice.input.rfCard;
        return card instanceof DesfireTag ? (DesfireTag) card : null;
    }

    public static int ddi_rf_desfire_abort_transaction() {
        DesfireTag card = desfire();
        return card == null ? -1 : card.abort();
    }

    /** Legacy DES/2K3DES authentication of key p0 with the key p1 (8 or 16 bytes). */
    public static int ddi_rf_desfire_authenticate(byte p0, byte[] p1) {
        DesfireTag card = desfire();
        return card == null ? -1 : card.authenticate(DesfireTag.LEGACY, p0, p1);
    }

    public static int ddi_rf_desfire_authenticate_aes(byte p0, byte[] p1) {
        DesfireTag card = desfire();
        return card == null ? -1 : card.authenticate(DesfireTag.AES, p0, p1);
    }

    /** ISO 3DES authentication (16-byte 2K3DES or 24-byte 3K3DES key). */
    public static int ddi_rf_desfire_authenticate_iso(byte p0, byte[] p1) {
        DesfireTag card = desfire();
        return card == null ? -1 : card.authenticate(DesfireTag.ISO, p0, p1);
    }

    /** Second pass of an authentication the caller ciphers (p0 0x0A, 0x1A or 0xAA; key p1). */
    public static int ddi_rf_desfire_authenticate_rndAB(byte p0, byte p1, byte[] p2, int p3, byte[] p4, int[] p5) {
        DesfireTag card = desfire();
        byte[] reply = card == null ? null : card.answer(p0 & 0xFF, p1, Arrays.copyOf(p2, p3));
        if (reply == null) {
            return card == null ? -1 : DesfireTag.AUTH;
        }
        System.arraycopy(reply, 0, p4, 0, reply.length);
        p5[0] = reply.length;
        return 0;
    }

    /** First pass of an authentication the caller ciphers: the card's enciphered random B. */
    public static int ddi_rf_desfire_authenticate_rndB(byte p0, byte p1, byte[] p2, int[] p3) {
        DesfireTag card = desfire();
        byte[] challenge = card == null ? null : card.challenge(p0 & 0xFF, p1);
        if (challenge == null) {
            return -1;
        }
        System.arraycopy(challenge, 0, p2, 0, challenge.length);
        p3[0] = challenge.length;
        return 0;
    }

    /** Key kind p0 (as the application's), key p1, new key p2, old key p3, version p4. */
    public static int ddi_rf_desfire_change_app_key(byte p0, byte p1, byte[] p2, byte[] p3, byte p4) {
        DesfireTag card = desfire();
        return card == null ? -1 : card.changeKey(p0, p1, p2, p3, p4);
    }

    /** File p0: communication setting p1; read, write, read&write and change keys p2 to p5. */
    public static int ddi_rf_desfire_change_filesettings(byte p0, byte p1, byte p2, byte p3, byte p4, byte p5) {
        DesfireTag card = desfire();
        return card == null ? -1 : card.changeFileSettings(p0, p1 & 0xFF, p2, p3, p4, p5);
    }

    public static int ddi_rf_desfire_change_key_settings(byte p0) {
        DesfireTag card = desfire();
        return card == null ? -1 : card.changeKeySettings(p0);
    }

    /** Key kind p0, new key p1, version p2. */
    public static int ddi_rf_desfire_change_picc_masterkey(byte p0, byte[] p1, byte p2) {
        DesfireTag card = desfire();
        return card == null ? -1 : card.changePiccKey(p0, p1, p2);
    }

    public static int ddi_rf_desfire_clear_recordfile(byte p0) {
        DesfireTag card = desfire();
        return card == null ? -1 : card.clearRecords(p0);
    }

    public static int ddi_rf_desfire_commit_transaction() {
        DesfireTag card = desfire();
        return card == null ? -1 : card.commit();
    }

    /**
     * AID p0, key settings p1, key count p2, key kind p3; p4 and p5 say whether the ISO file id p6
     * and the DF name (p7 bytes of p8) come with it.
     */
    public static int ddi_rf_desfire_create_application(byte[] p0, byte p1, byte p2, byte p3, byte p4, byte p5, byte[] p6, byte p7, byte[] p8, byte p9) {
        DesfireTag card = desfire();
        return card == null ? -1 : card.createApplication(p0, p1, p2, p3, p4 != 0, p5 != 0, p6, p7, p8);
    }

    /** As create_std_datafile. */
    public static int ddi_rf_desfire_create_backup_datafile(byte p0, byte p1, byte[] p2, byte p3, byte p4, byte p5, byte p6, byte p7, int p8) {
        DesfireTag card = desfire();
        return card == null ? -1 : card.createDataFile(true, p0, p1 != 0, p2, p3 & 0xFF, p4, p5, p6, p7, p8);
    }

    /**
     * File p0; p1 says whether the ISO file id p2 comes with it; communication setting p3; read,
     * write, read&write and change keys p4 to p7; size p8.
     */
    public static int ddi_rf_desfire_create_std_datafile(byte p0, byte p1, byte[] p2, byte p3, byte p4, byte p5, byte p6, byte p7, int p8) {
        DesfireTag card = desfire();
        return card == null ? -1 : card.createDataFile(false, p0, p1 != 0, p2, p3 & 0xFF, p4, p5, p6, p7, p8);
    }

    /** As create_linear_recordfile. */
    public static int ddi_rf_desfire_create_cyclic_recordfile(byte p0, byte p1, byte p2, byte p3, int p4, int p5, int p6, int p7, byte p8, byte p9, int p10, int p11) {
        DesfireTag card = desfire();
        return card == null ? -1 : card.createRecordFile(true, p0, p2 & 0xFF, p3 & 0xFF, p4, p5, p9 & 0xFF);
    }

    /**
     * File p0, communication setting p2, read and write keys p3 (high nibble first), record size
     * p4, maximum records p5, read&write and change keys p9; the other fields (p1, current records
     * and size, p8, p10, p11) are the card's own state and are not taken from the call.
     */
    public static int ddi_rf_desfire_create_linear_recordfile(byte p0, byte p1, byte p2, byte p3, int p4, int p5, int p6, int p7, byte p8, byte p9, int p10, int p11) {
        DesfireTag card = desfire();
        return card == null ? -1 : card.createRecordFile(false, p0, p2 & 0xFF, p3 & 0xFF, p4, p5, p9 & 0xFF);
    }

    /**
     * File p0, communication setting p1, read and write keys p2 (high nibble first), lower and upper
     * limit p3 and p4, value p5, read&write and change keys p7, limited credit p8 and whether it
     * is enabled p9; p6 is not used.
     */
    public static int ddi_rf_desfire_create_valuefile(byte p0, byte p1, byte p2, int p3, int p4, int p5, byte p6, byte p7, int p8, byte p9) {
        DesfireTag card = desfire();
        return card == null ? -1 : card.createValueFile(p0, p1 & 0xFF, p2 & 0xFF, p3, p4, p5, p7 & 0xFF, p8, p9 != 0);
    }

    /** File p0, communication setting p1, amount p2 (so too debit and limited credit). */
    public static int ddi_rf_desfire_credit(byte p0, byte p1, int p2) {
        DesfireTag card = desfire();
        return card == null ? -1 : card.changeValue(0, p0, p1 & 0xFF, p2);
    }

    public static int ddi_rf_desfire_debit(byte p0, byte p1, int p2) {
        DesfireTag card = desfire();
        return card == null ? -1 : card.changeValue(1, p0, p1 & 0xFF, p2);
    }

    public static int ddi_rf_desfire_delete_application(byte[] p0) {
        DesfireTag card = desfire();
        return card == null ? -1 : card.deleteApplication(p0);
    }

    public static int ddi_rf_desfire_delete_file(byte p0) {
        DesfireTag card = desfire();
        return card == null ? -1 : card.deleteFile(p0);
    }

    public static int ddi_rf_desfire_format_picc() {
        DesfireTag card = desfire();
        return card == null ? -1 : card.format();
    }

    public static int ddi_rf_desfire_free_memory(int[] p0) {
        DesfireTag card = desfire();
        return card == null ? -1 : card.freeMemory(p0);
    }

    public static int ddi_rf_desfire_get_application_ids(byte[] p0, byte[] p1) {
        DesfireTag card = desfire();
        return card == null ? -1 : card.applicationIds(p0, p1);
    }

    public static int ddi_rf_desfire_get_card_uid(byte[] p0) {
        DesfireTag card = desfire();
        return card == null ? -1 : card.cardUid(p0);
    }

    public static int ddi_rf_desfire_get_dfnames(byte[] p0, byte[] p1) {
        DesfireTag card = desfire();
        return card == null ? -1 : card.dfNames(p0, p1);
    }

    public static int ddi_rf_desfire_get_fid(byte[] p0, byte[] p1) {
        DesfireTag card = desfire();
        return card == null ? -1 : card.fileIds(p0, p1);
    }

    public static int ddi_rf_desfire_get_filesetting(byte p0, byte[] p1, byte[] p2, byte[] p3, byte[] p4, byte[] p5, byte[] p6, int[] p7, int[] p8, int[] p9, int[] p10, byte[] p11, int[] p12, int[] p13, int[] p14) {
        DesfireTag card = desfire();
        return card == null ? -1 : card.fileSettings(p0, p1, p2, p3, p4, p5, p6, p7, p8, p9, p10, p11, p12, p13, p14);
    }

    /** The key settings and the key count (key kind in bits 6 and 7). */
    public static int ddi_rf_desfire_get_key_settings(byte[] p0, byte[] p1) {
        DesfireTag card = desfire();
        return card == null ? -1 : card.keySettings(p0, p1);
    }

    public static int ddi_rf_desfire_get_key_version(byte p0, byte[] p1) {
        DesfireTag card = desfire();
        return card == null ? -1 : card.keyVersion(p0, p1);
    }

    public static int ddi_rf_desfire_get_value(byte p0, byte p1, int[] p2) {
        DesfireTag card = desfire();
        return card == null ? -1 : card.getValue(p0, p1 & 0xFF, p2);
    }

    public static int ddi_rf_desfire_get_version(byte[] p0, byte[] p1, byte[] p2, byte[] p3, byte[] p4, byte[] p5, byte[] p6, byte[] p7, byte[] p8, byte[] p9, byte[] p10, byte[] p11, byte[] p12, byte[] p13, byte[] p14, byte[] p15, byte[] p16, byte[] p17) {
        DesfireTag card = desfire();
        return card == null ? -1 : card.version(p0, p1, p2, p3, p4, p5, p6, p7, p8, p9, p10, p11, p12, p13, p14, p15, p16, p17);
    }

    public static int ddi_rf_desfire_limited_credit(byte p0, byte p1, int p2) {
        DesfireTag card = desfire();
        return card == null ? -1 : card.changeValue(2, p0, p1 & 0xFF, p2);
    }

    /** File p0, communication setting p1, offset p2, length p3 (0 to the end); p4 gets the count read into p5. */
    public static int ddi_rf_desfire_read_data(byte p0, byte p1, int p2, int p3, int[] p4, byte[] p5) {
        DesfireTag card = desfire();
        return card == null ? -1 : card.readData(p0, p1 & 0xFF, p2, p3, p4, p5);
    }

    /** File p0, communication setting p1, record size p2, offset p3 from the newest record, count p4 (0 all). */
    public static int ddi_rf_desfire_read_records(byte p0, byte p1, int p2, int p3, int p4, int[] p5, byte[] p6) {
        DesfireTag card = desfire();
        return card == null ? -1 : card.readRecords(p0, p1 & 0xFF, p3, p4, p5, p6);
    }

    public static int ddi_rf_desfire_select_application(byte[] p0) {
        DesfireTag card = desfire();
        return card == null ? -1 : card.selectApplication(p0);
    }

    /** Option p0 (0 PICC configuration, 1 default key and version), p1 bytes of p2. */
    public static int ddi_rf_desfire_set_configuration(byte p0, byte p1, byte[] p2) {
        DesfireTag card = desfire();
        return card == null ? -1 : card.setConfiguration(p0, p1 & 0xFF, p2);
    }

    /** File p0, communication setting p1, offset p2, length p3 of p4. */
    public static int ddi_rf_desfire_write_data(byte p0, byte p1, int p2, int p3, byte[] p4) {
        DesfireTag card = desfire();
        return card == null ? -1 : card.writeData(p0, p1 & 0xFF, p2, p3, p4);
    }

    /** File p0, communication setting p1, offset p2 in the record, length p3 of p4. */
    public static int ddi_rf_desfire_write_record(byte p0, byte p1, int p2, int p3, byte[] p4) {
        DesfireTag card = desfire();
        return card == null ? -1 : card.writeRecord(p0, p1 & 0xFF, p2, p3, p4);
    }

    public static int ddi_rf_ioctl_for_java(int p0, int p1, byte[] p2, int[] p3, byte[] p4) {
        VirtualCard card = VirtualDevice.input.rfCard;
        return card instanceof Iso15693Tag ? ((Iso15693Tag) card).command(p0, p2, p3, p4) : -1;
    }

    public static int ddi_sys_set_timeout(int p0) {
        return -1;
    }

    public static int ddi_write_custom_beep_volum(int p0, int p1) {
        return -1;
    }

    public static int ddi_write_custom_info(int p0, byte[] p1, int p2) {
        return SmChip.writeInfo(p0, p1, p2);
    }

    public static int memoryCardPowerOff() {
        return 0;
    }

    /**
     * The RS232 ports lead to the device file that the system property ddi.com.path names (e.g.
     * the CAD stand-in's end of its serial link); without it there is no such port.
     */
    public static int openCom(int p0, ComAttr p1) {
        String path = System.getProperty("ddi.com.path");
        if (path == null) {
            return -1;
        }
        SerialLine line = new SerialLine("ddi.com.path");
        if (!line.open()) {
            return -1;
        }
        comPorts.put(p0, line);
        return 0;
    }

    private static final Map<Integer, SerialLine> comPorts = new java.util.concurrent.ConcurrentHashMap<>();

    /** The Mifare Classic card in the field, if that is what is there. */
    private static MifareClassicCard mifare() {
        VirtualCard card = VirtualDevice.input.rfCard;
        return card instanceof MifareClassicCard ? (MifareClassicCard) card : null;
    }

    public static int rfBackupValue(byte p0, byte p1) {
        MifareClassicCard card = mifare();
        Integer value = card == null ? null : card.value(p0 & 0xFF);
        return value == null ? -1 : card.setValue(p1 & 0xFF, value);
    }

    public static int rfDecValue(byte p0, int p1) {
        MifareClassicCard card = mifare();
        Integer value = card == null ? null : card.value(p0 & 0xFF);
        return value == null ? -1 : card.setValue(p0 & 0xFF, value - p1);
    }

    public static int rfGetSerialNo(byte[] p0) {
        return mifare() == null ? -1 : readUid(p0);
    }

    public static int rfIncValue(byte p0, int p1) {
        MifareClassicCard card = mifare();
        Integer value = card == null ? null : card.value(p0 & 0xFF);
        return value == null ? -1 : card.setValue(p0 & 0xFF, value + p1);
    }

    public static int rfMfAuth(MifareAuthParams p0) {
        MifareClassicCard card = mifare();
        return card == null ? -1 : card.authenticate(p0.getKeyType() & 0xFF, p0.getBlockNo() & 0xFF, p0.getPassword(),
                p0.getSerialNo());
    }

    public static int rfReadRaw(byte p0, byte[] p1) {
        MifareClassicCard card = mifare();
        return card == null ? -1 : card.read(p0 & 0xFF, p1);
    }

    public static int rfReadValue(byte p0, int[] p1) {
        MifareClassicCard card = mifare();
        Integer value = card == null ? null : card.value(p0 & 0xFF);
        if (value == null) {
            return -1;
        }
        p1[0] = value;
        return 0;
    }

    public static int rfWriteRaw(byte p0, byte[] p1) {
        MifareClassicCard card = mifare();
        return card == null ? -1 : card.write(p0 & 0xFF, p1);
    }

    public static int rfWriteValue(byte p0, int p1) {
        MifareClassicCard card = mifare();
        return card == null ? -1 : card.setValue(p0 & 0xFF, p1);
    }

    public static int sle4428PowerOn() {
        return memoryCard() != null ? 0 : -1;
    }

    public static int sle4428Read(Sle4428Param p0, byte[] p1, int[] p2) {
        MemoryCard card = memoryCard();
        return card == null ? -1 : card.read(p0.getArea(), p0.getAddress(), p0.getLength(), p1, p2);
    }

    public static int sle4428ReadBlock(byte[] p0, int[] p1) {
        MemoryCard card = memoryCard();
        return card == null || card.present(p0, 0, p0.length) != 0 ? -1 : card.attemptsLeft(p1);
    }

    public static int sle4428ReadBuffer(byte[] p0) {
        MemoryCard card = memoryCard();
        return card == null ? -1 : card.changeCode(p0);
    }

    public static int sle4428ReadRange(int[] p0) {
        MemoryCard card = memoryCard();
        return card == null ? -1 : card.attemptsLeft(p0);
    }

    public static int sle4428Write(Sle4428Param p0, byte[] p1, int p2) {
        MemoryCard card = memoryCard();
        return card == null ? -1 : card.write(p0.getArea(), p0.getAddress(), p1, p2);
    }

    public static int sle4442PowerOn() {
        return memoryCard() != null ? 0 : -1;
    }

    public static int sle4442Read(Sle4442Param p0, byte[] p1, int[] p2) {
        MemoryCard card = memoryCard();
        return card == null ? -1 : card.read(p0.getArea(), p0.getAddress(), p0.getLength(), p1, p2);
    }

    public static int sle4442ReadBlock(byte[] p0, int[] p1) {
        MemoryCard card = memoryCard();
        return card == null || card.present(p0, 0, p0.length) != 0 ? -1 : card.attemptsLeft(p1);
    }

    public static int sle4442ReadBuffer(byte[] p0) {
        MemoryCard card = memoryCard();
        return card == null ? -1 : card.changeCode(p0);
    }

    public static int sle4442ReadRange(int[] p0) {
        MemoryCard card = memoryCard();
        return card == null ? -1 : card.attemptsLeft(p0);
    }

    public static int sle4442Write(Sle4442Param p0, byte[] p1, int p2) {
        MemoryCard card = memoryCard();
        return card == null ? -1 : card.write(p0.getArea(), p0.getAddress(), p1, p2);
    }

    public static int transmitApdu(ApduBuffer p0, ApduBuffer p1) {
        return -1;
    }
}
