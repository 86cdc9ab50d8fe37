package com.xinguodu.ddiinterface;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in part (Ddi driver): a DESFire EV1 4K card that a test or a run taps on the simulated
 * reader (VirtualDevice.tapCard). Its PICC level holds a master key (DES, zero at delivery) and up
 * to 28 applications; an application has an AID, an optional ISO file id and DF name, key settings
 * and 1 to 14 keys of one kind (0 DES/2K3DES, 1 3K3DES, 2 AES), and up to 32 files: standard and
 * backup data, value, linear and cyclic record files, each with its communication setting and the
 * four access keys read, write, read&write and change (0xE free, 0xF never). Authentication is the
 * card's three-pass challenge-response: legacy DES (0x0A), ISO 3DES (0x1A) or AES (0xAA). Backup,
 * value and record files change only when the transaction is committed. The driver's own secure
 * messaging is not simulated: a command's communication setting must just match the file's.
 */
public class DesfireTag implements VirtualCard {

    static final int LEGACY = 0x0A;
    static final int ISO = 0x1A;
    static final int AES = 0xAA;

    /** Refused: no such application or file, no access right, a limit reached. */
    static final int FAILED = -1;
    static final int PARAM = -6;
    static final int AUTH = -7;

    private static final int STD = 0, BACKUP = 1, VALUE = 2, LINEAR = 3, CYCLIC = 4;
    private static final int FREE = 0xE;
    private static final int CAPACITY = 4096;
    private static final byte[] VERSION = {0x04, 0x01, 0x01, 0x01, 0x00, 0x18, 0x05, 0x04, 0x01, 0x01, 0x01, 0x04,
            0x18, 0x05};
    private static final byte[] BATCH = {(byte) 0xBA, 0x54, 0x00, 0x01, 0x20};
    private static final SecureRandom random = new SecureRandom();

    private final byte[] uid;
    private final App picc = new App(new byte[3], 0x0F, 1, 0, null, null, new byte[24], (byte) 0);
    private final Map<Integer, App> apps = new TreeMap<>();
    private App app = picc;
    private int authKey = -1;
    private int authCmd;
    private int authNo;
    private byte[] rndB;
    private byte[] iv;
    private boolean formatDisabled;
    private byte[] defaultKey = new byte[24];
    private byte defaultVersion;

    /** uid: the card's 7-byte UID. */
    public DesfireTag(byte[] uid) {
        this.uid = Arrays.copyOf(uid, 7);
    }

    @Override
    public byte[] getAtr() {
        return uid.clone();
    }

    /** The driver speaks to it with its DESFire calls only. */
    @Override
    public byte[] transmit(byte[] command) {
        return null;
    }

    private static final class App {
        final byte[] aid;
        final byte[] isoFid;
        final byte[] name;
        int settings;
        int crypto;
        final byte[][] keys;
        final byte[] versions;
        final Map<Integer, DataFile> files = new TreeMap<>();

        App(byte[] aid, int settings, int count, int crypto, byte[] isoFid, byte[] name, byte[] key, byte version) {
            this.aid = aid;
            this.settings = settings;
            this.crypto = crypto;
            this.isoFid = isoFid;
            this.name = name;
            keys = new byte[count][];
            versions = new byte[count];
            for (int i = 0; i < count; i++) {
                keys[i] = Arrays.copyOf(key, crypto == 1 ? 24 : 16);
                versions[i] = version;
            }
        }
    }

    /** What a file holds; a backup, value or record file keeps a second copy during a transaction. */
    private static final class State {
        byte[] data;
        int value;
        int limit;
        int debited;
        List<byte[]> records = new ArrayList<>();
        byte[] open;

        State copy() {
            State s = new State();
            s.data = data == null ? null : data.clone();
            s.value = value;
            s.limit = limit;
            for (byte[] record : records) {
                s.records.add(record.clone());
            }
            return s;
        }
    }

    private static final class DataFile {
        final int type;
        int comSet;
        final byte[] access = new byte[4];
        byte[] isoFid;
        int size;
        int lower;
        int upper;
        boolean limitedCredit;
        int recordSize;
        int maxRecords;
        State state = new State();
        State pending;

        DataFile(int type, int comSet, int read, int write, int readWrite, int change) {
            this.type = type;
            this.comSet = comSet;
            setAccess(read, write, readWrite, change);
        }

