package com.dorvovan.libpboc;

import codec.HexConverter;
import com.xinguodu.ddiinterface.Ddi;
import com.xinguodu.ddiinterface.VirtualCard;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in part (libpboc EMV kernel, native, not available here): the steps of an EMV contact or
 * contactless transaction over the Ddi card reader (or the outer reader EmvL2 is given):
 * application selection (PSE, else the loaded AIDs), final selection, GET PROCESSING OPTIONS,
 * READ RECORD by the AFL, card number confirmation, expiry check, floor limit, the first GENERATE
 * AC and, after the host's answer, the second. It keeps the AID and CAPK records (TLV, AID in
 * 9F06) and the terminal's tags. At each step that needs the application it calls Application and
 * waits for the answer (answer()). There is no offline data authentication and no cardholder
 * verification: the TVR shows them not performed. A reader with a kernel inside (the simulated MF
 * reader) sets the card it talks to.
 */
public class VirtualKernel {

    /** Kernel results, as the EMV services map them. */
    public static final int APPROVED = 202;
    public static final int DECLINED = 201;
    public static final int GO_ONLINE = 203;
    static final int CANCELLED = -210;
    static final int CARD_ERROR = -214;
    static final int NO_APP = -223;
    static final int TERMINATED = -219;

    /** What the kernel asks the application; each waits for the matching answer(). */
    public interface Application {
        void requestAmount();

        void selectApp(List<Candidate> candidates);

        void finalSelected();

        void confirmCardNo(String pan);
    }

    public static final class Candidate {
        final byte[] aid;
        final byte[] label;
        final byte priority;

        Candidate(byte[] aid, byte[] label, byte priority) {
            this.aid = aid;
            this.label = label;
            this.priority = priority;
        }
    }

    /** The card reader the kernel uses; null for the terminal's own readers. */
    static volatile EmvL2.b_2 outerReader;

    /** The card the kernel talks to directly, before any reader; null for none. */
    public VirtualCard card;

    private static final Object CANCEL = new Object();
    private static final byte[] PSE = "1PAY.SYS.DDF01".getBytes();

    public final List<byte[]> aids = new ArrayList<>();
    final List<byte[]> capks = new ArrayList<>();
    private final Map<String, byte[]> terminalTags = new HashMap<>();
    private final Map<String, byte[]> tags = new HashMap<>();
    private final LinkedBlockingQueue<Object> answers = new LinkedBlockingQueue<>();
    private volatile boolean cancelled;
    private boolean contactless;
    private boolean online;

    /** Hands the kernel the application's answer to the step it waits on. */
    public void answer(Object value) {
        answers.add(value == null ? CANCEL : value);
    }

    void cancel() {
        cancelled = true;
        answers.add(CANCEL);
    }

    public synchronized byte[] getTag(byte[] tag) {
        byte[] value = tags.get(HexConverter.toHex(tag).toUpperCase());
        return value == null ? null : value.clone();
    }

    /** The card's own value of a primitive tag, by GET DATA. */
    byte[] getCardData(byte[] tag) {
        if (tag.length != 2) {
            return null;
        }
        byte[] response = transmit(new byte[]{(byte) 0x80, (byte) 0xCA, tag[0], tag[1], 0});
        return response == null ? null : parse(response, new HashMap<String, byte[]>()).get(HexConverter.toHex(tag).toUpperCase());
    }

    synchronized void setTag(byte[] tag, byte[] value) {
        terminalTags.put(HexConverter.toHex(tag).toUpperCase(), value.clone());
        tags.put(HexConverter.toHex(tag).toUpperCase(), value.clone());
    }

    /** Terminal parameters as TLV (9F33, 9F1A, 9F35, ...). */
    synchronized void setTerminalAttributes(byte[] tlv) {
        terminalTags.putAll(parse(tlv, new HashMap<String, byte[]>()));
    }

    /** Stores an AID (key 9F06) or CAPK (keys 9F06 and 9F22) record, replacing one with the same key. */
    public synchronized int store(List<byte[]> records, byte[] record, boolean capk) {
        byte[] key = key(record, capk);
        if (key == null) {
            return 0;
        }
        remove(records, key, capk);
        records.add(record.clone());
        return 1;
    }

    synchronized int remove(List<byte[]> records, byte[] key, boolean capk) {
        for (int i = 0; i < records.size(); i++) {
            if (Arrays.equals(key(records.get(i), capk), key)) {
                records.remove(i);
                return 1;
            }
        }
        return 0;
    }

    static byte[] key(byte[] record, boolean capk) {
        Map<String, byte[]> fields = parse(record, new HashMap<String, byte[]>());
        byte[] aid = fields.get("9F06");
        if (aid == null || !capk) {
            return aid;
        }
        byte[] index = fields.get("9F22");
        return index == null ? null : concat(aid, index);
    }

    /** The TVR (5 bytes) followed by the TSI (2 bytes). */
    synchronized byte[] tvrTsi() {
        return concat(tags.get("95"), tags.get("9B"));
    }

    boolean isContactless() {
        return contactless;
    }

    /**
     * The first part of a transaction, to the first GENERATE AC. amount and otherAmount are ASCII
     * digits (null asks the application), date YYMMDD and time HHMMSS as BCD (null for now).
     */
    public int process(boolean contactless, byte[] amount, byte[] otherAmount, byte[] date, byte[] time, byte transType,
                byte[] currency, byte[] country, boolean forceOnline, Application application) {
        synchronized (this) {
            this.contactless = contactless;
            cancelled = false;
            online = false;
            answers.clear();
            tags.clear();
            tags.putAll(terminalTags);
        }
        Date now = new Date();
        put("9A", date != null ? date : HexConverter.hexToBytes(new SimpleDateFormat("yyMMdd", Locale.US).format(now)));
        put("9F21", time != null ? time : HexConverter.hexToBytes(new SimpleDateFormat("HHmmss", Locale.US).format(now)));
        put("9C", new byte[]{transType});
        if (currency != null) {
            put("5F2A", Arrays.copyOfRange(currency, currency.length - 2, currency.length));
        }
        if (country != null) {
            put("9F1A", Arrays.copyOfRange(country, country.length - 2, country.length));
        }
        byte[] random = new byte[4];
        new SecureRandom().nextBytes(random);
        put("9F37", random);
        put("95", new byte[5]);
        put("9B", new byte[2]);
        if (amount == null) {
            application.requestAmount();
            Object answer = waitAnswer();
            if (!(answer instanceof String)) {
                return cancelled ? CANCELLED : TERMINATED;
            }
            amount = ((String) answer).getBytes();
        }
        put("9F02", bcd(new String(amount), 6));
        put("9F03", bcd(otherAmount == null ? "0" : new String(otherAmount), 6));

        List<Candidate> candidates = candidates();
        if (candidates == null) {
            return CARD_ERROR;
        }
        if (candidates.isEmpty()) {
            return NO_APP;
        }
        Candidate chosen = candidates.get(0);
        if (candidates.size() > 1 || (chosen.priority & 0x80) != 0) {
            application.selectApp(candidates);
            Object answer = waitAnswer();
            if (!(answer instanceof Integer) || (Integer) answer < 0 || (Integer) answer >= candidates.size()) {
                return cancelled ? CANCELLED : TERMINATED;
            }
            chosen = candidates.get((Integer) answer);
        }
        byte[] fci = transmit(select(chosen.aid));
        if (fci == null || !ok(fci)) {
            return CARD_ERROR;
        }
        putAll(fci);
        put("4F", chosen.aid);
        put("9F06", chosen.aid);
        application.finalSelected();
        if (!Boolean.TRUE.equals(waitAnswer())) {
            return cancelled ? CANCELLED : TERMINATED;
        }

        byte[] pdol = dol(getTag(new byte[]{(byte) 0x9F, 0x38}));
        byte[] gpo = transmit(command(0x80, 0xA8, 0, 0, concat(new byte[]{(byte) 0x83, (byte) pdol.length}, pdol)));
        if (gpo == null || !ok(gpo)) {
            return CARD_ERROR;
        }
        Map<String, byte[]> gpoData = parse(Arrays.copyOf(gpo, gpo.length - 2), new HashMap<String, byte[]>());
        byte[] format1 = gpoData.get("80");
        if (format1 != null && format1.length >= 2) {
            put("82", Arrays.copyOf(format1, 2));
            put("94", Arrays.copyOfRange(format1, 2, format1.length));
        } else {
            putAll(gpo);
        }
        byte[] afl = getTag(new byte[]{(byte) 0x94});
        for (int i = 0; afl != null && i + 3 < afl.length; i += 4) {
            int sfi = (afl[i] & 0xFF) >> 3;
            for (int record = afl[i + 1] & 0xFF; record <= (afl[i + 2] & 0xFF); record++) {
                byte[] data = transmit(new byte[]{0, (byte) 0xB2, (byte) record, (byte) ((sfi << 3) | 4), 0});
                if (data == null || !ok(data)) {
                    return CARD_ERROR;
                }
                putAll(data);
            }
        }
        String pan = pan();
        if (pan == null) {
            return CARD_ERROR;
        }
        application.confirmCardNo(pan);
        if (!Boolean.TRUE.equals(waitAnswer())) {
            return cancelled ? CANCELLED : TERMINATED;
        }

        byte[] tvr = getTag(new byte[]{(byte) 0x95});
        tvr[0] |= (byte) 0x80; // offline data authentication not performed
        byte[] expiry = getTag(new byte[]{0x5F, 0x24});
        if (expiry != null && HexConverter.toHex(expiry).compareTo(HexConverter.toHex(getTag(new byte[]{(byte) 0x9A}))) < 0) {
            tvr[1] |= 0x40; // expired application
        }
        if (amountOf("9F02") >= floorLimit(chosen.aid)) {
            tvr[3] |= (byte) 0x80; // transaction exceeds floor limit
        }
        put("95", tvr);
        byte[] tsi = getTag(new byte[]{(byte) 0x9B});
        tsi[0] |= 0x08; // terminal risk management performed
        put("9B", tsi);
        int cid = generateAc(forceOnline || !zero(tvr) ? 0x80 : 0x40, getTag(new byte[]{(byte) 0x8C}));
        if (cid < 0) {
            return CARD_ERROR;
        }
        online = cid == 0x80;
        return online ? GO_ONLINE : cid == 0x40 ? APPROVED : DECLINED;
    }