        void setAccess(int read, int write, int readWrite, int change) {
            access[0] = (byte) (read & 0xF);
            access[1] = (byte) (write & 0xF);
            access[2] = (byte) (readWrite & 0xF);
            access[3] = (byte) (change & 0xF);
        }

        State work() {
            if (pending == null) {
                pending = state.copy();
            }
            return pending;
        }

        int allocated() {
            int bytes = type == VALUE ? 4 : type >= LINEAR ? recordSize * maxRecords : size;
            return (bytes + 31) / 32 * 32;
        }
    }

    // ---------------------------------------------------------------- keys and authentication

    private static byte[] keyOf(int crypto, byte[] key) {
        if (key == null) {
            return null;
        }
        if (crypto == 0 && (key.length == 8 || key.length == 16)) {
            return key.length == 8 ? concat(key, key) : key.clone();
        }
        return (crypto == 1 && key.length == 24) || (crypto == 2 && key.length == 16) ? key.clone() : null;
    }

    private static byte[] crypt(int cmd, byte[] key, boolean encrypt, byte[] iv, byte[] data) {
        return Crypto.run(cmd == AES ? Crypto.AES : Crypto.DES, key, encrypt, true, iv, data, data.length);
    }

    private static byte[] block(byte[] key, boolean encrypt, byte[] data) {
        return Crypto.run(Crypto.DES, key, encrypt, false, null, data, 8);
    }

    private static byte[] last(int cmd, byte[] data) {
        return Arrays.copyOfRange(data, data.length - (cmd == AES ? 16 : 8), data.length);
    }