    /** The second part, with the host's answer: approval, response code (8A), auth code (89), issuer data. */
    int complete(boolean approved, byte[] responseCode, byte[] authCode, byte[] issuerData) {
        if (!online) {
            return TERMINATED;
        }
        online = false;
        put("8A", responseCode != null ? responseCode : (approved ? "00" : "05").getBytes());
        if (authCode != null) {
            put("89", authCode);
        }
        if (issuerData != null) {
            putAll(issuerData);
        }
        byte[] cdol2 = getTag(new byte[]{(byte) 0x8D});
        int cid = generateAc(approved ? 0x40 : 0x00, cdol2 != null ? cdol2 : getTag(new byte[]{(byte) 0x8C}));
        if (cid < 0) {
            return CARD_ERROR;
        }
        return approved && cid == 0x40 ? APPROVED : DECLINED;
    }

    /** Sends GENERATE AC asking for the cryptogram type p1; gives the card's CID type, or -1. */
    private int generateAc(int p1, byte[] cdol) {
        byte[] response = transmit(command(0x80, 0xAE, p1, 0, dol(cdol)));
        if (response == null || !ok(response)) {
            return -1;
        }
        putAll(response);
        byte[] tsi = getTag(new byte[]{(byte) 0x9B});
        tsi[0] |= 0x20; // card risk management performed
        put("9B", tsi);
        byte[] cid = getTag(new byte[]{(byte) 0x9F, 0x27});
        return cid == null ? -1 : cid[0] & 0xC0;
    }

    private Object waitAnswer() {
        try {
            Object answer = cancelled ? CANCEL : answers.take();
            return answer == CANCEL ? null : answer;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /** The PSE's applications that the kernel has AIDs for, else the loaded AIDs the card selects. */
    private List<Candidate> candidates() {
        List<Candidate> found = new ArrayList<>();
        byte[] pse = transmit(select(PSE));
        if (pse == null) {
            return null;
        }
        byte[] sfi = ok(pse) ? parse(pse, new HashMap<String, byte[]>()).get("88") : null;
        for (int record = 1; sfi != null && record < 32; record++) {
            byte[] data = transmit(new byte[]{0, (byte) 0xB2, (byte) record, (byte) ((sfi[0] << 3) | 4), 0});
            if (data == null || !ok(data)) {
                break;
            }
            Map<String, byte[]> entry = parse(data, new HashMap<String, byte[]>());
            byte[] aid = entry.get("4F");
            if (aid != null && supported(aid)) {
                byte[] priority = entry.get("87");
                found.add(new Candidate(aid, entry.get("50"), priority == null ? 0 : priority[0]));
            }
        }
        if (sfi == null) {
            for (byte[] aid : aidList()) {
                byte[] fci = transmit(select(aid));
                if (fci != null && ok(fci)) {
                    found.add(new Candidate(aid, parse(fci, new HashMap<String, byte[]>()).get("50"), (byte) 0));
                }
            }
        }
        return found;
    }

    private synchronized List<byte[]> aidList() {
        List<byte[]> list = new ArrayList<>();
        for (byte[] record : aids) {
            list.add(key(record, false));
        }
        return list;
    }

    private boolean supported(byte[] aid) {
        String hex = HexConverter.toHex(aid).toUpperCase();
        for (byte[] known : aidList()) {
            if (hex.startsWith(HexConverter.toHex(known).toUpperCase())) {
                return true;
            }
        }
        return false;
    }

    /** The floor limit (9F1B, binary) of the AID record, 0 when none is given. */
    private synchronized long floorLimit(byte[] aid) {
        for (byte[] record : aids) {
            Map<String, byte[]> fields = parse(record, new HashMap<String, byte[]>());
            byte[] limit = fields.get("9F1B");
            if (limit != null && HexConverter.toHex(aid).startsWith(HexConverter.toHex(fields.get("9F06")))) {
                return Long.parseLong(HexConverter.toHex(limit), 16);
            }
        }
        return 0;
    }

    private long amountOf(String tag) {
        byte[] value = getTag(HexConverter.hexToBytes(tag));
        return value == null ? 0 : Long.parseLong(HexConverter.toHex(value));
    }

    private String pan() {
        byte[] pan = getTag(new byte[]{0x5A});
        if (pan == null) {
            byte[] track2 = getTag(new byte[]{0x57});
            return track2 == null ? null : HexConverter.toHex(track2).toUpperCase().split("D")[0];
        }
        return HexConverter.toHex(pan).toUpperCase().replace("F", "");
    }

    /** The data a DOL asks for: each tag's value cut or zero-padded on the left to its length. */
    private byte[] dol(byte[] dol) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; dol != null && i < dol.length; ) {
            int tagLength = (dol[i] & 0x1F) == 0x1F ? 2 : 1;
            byte[] value = getTag(Arrays.copyOfRange(dol, i, i + tagLength));
            int length = dol[i + tagLength] & 0xFF;
            i += tagLength + 1;
            byte[] field = new byte[length];
            if (value != null) {
                int n = Math.min(length, value.length);
                System.arraycopy(value, value.length - n, field, length - n, n);
            }
            out.write(field, 0, length);
        }
        return out.toByteArray();
    }

    private byte[] transmit(byte[] command) {
        if (card != null) {
            byte[] response = card.transmit(command);
            return response != null && response.length >= 2 ? response : null;
        }
        byte[] response = new byte[300];
        int[] length = new int[1];
        int result;
        EmvL2.b_2 outer = outerReader;
        if (contactless && outer != null) {
            result = outer.a(command, command.length, response, length);
        } else if (contactless) {
            result = Ddi.ddi_rf_exchange_apdu(command, command.length, response, length, response.length);
        } else {
            result = Ddi.ddi_iccpsam_exchange_apdu(0, command, command.length, response, length, response.length);
        }
        return result == 0 && length[0] >= 2 ? Arrays.copyOf(response, length[0]) : null;
    }

    private synchronized void put(String tag, byte[] value) {
        tags.put(tag, value);
    }

    private synchronized void putAll(byte[] response) {
        parse(Arrays.copyOf(response, response.length - 2), tags);
    }

    /** BER-TLV into tag (hex) → value, constructed tags opened. */
    public static Map<String, byte[]> parse(byte[] data, Map<String, byte[]> into) {
        int i = 0;
        while (i < data.length) {
            if (data[i] == 0 || data[i] == (byte) 0xFF) {
                i++;
                continue;
            }
            int start = i;
            if ((data[i++] & 0x1F) == 0x1F) {
                while (i < data.length && (data[i++] & 0x80) != 0) {
                }
            }
            if (i >= data.length) {
                break;
            }
            String tag = HexConverter.toHex(Arrays.copyOfRange(data, start, i)).toUpperCase();
            int length = data[i++] & 0xFF;
            if (length > 0x80) {
                int n = length & 0x7F;
                length = 0;
                for (int k = 0; k < n && i < data.length; k++) {
                    length = (length << 8) | (data[i++] & 0xFF);
                }
            }
            byte[] value = Arrays.copyOfRange(data, i, Math.min(data.length, i + length));
            i += length;
            if ((data[start] & 0x20) != 0) {
                parse(value, into);
            } else {
                into.put(tag, value);
            }
        }
        return into;
    }

    private static byte[] select(byte[] name) {
        return command(0x00, 0xA4, 0x04, 0x00, name);
    }

    private static byte[] command(int cla, int ins, int p1, int p2, byte[] data) {
        return concat(concat(new byte[]{(byte) cla, (byte) ins, (byte) p1, (byte) p2, (byte) data.length}, data),
                new byte[]{0});
    }

    private static boolean ok(byte[] response) {
        return response.length >= 2 && response[response.length - 2] == (byte) 0x90 && response[response.length - 1] == 0;
    }

    private static boolean zero(byte[] data) {
        for (byte b : data) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    private static byte[] bcd(String digits, int length) {
        StringBuilder text = new StringBuilder(digits.trim());
        while (text.length() < length * 2) {
            text.insert(0, '0');
        }
        return HexConverter.hexToBytes(text.substring(text.length() - length * 2));
    }

    public static byte[] concat(byte[] a, byte[] b) {
        byte[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