    private static byte[] rotate(byte[] rnd) {
        byte[] out = Arrays.copyOfRange(rnd, 1, rnd.length + 1);
        out[rnd.length - 1] = rnd[0];
        return out;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static byte[] random(int length) {
        byte[] out = new byte[length];
        random.nextBytes(out);
        return out;
    }

    /** First pass: the card's random B, enciphered under the key; null when the key can't be used so. */
    synchronized byte[] challenge(int cmd, int keyNo) {
        authKey = -1;
        rndB = null;
        boolean fits = cmd == LEGACY ? app.crypto == 0 : cmd == ISO ? app.crypto < 2 : cmd == AES && app.crypto == 2;
        if (!fits || keyNo < 0 || keyNo >= app.keys.length) {
            return null;
        }
        authCmd = cmd;
        authNo = keyNo;
        rndB = random(app.crypto == 0 ? 8 : 16);
        byte[] out = crypt(cmd, app.keys[keyNo], true, null, rndB);
        iv = last(cmd, out);
        return out;
    }

    /**
     * Second pass: the reader's random A and the rotated random B, enciphered; the answer is the
     * rotated random A enciphered, or null when the reader does not hold the key.
     */
    synchronized byte[] answer(int cmd, int keyNo, byte[] data) {
        byte[] b = rndB;
        rndB = null;
        if (b == null || cmd != authCmd || keyNo != authNo || data.length != 2 * b.length) {
            return null;
        }
        byte[] key = app.keys[keyNo];
        byte[] plain;
        if (cmd == LEGACY) {
            byte[] first = Arrays.copyOf(data, 8);
            plain = concat(block(key, true, first), Crypto.xor(block(key, true, Arrays.copyOfRange(data, 8, 16)), first));
        } else {
            plain = crypt(cmd, key, false, iv, data);
            iv = last(cmd, data);
        }
        if (!Arrays.equals(Arrays.copyOfRange(plain, b.length, plain.length), rotate(b))) {
            return null;
        }
        authKey = keyNo;
        byte[] a = rotate(Arrays.copyOf(plain, b.length));
        return cmd == LEGACY ? block(key, true, a) : crypt(cmd, key, true, iv, a);
    }

    /** The driver's side of the three passes with a key it is given: 0 when card and key agree. */
    synchronized int authenticate(int cmd, int keyNo, byte[] key) {
        byte[] c = challenge(cmd, keyNo);
        int length = cmd == LEGACY ? 8 : 16;
        if (c == null || key == null || (key.length != length && key.length != (cmd == ISO ? 24 : 16))) {
            return c == null ? FAILED : PARAM;
        }
        byte[] b = rotate(crypt(cmd, key, false, null, c));
        byte[] a = random(c.length);
        byte[] send;
        if (cmd == LEGACY) {
            byte[] first = block(key, false, a);
            send = concat(first, block(key, false, Crypto.xor(b, first)));
        } else {
            send = crypt(cmd, key, true, last(cmd, c), concat(a, b));
        }
        byte[] reply = answer(cmd, keyNo, send);
        byte[] back = reply == null ? null : cmd == LEGACY ? block(key, false, reply) : crypt(cmd, key, false, last(cmd, send), reply);
        if (!Arrays.equals(back, rotate(a))) {
            authKey = -1;
            return AUTH;
        }
        return 0;
    }

    private boolean may(int... keys) {
        for (int key : keys) {
            if (key == FREE || key == authKey) {
                return true;
            }
        }
        return false;
    }

    /** The master key is authenticated, or the key settings free what it guards (bit 1 listing, 2 create/delete). */
    private boolean master(int freeBit) {
        return authKey == 0 || (app.settings & freeBit) != 0;
    }

    synchronized int changeKeySettings(int settings) {
        if (authKey != 0 || (app.settings & 0x08) == 0) {
            return FAILED;
        }
        app.settings = settings & 0xFF;
        return 0;
    }

    synchronized int keySettings(byte[] settings, byte[] maxKeys) {
        settings[0] = (byte) app.settings;
        maxKeys[0] = (byte) (app.keys.length | app.crypto << 6);
        return 0;
    }

    synchronized int keyVersion(int keyNo, byte[] version) {
        if (keyNo < 0 || keyNo >= app.keys.length) {
            return PARAM;
        }
        version[0] = app.versions[keyNo];
        return 0;
    }

    /** The PICC master key, also of another kind (0 DES/2K3DES, 1 3K3DES, 2 AES). */
    synchronized int changePiccKey(int crypto, byte[] newKey, byte version) {
        byte[] key = keyOf(crypto, newKey);
        if (app != picc || authKey != 0 || (picc.settings & 0x01) == 0) {
            return FAILED;
        }
        if (key == null) {
            return PARAM;
        }
        picc.crypto = crypto;
        picc.keys[0] = key;
        picc.versions[0] = version;
        authKey = -1;
        return 0;
    }

    /**
     * An application key: the master key changes key 0 when its settings allow it; the others take
     * the key that the settings' high nibble names (0xE the key itself, 0xF none), and the old key
     * when that is not the key authenticated.
     */
    synchronized int changeKey(int crypto, int keyNo, byte[] newKey, byte[] oldKey, byte version) {
        byte[] key = keyOf(crypto, newKey);
        if (app == picc || crypto != app.crypto || keyNo < 0 || keyNo >= app.keys.length || key == null) {
            return app == picc ? FAILED : PARAM;
        }
        int change = app.settings >> 4 & 0xF;
        boolean allowed = keyNo == 0 ? authKey == 0 && (app.settings & 0x01) != 0
                : change == FREE ? authKey == keyNo : change != 0xF && authKey == change;
        if (!allowed || (authKey != keyNo && !Arrays.equals(keyOf(crypto, oldKey), app.keys[keyNo]))) {
            return FAILED;
        }
        app.keys[keyNo] = key;
        app.versions[keyNo] = version;
        if (authKey == keyNo) {
            authKey = -1;
        }
        return 0;
    }

    synchronized int setConfiguration(int option, int length, byte[] data) {
        if (app != picc || authKey != 0) {
            return FAILED;
        }
        if (option == 0 && length >= 1) {
            formatDisabled = (data[0] & 0x01) != 0;
        } else if (option == 1 && length >= 25) {
            defaultKey = Arrays.copyOf(data, 24);
            defaultVersion = data[24];
        } else {
            return PARAM;
        }
        return 0;
    }

    // ---------------------------------------------------------------- applications

    private static int id(byte[] aid) {
        return (aid[0] & 0xFF) << 16 | (aid[1] & 0xFF) << 8 | aid[2] & 0xFF;
    }

    synchronized int createApplication(byte[] aid, int settings, int count, int crypto, boolean withIsoFid,
                                       boolean withName, byte[] isoFid, int nameLength, byte[] name) {
        if (app != picc || !master(0x04) || id(aid) == 0 || apps.containsKey(id(aid)) || apps.size() >= 28) {
            return FAILED;
        }
        if (count < 1 || count > 14 || crypto < 0 || crypto > 2 || (withName && (nameLength < 1 || nameLength > 16))) {
            return PARAM;
        }
        apps.put(id(aid), new App(Arrays.copyOf(aid, 3), settings & 0xFF, count, crypto,
                withIsoFid ? Arrays.copyOf(isoFid, 2) : null, withName ? Arrays.copyOf(name, nameLength) : null,
                defaultKey, defaultVersion));
        return 0;
    }

    synchronized int deleteApplication(byte[] aid) {
        if (app != picc || !master(0x04)) {
            return FAILED;
        }
        return apps.remove(id(aid)) != null ? 0 : FAILED;
    }

    /** AID 000000 selects the PICC level; a selection ends the authentication and the transaction. */
    synchronized int selectApplication(byte[] aid) {
        App selected = id(aid) == 0 ? picc : apps.get(id(aid));
        if (selected == null) {
            return FAILED;
        }
        abort();
        app = selected;
        authKey = -1;
        return 0;
    }

    synchronized int format() {
        if (app != picc || authKey != 0 || formatDisabled) {
            return FAILED;
        }
        apps.clear();
        return 0;
    }

    /** 3 bytes an application. */
    synchronized int applicationIds(byte[] count, byte[] ids) {
        if (app != picc || !master(0x02)) {
            return FAILED;
        }
        int n = 0;
        for (App each : apps.values()) {
            System.arraycopy(each.aid, 0, ids, 3 * n++, 3);
        }
        count[0] = (byte) n;
        return 0;
    }

    /** 24 bytes an application with a DF name: AID, ISO file id, name length, the name in 16. */
    synchronized int dfNames(byte[] count, byte[] data) {
        if (app != picc || !master(0x02)) {
            return FAILED;
        }
        int n = 0;
        for (App each : apps.values()) {
            if (each.name != null) {
                int at = 24 * n++;
                System.arraycopy(each.aid, 0, data, at, 3);
                if (each.isoFid != null) {
                    System.arraycopy(each.isoFid, 0, data, at + 3, 2);
                }
                data[at + 5] = (byte) each.name.length;
                System.arraycopy(each.name, 0, data, at + 6, each.name.length);
            }
        }
        count[0] = (byte) n;
        return 0;
    }

    /** Hardware and software vendor, type, subtype, versions, storage size and protocol; UID, batch, week, year. */
    synchronized int version(byte[]... out) {
        for (int i = 0; i < VERSION.length; i++) {
            out[i][0] = VERSION[i];
        }
        System.arraycopy(uid, 0, out[14], 0, 7);
        System.arraycopy(BATCH, 0, out[15], 0, 5);
        out[16][0] = 0x25;
        out[17][0] = 0x26;
        return 0;
    }

    synchronized int freeMemory(int[] free) {
        int used = 0;
        for (App each : apps.values()) {
            for (DataFile file : each.files.values()) {
                used += file.allocated();
            }
        }
        free[0] = CAPACITY - used;
        return 0;
    }

    /** The real UID, after an authentication. */
    synchronized int cardUid(byte[] out) {
        if (authKey < 0) {
            return FAILED;
        }
        System.arraycopy(uid, 0, out, 0, 7);
        return 0;
    }

    // ---------------------------------------------------------------- files

    private int addFile(int fileNo, DataFile file, int bytes) {
        if (app == picc || !master(0x04) || app.files.containsKey(fileNo)) {
            return FAILED;
        }
        int[] free = new int[1];
        freeMemory(free);
        if (fileNo < 0 || fileNo > 31 || bytes <= 0) {
            return PARAM;
        }
        if (file.allocated() > free[0]) {
            return FAILED;
        }
        app.files.put(fileNo, file);
        return 0;
    }

    /** A standard (or backup) data file: an ISO file id when asked, the setting, the four keys, the size. */
    synchronized int createDataFile(boolean backup, int fileNo, boolean withIsoFid, byte[] isoFid, int comSet, int read,
                                    int write, int readWrite, int change, int size) {
        DataFile file = new DataFile(backup ? BACKUP : STD, comSet, read, write, readWrite, change);
        file.isoFid = withIsoFid ? Arrays.copyOf(isoFid, 2) : null;
        file.size = size;
        file.state.data = new byte[Math.max(size, 0)];
        return addFile(fileNo, file, size);
    }

    /**
     * A value file: readWrite holds the read and write keys, changeRights the read&write and change
     * keys (high nibble first); limit is the limited credit at the start.
     */
    synchronized int createValueFile(int fileNo, int comSet, int readWrite, int lower, int upper, int value,
                                     int changeRights, int limit, boolean limitedCredit) {
        DataFile file = new DataFile(VALUE, comSet, readWrite >> 4, readWrite, changeRights >> 4, changeRights);
        file.lower = lower;
        file.upper = upper;
        file.limitedCredit = limitedCredit;
        file.state.value = value;
        file.state.limit = limit;
        return lower > upper || value < lower || value > upper ? PARAM : addFile(fileNo, file, 4);
    }

    /** A linear or cyclic record file; the keys as for a value file. */
    synchronized int createRecordFile(boolean cyclic, int fileNo, int comSet, int readWrite, int recordSize,
                                      int maxRecords, int changeRights) {
        DataFile file = new DataFile(cyclic ? CYCLIC : LINEAR, comSet, readWrite >> 4, readWrite, changeRights >> 4,
                changeRights);
        file.recordSize = recordSize;
        file.maxRecords = maxRecords;
        return recordSize < 1 || maxRecords < (cyclic ? 2 : 1) ? PARAM : addFile(fileNo, file, recordSize * maxRecords);
    }

    synchronized int deleteFile(int fileNo) {
        if (app == picc || !master(0x04)) {
            return FAILED;
        }
        return app.files.remove(fileNo) != null ? 0 : FAILED;
    }

    /** One byte a file. */
    synchronized int fileIds(byte[] count, byte[] ids) {
        if (app == picc || !master(0x02)) {
            return FAILED;
        }
        int n = 0;
        for (int fileNo : app.files.keySet()) {
            ids[n++] = (byte) fileNo;
        }
        count[0] = (byte) n;
        return 0;
    }

    /**
     * Type, setting, the four keys; the data file's size; the value file's limits, limited credit and
     * its flag; the record file's record size, maximum and current records.
     */
    synchronized int fileSettings(int fileNo, byte[] type, byte[] comSet, byte[] read, byte[] write, byte[] readWrite,
                                  byte[] change, int[] size, int[] lower, int[] upper, int[] limit, byte[] limited,
                                  int[] recordSize, int[] maxRecords, int[] records) {
        DataFile file = app.files.get(fileNo);
        if (file == null || !master(0x02)) {
            return FAILED;
        }
        type[0] = (byte) file.type;
        comSet[0] = (byte) file.comSet;
        read[0] = file.access[0];
        write[0] = file.access[1];
        readWrite[0] = file.access[2];
        change[0] = file.access[3];
        size[0] = file.size;
        lower[0] = file.lower;
        upper[0] = file.upper;
        limit[0] = file.state.limit;
        limited[0] = (byte) (file.limitedCredit ? 1 : 0);
        recordSize[0] = file.recordSize;
        maxRecords[0] = file.maxRecords;
        records[0] = file.state.records.size();
        return 0;
    }

    synchronized int changeFileSettings(int fileNo, int comSet, int read, int write, int readWrite, int change) {
        DataFile file = app.files.get(fileNo);
        if (file == null || !may(file.access[3])) {
            return FAILED;
        }
        file.comSet = comSet;
        file.setAccess(read, write, readWrite, change);
        return 0;
    }

    /** The file, when it is of one of the types and the command's communication setting is the file's. */
    private DataFile file(int fileNo, int comSet, int... types) {
        DataFile file = app.files.get(fileNo);
        if (file != null && file.comSet == comSet) {
            for (int type : types) {
                if (file.type == type) {
                    return file;
                }
            }
        }
        return null;
    }

    /** length 0 reads to the end of the file; a backup file reads as last committed. */
    synchronized int readData(int fileNo, int comSet, int offset, int length, int[] read, byte[] out) {
        DataFile file = file(fileNo, comSet, STD, BACKUP);
        if (file == null || !may(file.access[0], file.access[2])) {
            return FAILED;
        }
        int count = length == 0 ? file.size - offset : length;
        if (offset < 0 || count < 0 || offset + count > file.size || count > out.length) {
            return PARAM;
        }
        System.arraycopy(file.state.data, offset, out, 0, count);
        read[0] = count;
        return 0;
    }

    synchronized int writeData(int fileNo, int comSet, int offset, int length, byte[] data) {
        DataFile file = file(fileNo, comSet, STD, BACKUP);
        if (file == null || !may(file.access[1], file.access[2])) {
            return FAILED;
        }
        if (offset < 0 || length < 0 || length > data.length || offset + length > file.size) {
            return PARAM;
        }
        System.arraycopy(data, 0, (file.type == STD ? file.state : file.work()).data, offset, length);
        return 0;
    }

    /** The value as last committed. */
    synchronized int getValue(int fileNo, int comSet, int[] value) {
        DataFile file = file(fileNo, comSet, VALUE);
        if (file == null || !may(file.access[0], file.access[1], file.access[2])) {
            return FAILED;
        }
        value[0] = file.state.value;
        return 0;
    }

    /** kind 0 credit (read&write key), 1 debit (any key of the file), 2 limited credit (write key). */
    synchronized int changeValue(int kind, int fileNo, int comSet, int amount) {
        DataFile file = file(fileNo, comSet, VALUE);
        byte[] keys = file == null ? null : file.access;
        if (file == null || !(kind == 0 ? may(keys[2]) : kind == 1 ? may(keys[0], keys[1], keys[2])
                : file.limitedCredit && may(keys[1], keys[2]))) {
            return FAILED;
        }
        if (amount < 0) {
            return PARAM;
        }
        State work = file.work();
        long value = work.value + (long) (kind == 1 ? -amount : amount);
        if (value > file.upper || value < file.lower || (kind == 2 && amount > work.limit)) {
            return FAILED;
        }
        work.value = (int) value;
        if (kind == 1) {
            work.debited += amount;
        } else if (kind == 2) {
            work.limit = 0;
        }
        return 0;
    }

    /** The first write of a transaction starts a new record (a full cyclic file drops its oldest). */
    synchronized int writeRecord(int fileNo, int comSet, int offset, int length, byte[] data) {
        DataFile file = file(fileNo, comSet, LINEAR, CYCLIC);
        if (file == null || !may(file.access[1], file.access[2])) {
            return FAILED;
        }
        if (offset < 0 || length < 0 || length > data.length || offset + length > file.recordSize) {
            return PARAM;
        }
        State work = file.work();
        if (work.open == null) {
            if (file.type == LINEAR && work.records.size() >= file.maxRecords) {
                return FAILED;
            }
            if (file.type == CYCLIC && work.records.size() >= file.maxRecords - 1) {
                work.records.remove(0);
            }
            work.open = new byte[file.recordSize];
            work.records.add(work.open);
        }
        System.arraycopy(data, 0, work.open, offset, length);
        return 0;
    }

    /** Committed records, oldest first: offset counts back from the newest, count 0 takes all the rest. */
    synchronized int readRecords(int fileNo, int comSet, int offset, int count, int[] read, byte[] out) {
        DataFile file = file(fileNo, comSet, LINEAR, CYCLIC);
        if (file == null || !may(file.access[0], file.access[2])) {
            return FAILED;
        }
        List<byte[]> records = file.state.records;
        int n = count == 0 ? records.size() - offset : count;
        if (offset < 0 || offset >= records.size() || n < 1 || offset + n > records.size()
                || n * file.recordSize > out.length) {
            return offset >= records.size() ? FAILED : PARAM;
        }
        int first = records.size() - offset - n;
        for (int i = 0; i < n; i++) {
            System.arraycopy(records.get(first + i), 0, out, i * file.recordSize, file.recordSize);
        }
        read[0] = n * file.recordSize;
        return 0;
    }

    synchronized int clearRecords(int fileNo) {
        DataFile file = app.files.get(fileNo);
        if (file == null || file.type < LINEAR || !may(file.access[2])) {
            return FAILED;
        }
        State work = file.work();
        work.records.clear();
        work.open = null;
        return 0;
    }

    /** The changes to the selected application's backup, value and record files take effect. */
    synchronized int commit() {
        for (DataFile file : app.files.values()) {
            State work = file.pending;
            if (work != null) {
                if (work.debited > 0) {
                    work.limit = work.debited;
                }
                work.debited = 0;
                work.open = null;
                file.state = work;
                file.pending = null;
            }
        }
        return 0;
    }

    synchronized int abort() {
        for (DataFile file : app.files.values()) {
            file.pending = null;
        }
        return 0;
    }
}
