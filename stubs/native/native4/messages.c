/* Stand-in for native4 (no source served), the host-command part: the natives of the Aria
   commands (ReadCard, BeginTransaction, CompleteTransaction, BeginOfflineTransaction, EnterPin,
   ReloadResources) and of InitMessage (CreateInitMessage). It is no EMV kernel: it drives the card
   through the app's Java card reader (AbstractTerminal.getInstance().getCardReader()) with the
   plain EMV reads (SELECT, GET PROCESSING OPTIONS, READ RECORD, GENERATE AC), takes the PIN through
   the Java PIN entry handler, and builds the message objects the commands expect from what they
   pass and what the card answered. Terminal risk data it does not compute is answered plainly
   (TVR all zero). The card read last is kept for the transaction calls that follow it. */
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include "native4.h"

#define ERR_OK "0"
#define ERR_PROCESSING "1"
#define ERR_USER_CANCELLED "2"
#define ERR_USER_TIMEOUT "3"

#define POLL_MS 100
#define PIN_TIMEOUT_MS 30000

/* ---------------------------------------------------------------- JNI helpers */

static jclass find(JNIEnv *env, const char *name) {
    return (*env)->FindClass(env, name);
}

/* Calls an instance method; NULL (and a pending exception) when it is missing or throws. */
static jobject call_obj(JNIEnv *env, jobject obj, const char *name, const char *sig, ...) {
    if (obj == NULL) return NULL;
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    if (m == NULL) return NULL;
    va_list args;
    va_start(args, sig);
    jobject r = (*env)->CallObjectMethodV(env, obj, m, args);
    va_end(args);
    return r;
}

static jboolean call_bool(JNIEnv *env, jobject obj, const char *name, const char *sig, ...) {
    if (obj == NULL) return JNI_FALSE;
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    if (m == NULL) return JNI_FALSE;
    va_list args;
    va_start(args, sig);
    jboolean r = (*env)->CallBooleanMethodV(env, obj, m, args);
    va_end(args);
    return r;
}

static jint call_int(JNIEnv *env, jobject obj, const char *name, const char *sig, ...) {
    if (obj == NULL) return 0;
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    if (m == NULL) return 0;
    va_list args;
    va_start(args, sig);
    jint r = (*env)->CallIntMethodV(env, obj, m, args);
    va_end(args);
    return r;
}

static jbyte call_byte(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    if (obj == NULL) return 0;
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    return m ? (*env)->CallByteMethod(env, obj, m) : 0;
}

static void call_void(JNIEnv *env, jobject obj, const char *name, const char *sig, ...) {
    if (obj == NULL) return;
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    if (m == NULL) return;
    va_list args;
    va_start(args, sig);
    (*env)->CallVoidMethodV(env, obj, m, args);
    va_end(args);
}

static jobject call_static_obj(JNIEnv *env, const char *cls_name, const char *name, const char *sig) {
    jclass cls = find(env, cls_name);
    if (cls == NULL) return NULL;
    jmethodID m = (*env)->GetStaticMethodID(env, cls, name, sig);
    jobject r = m ? (*env)->CallStaticObjectMethod(env, cls, m) : NULL;
    (*env)->DeleteLocalRef(env, cls);
    return r;
}

static jobject new_object(JNIEnv *env, const char *cls_name) {
    jclass cls = find(env, cls_name);
    if (cls == NULL) return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "()V");
    jobject r = ctor ? (*env)->NewObject(env, cls, ctor) : NULL;
    (*env)->DeleteLocalRef(env, cls);
    return r;
}

/* Clears a pending exception. Its error code (BaseException.getErrorCode().code()) goes to code
   when it has one, else ERR_PROCESSING. Returns 1 when an exception was pending. */
static int take_exception(JNIEnv *env, char *code, size_t size) {
    if (!(*env)->ExceptionCheck(env)) return 0;
    jthrowable t = (*env)->ExceptionOccurred(env);
    (*env)->ExceptionClear(env);
    if (code != NULL) {
        snprintf(code, size, "%s", ERR_PROCESSING);
        jobject ec = call_obj(env, t, "getErrorCode", "()Lcom/torrovik/common/ErrorCode;");
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionClear(env);
        } else if (ec != NULL) {
            jstring s = (jstring) call_obj(env, ec, "code", "()Ljava/lang/String;");
            if ((*env)->ExceptionCheck(env)) {
                (*env)->ExceptionClear(env);
            } else if (s != NULL) {
                const char *c = (*env)->GetStringUTFChars(env, s, NULL);
                snprintf(code, size, "%s", c);
                (*env)->ReleaseStringUTFChars(env, s, c);
            }
        }
    }
    (*env)->DeleteLocalRef(env, t);
    return 1;
}

/* Copies a Java string (NULL gives "") into buf. */
static void jstr(JNIEnv *env, jstring s, char *buf, size_t size) {
    buf[0] = 0;
    if (s == NULL) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

/* Calls a String setter on obj; an empty value leaves the field unset. */
static void set_str(JNIEnv *env, jobject obj, const char *setter, const char *value) {
    if (value == NULL || value[0] == 0) return;
    jstring s = (*env)->NewStringUTF(env, value);
    call_void(env, obj, setter, "(Ljava/lang/String;)V", s);
    (*env)->DeleteLocalRef(env, s);
}

static void sleep_ms(long ms) {
    struct timespec ts;
    ts.tv_sec = ms / 1000;
    ts.tv_nsec = (ms % 1000) * 1000000L;
    nanosleep(&ts, NULL);
}

static long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000L + ts.tv_nsec / 1000000L;
}

static void to_hex(const unsigned char *data, int len, char *out) {
    static const char digits[] = "0123456789ABCDEF";
    for (int i = 0; i < len; i++) {
        out[2 * i] = digits[data[i] >> 4];
        out[2 * i + 1] = digits[data[i] & 0x0F];
    }
    out[2 * len] = 0;
}

static void from_hex(const char *hex, unsigned char *out, int len) {
    for (int i = 0; i < len; i++) {
        unsigned v = 0;
        sscanf(hex + 2 * i, "%2X", &v);
        out[i] = (unsigned char) v;
    }
}

static void random_bytes(unsigned char *out, int len) {
    static int seeded = 0;
    if (!seeded) {
        srand((unsigned) time(NULL) ^ (unsigned) now_ms());
        seeded = 1;
    }
    for (int i = 0; i < len; i++) out[i] = (unsigned char) (rand() & 0xFF);
}

/* ---------------------------------------------------------------- the app's Java parts */

static jobject card_reader(JNIEnv *env) {
    jobject terminal = call_static_obj(env, "com/torrovik/cardterminal/hal/AbstractTerminal", "getInstance",
                                       "()Lcom/torrovik/cardterminal/hal/AbstractTerminal;");
    return call_obj(env, terminal, "getCardReader", "()Lcom/torrovik/cardterminal/hal/BaseCardReader;");
}

static jobject pin_entry_handler(JNIEnv *env) {
    jobject terminal = call_static_obj(env, "com/torrovik/cardterminal/hal/AbstractTerminal", "getInstance",
                                       "()Lcom/torrovik/cardterminal/hal/AbstractTerminal;");
    jobject device = call_obj(env, terminal, "getCryptoDevice",
                              "()Lcom/torrovik/cardterminal/hal/cryptodevice/BaseCryptoDevice;");
    return call_obj(env, device, "getOnlinePinEntryHandler",
                    "()Lcom/torrovik/cardterminal/hal/cryptodevice/pinentryhandler/AbstractPinEntryHandler;");
}

static jobject fragment_logic(JNIEnv *env) {
    jobject router = call_static_obj(env, "com/sdk/common/logics/common/staterouter/StateRouter", "getInstance",
                                     "()Lcom/sdk/common/logics/common/staterouter/StateRouter;");
    jobject payment = call_obj(env, router, "getPaymentLogic",
                               "()Lcom/sdk/common/logics/common/payment/BasePaymentLogic;");
    return call_obj(env, payment, "getTerminalFragmentLogic",
                    "()Lcom/sdk/common/logics/common/terminalfragmentlogic/TerminalFragmentLogic;");
}

/* Shows a form without waiting for it; the options may be NULL. */
static void show_form(JNIEnv *env, int form_id, jobject options_list) {
    jobject logic = fragment_logic(env);
    if (logic == NULL || form_id <= 0) {
        take_exception(env, NULL, 0);
        return;
    }
    call_void(env, logic, "showFormAsync", "(ILjava/util/List;)V", (jint) form_id, options_list);
    take_exception(env, NULL, 0);
}

/* A cancel or a timeout the user's form reported, or NULL. */
static const char *form_interrupt(JNIEnv *env, char *code, size_t size) {
    jobject logic = fragment_logic(env);
    if (logic == NULL) {
        take_exception(env, NULL, 0);
        return NULL;
    }
    jobject result = call_obj(env, logic, "getFormResult", "()Lcom/sdk/common/ui/FormResult;");
    if (take_exception(env, NULL, 0) || result == NULL) return NULL;
    jstring err = (jstring) call_obj(env, result, "getErrorCode", "()Ljava/lang/String;");
    jstr(env, err, code, size);
    if (strcmp(code, ERR_USER_CANCELLED) == 0 || strcmp(code, ERR_USER_TIMEOUT) == 0) return code;
    return NULL;
}

static jobject options_to_list(JNIEnv *env, jobjectArray options) {
    if (options == NULL) return NULL;
    jclass arrays = find(env, "java/util/Arrays");
    jmethodID as_list = (*env)->GetStaticMethodID(env, arrays, "asList", "([Ljava/lang/Object;)Ljava/util/List;");
    jobject list = (*env)->CallStaticObjectMethod(env, arrays, as_list, options);
    (*env)->DeleteLocalRef(env, arrays);
    return list;
}

/* ---------------------------------------------------------------- APDU exchange and TLV */

typedef struct {
    unsigned char data[512];
    int len;
    unsigned char sw1, sw2;
} apdu_resp;

/* One command through BaseCardReader.exchangeAPDU; answers 61xx and 6Cxx the usual way.
   Returns 0 on a 9000 answer. */
static int apdu(JNIEnv *env, jobject reader, unsigned char cla, unsigned char ins, unsigned char p1,
                unsigned char p2, const unsigned char *data, int lc, apdu_resp *resp, char *err, size_t errsz) {
    int le = 0;
    for (int round = 0; round < 3; round++) {
        jobject cmd = new_object(env, "com/torrovik/common/APDUCommand");
        if (cmd == NULL) {
            take_exception(env, err, errsz);
            return -1;
        }
        call_void(env, cmd, "setCla", "(B)V", (jbyte) cla);
        call_void(env, cmd, "setIns", "(B)V", (jbyte) ins);
        call_void(env, cmd, "setP1", "(B)V", (jbyte) p1);
        call_void(env, cmd, "setP2", "(B)V", (jbyte) p2);
        call_void(env, cmd, "setLc", "(I)V", (jint) lc);
        call_void(env, cmd, "setLe", "(I)V", (jint) le);
        if (lc > 0) {
            jbyteArray in = (*env)->NewByteArray(env, 256);
            (*env)->SetByteArrayRegion(env, in, 0, lc, (const jbyte *) data);
            call_void(env, cmd, "setDataIn", "([B)V", in);
            (*env)->DeleteLocalRef(env, in);
        }
        call_int(env, reader, "exchangeAPDU", "(Lcom/torrovik/common/APDUCommand;)I", cmd);
        if (take_exception(env, err, errsz)) {
            (*env)->DeleteLocalRef(env, cmd);
            return -1;
        }
        int out_len = call_int(env, cmd, "getDataOutLen", "()I");
        jbyteArray out = (jbyteArray) call_obj(env, cmd, "getDataOut", "()[B");
        resp->sw1 = (unsigned char) call_byte(env, cmd, "getSwa", "()B");
        resp->sw2 = (unsigned char) call_byte(env, cmd, "getSwb", "()B");
        resp->len = 0;
        if (out != NULL && out_len > 0) {
            int n = out_len > (int) sizeof(resp->data) ? (int) sizeof(resp->data) : out_len;
            (*env)->GetByteArrayRegion(env, out, 0, n, (jbyte *) resp->data);
            resp->len = n;
        }
        if (out != NULL) (*env)->DeleteLocalRef(env, out);
        (*env)->DeleteLocalRef(env, cmd);
        if (resp->sw1 == 0x61) {
            /* the answer waits: fetch it with GET RESPONSE */
            cla = 0x00; ins = 0xC0; p1 = 0; p2 = 0; lc = 0; le = resp->sw2;
            continue;
        }
        if (resp->sw1 == 0x6C) {
            le = resp->sw2;
            continue;
        }
        break;
    }
    if (resp->sw1 == 0x90 && resp->sw2 == 0x00) return 0;
    snprintf(err, errsz, "%s", ERR_PROCESSING);
    return -1;
}

/* Reads one BER-TLV header at p; returns the header size, or 0 when malformed. */
static int tlv_header(const unsigned char *p, int avail, unsigned int *tag, int *len, int *constructed) {
    int i = 0;
    if (avail < 2) return 0;
    *constructed = (p[0] & 0x20) != 0;
    *tag = p[i++];
    if ((*tag & 0x1F) == 0x1F) {
        do {
            if (i >= avail) return 0;
            *tag = (*tag << 8) | p[i];
        } while (p[i++] & 0x80);
    }
    if (i >= avail) return 0;
    int l = p[i++];
    if (l & 0x80) {
        int n = l & 0x7F;
        l = 0;
        while (n-- > 0) {
            if (i >= avail) return 0;
            l = (l << 8) | p[i++];
        }
    }
    if (i + l > avail) return 0;
    *len = l;
    return i;
}

/* Finds tag anywhere in data (constructed templates searched too). */
static const unsigned char *tlv_find(const unsigned char *data, int len, unsigned int want, int *out_len) {
    int pos = 0;
    while (pos < len) {
        if (data[pos] == 0x00 || data[pos] == 0xFF) {
            pos++;
            continue;
        }
        unsigned int tag;
        int l, constructed;
        int h = tlv_header(data + pos, len - pos, &tag, &l, &constructed);
        if (h == 0) return NULL;
        if (tag == want) {
            *out_len = l;
            return data + pos + h;
        }
        if (constructed) {
            const unsigned char *r = tlv_find(data + pos + h, l, want, out_len);
            if (r != NULL) return r;
        }
        pos += h + l;
    }
    return NULL;
}

/* ---------------------------------------------------------------- the card read last */

typedef struct {
    int valid;
    char entry_mode[12];
    char pan[24];
    char exp_date[8];       /* YYMM */
    char holder[32];
    char aid[40];
    char aip[8];
    char label[40];
    char country[8];
    char currency[8];
    char pan_sn[4];
    char atc[8];
    char cid[4];
    char ac[20];
    char iad[70];
    char rnd[12];
    unsigned char cdol1[64];
    int cdol1_len;
    unsigned char cdol2[64];
    int cdol2_len;
} card_state;

static card_state card;

static void copy_hex(const unsigned char *v, int l, char *out, size_t size) {
    if (v == NULL || l <= 0 || (size_t) (2 * l + 1) > size) return;
    to_hex(v, l, out);
}

/* The digits of a track 2 (or its chip equivalent) up to the separator, and the expiry after it. */
static void parse_track2(const char *t2, card_state *c) {
    const char *p = t2;
    if (*p == ';') p++;
    int n = 0;
    while (*p && *p != '=' && *p != 'D' && *p != 'd' && n < (int) sizeof(c->pan) - 1) {
        if (*p >= '0' && *p <= '9') c->pan[n++] = *p;
        p++;
    }
    c->pan[n] = 0;
    if (*p == '=' || *p == 'D' || *p == 'd') {
        p++;
        if (strlen(p) >= 4) {
            memcpy(c->exp_date, p, 4);
            c->exp_date[4] = 0;
        }
    }
}

static void mask_pan(const char *pan, char *out, size_t size) {
    size_t n = strlen(pan);
    if (n < 10 || n + 1 > size) {
        snprintf(out, size, "%s", pan);
        return;
    }
    for (size_t i = 0; i < n; i++) out[i] = (i < 6 || i >= n - 4) ? pan[i] : '*';
    out[n] = 0;
}

/* BCD of the decimal digits of s, right-aligned in len bytes. */
static void bcd(const char *s, unsigned char *out, int len) {
    memset(out, 0, len);
    int digits = 0;
    for (const char *p = s; p && *p; p++) if (*p >= '0' && *p <= '9') digits++;
    int pos = 2 * len - digits;
    for (const char *p = s; p && *p; p++) {
        if (*p < '0' || *p > '9') continue;
        if (pos >= 0) out[pos / 2] |= (unsigned char) ((*p - '0') << ((pos % 2) ? 0 : 4));
        pos++;
    }
}

typedef struct {
    char amount[16];
    char amount_other[16];
    char currency[8];
    char trx_type[4];
    unsigned char un[4];
} trx_data;

/* The data a PDOL or CDOL asks for, from the transaction and the terminal's plain values. */
static int build_dol(const unsigned char *dol, int dol_len, const trx_data *t, unsigned char *out) {
    int pos = 0, n = 0;
    time_t now = time(NULL);
    struct tm tmv;
    localtime_r(&now, &tmv);
    while (pos < dol_len) {
        unsigned int tag = dol[pos++];
        if ((tag & 0x1F) == 0x1F && pos < dol_len) {
            do {
                tag = (tag << 8) | dol[pos];
            } while ((dol[pos++] & 0x80) && pos < dol_len);
        }
        if (pos >= dol_len) break;
        int l = dol[pos++];
        unsigned char *v = out + n;
        memset(v, 0, l);
        char buf[32];
        switch (tag) {
            case 0x9F02: bcd(t->amount, v, l); break;
            case 0x9F03: bcd(t->amount_other, v, l); break;
            case 0x5F2A: bcd(t->currency, v, l); break;
            case 0x9F1A: bcd(t->currency, v, l); break;
            case 0x9C: bcd(t->trx_type, v, l); break;
            case 0x9F37: memcpy(v, t->un, l < 4 ? l : 4); break;
            case 0x9A:
                snprintf(buf, sizeof(buf), "%02d%02d%02d", tmv.tm_year % 100, tmv.tm_mon + 1, tmv.tm_mday);
                bcd(buf, v, l);
                break;
            case 0x9F21:
                snprintf(buf, sizeof(buf), "%02d%02d%02d", tmv.tm_hour, tmv.tm_min, tmv.tm_sec);
                bcd(buf, v, l);
                break;
            case 0x9F35: if (l >= 1) v[0] = 0x22; break;
            case 0x9F33: if (l >= 3) { v[0] = 0xE0; v[1] = 0xF8; v[2] = 0xC8; } break;
            case 0x9F66: if (l >= 4) { v[0] = 0x36; v[1] = 0x00; v[2] = 0x40; v[3] = 0x00; } break;
            default: break;
        }
        n += l;
        if (n > 250) break;
    }
    return n;
}

/* Takes CID, ATC, AC and IAD from a GENERATE AC (or qVSDC GPO) answer. */
static void take_cryptogram(const apdu_resp *r, card_state *c) {
    int l;
    const unsigned char *v;
    if (r->len > 2 && r->data[0] == 0x80) {
        /* format 1: CID, ATC, AC, IAD */
        int h = r->data[1] & 0x80 ? 2 + (r->data[1] & 0x7F) : 2;
        const unsigned char *d = r->data + h;
        int dl = r->len - h;
        if (dl >= 11) {
            copy_hex(d, 1, c->cid, sizeof(c->cid));
            copy_hex(d + 1, 2, c->atc, sizeof(c->atc));
            copy_hex(d + 3, 8, c->ac, sizeof(c->ac));
            copy_hex(d + 11, dl - 11, c->iad, sizeof(c->iad));
        }
        return;
    }
    if ((v = tlv_find(r->data, r->len, 0x9F27, &l)) != NULL) copy_hex(v, l, c->cid, sizeof(c->cid));
    if ((v = tlv_find(r->data, r->len, 0x9F36, &l)) != NULL) copy_hex(v, l, c->atc, sizeof(c->atc));
    if ((v = tlv_find(r->data, r->len, 0x9F26, &l)) != NULL) copy_hex(v, l, c->ac, sizeof(c->ac));
    if ((v = tlv_find(r->data, r->len, 0x9F10, &l)) != NULL) copy_hex(v, l, c->iad, sizeof(c->iad));
}

static void take_record(const unsigned char *d, int len, card_state *c) {
    int l;
    const unsigned char *v;
    char t2[48];
    if ((v = tlv_find(d, len, 0x5A, &l)) != NULL && l < 12) {
        to_hex(v, l, c->pan);
        char *f = strchr(c->pan, 'F');
        if (f) *f = 0;
    }
    if ((v = tlv_find(d, len, 0x57, &l)) != NULL && l < 24) {
        to_hex(v, l, t2);
        card_state tmp;
        memset(&tmp, 0, sizeof(tmp));
        parse_track2(t2, &tmp);
        if (c->pan[0] == 0) snprintf(c->pan, sizeof(c->pan), "%s", tmp.pan);
        if (c->exp_date[0] == 0) snprintf(c->exp_date, sizeof(c->exp_date), "%s", tmp.exp_date);
    }
    if ((v = tlv_find(d, len, 0x5F24, &l)) != NULL && l >= 2) copy_hex(v, 2, c->exp_date, sizeof(c->exp_date));
    if ((v = tlv_find(d, len, 0x5F20, &l)) != NULL && l < (int) sizeof(c->holder)) {
        memcpy(c->holder, v, l);
        c->holder[l] = 0;
    }
    if ((v = tlv_find(d, len, 0x5F34, &l)) != NULL) copy_hex(v, l, c->pan_sn, sizeof(c->pan_sn));
    if ((v = tlv_find(d, len, 0x5F28, &l)) != NULL) copy_hex(v, l, c->country, sizeof(c->country));
    if ((v = tlv_find(d, len, 0x9F42, &l)) != NULL) copy_hex(v, l, c->currency, sizeof(c->currency));
    if ((v = tlv_find(d, len, 0x8C, &l)) != NULL && l <= (int) sizeof(c->cdol1)) {
        memcpy(c->cdol1, v, l);
        c->cdol1_len = l;
    }
    if ((v = tlv_find(d, len, 0x8D, &l)) != NULL && l <= (int) sizeof(c->cdol2)) {
        memcpy(c->cdol2, v, l);
        c->cdol2_len = l;
    }
}

/* GENERATE AC asking for the given cryptogram type (0x80 ARQC, 0x40 TC, 0x00 AAC). */
static int generate_ac(JNIEnv *env, jobject reader, unsigned char p1, const unsigned char *dol, int dol_len,
                       const trx_data *t, card_state *c, char *err, size_t errsz) {
    unsigned char data[256];
    apdu_resp r;
    int n = build_dol(dol, dol_len, t, data);
    if (apdu(env, reader, 0x80, 0xAE, p1, 0x00, data, n, &r, err, errsz) != 0) return -1;
    take_cryptogram(&r, c);
    return 0;
}

/* Selects the first application of the card and reads its records (contact: PSE, contactless:
   PPSE); asks for the first cryptogram when the transaction has an amount. */
static int emv_read(JNIEnv *env, jobject reader, int contactless, const trx_data *t, unsigned char first_ac,
                    card_state *c, char *err, size_t errsz) {
    apdu_resp r;
    int l;
    const unsigned char *v;
    const char *dir = contactless ? "2PAY.SYS.DDF01" : "1PAY.SYS.DDF01";
    if (apdu(env, reader, 0x00, 0xA4, 0x04, 0x00, (const unsigned char *) dir, (int) strlen(dir), &r, err, errsz) != 0)
        return -1;
    unsigned char aid[16];
    int aid_len = 0;
    if ((v = tlv_find(r.data, r.len, 0x4F, &l)) != NULL && l <= 16) {
        memcpy(aid, v, l);
        aid_len = l;
    } else if ((v = tlv_find(r.data, r.len, 0x88, &l)) != NULL && l == 1) {
        apdu_resp rec;
        if (apdu(env, reader, 0x00, 0xB2, 0x01, (unsigned char) ((v[0] << 3) | 4), NULL, 0, &rec, err, errsz) == 0
            && (v = tlv_find(rec.data, rec.len, 0x4F, &l)) != NULL && l <= 16) {
            memcpy(aid, v, l);
            aid_len = l;
        }
    }
    if (aid_len == 0) {
        snprintf(err, errsz, "%s", ERR_PROCESSING);
        return -1;
    }
    copy_hex(aid, aid_len, c->aid, sizeof(c->aid));

    if (apdu(env, reader, 0x00, 0xA4, 0x04, 0x00, aid, aid_len, &r, err, errsz) != 0) return -1;
    if ((v = tlv_find(r.data, r.len, 0x50, &l)) != NULL && l < (int) sizeof(c->label)) {
        memcpy(c->label, v, l);
        c->label[l] = 0;
    }
    unsigned char pdol[64];
    int pdol_len = 0;
    if ((v = tlv_find(r.data, r.len, 0x9F38, &l)) != NULL && l <= (int) sizeof(pdol)) {
        memcpy(pdol, v, l);
        pdol_len = l;
    }

    unsigned char gpo[256];
    int n = build_dol(pdol, pdol_len, t, gpo + 2);
    gpo[0] = 0x83;
    gpo[1] = (unsigned char) n;
    if (apdu(env, reader, 0x80, 0xA8, 0x00, 0x00, gpo, n + 2, &r, err, errsz) != 0) return -1;

    unsigned char afl[64];
    int afl_len = 0;
    if (r.len > 2 && r.data[0] == 0x80) {
        copy_hex(r.data + 2, 2, c->aip, sizeof(c->aip));
        afl_len = r.len - 4 > (int) sizeof(afl) ? (int) sizeof(afl) : r.len - 4;
        memcpy(afl, r.data + 4, afl_len);
    } else {
        if ((v = tlv_find(r.data, r.len, 0x82, &l)) != NULL) copy_hex(v, l, c->aip, sizeof(c->aip));
        if ((v = tlv_find(r.data, r.len, 0x94, &l)) != NULL && l <= (int) sizeof(afl)) {
            memcpy(afl, v, l);
            afl_len = l;
        }
        take_record(r.data, r.len, c);
        take_cryptogram(&r, c);
    }

    for (int i = 0; i + 4 <= afl_len; i += 4) {
        unsigned char sfi = afl[i] >> 3;
        for (int rec = afl[i + 1]; rec <= afl[i + 2] && rec > 0; rec++) {
            apdu_resp rr;
            if (apdu(env, reader, 0x00, 0xB2, (unsigned char) rec, (unsigned char) ((sfi << 3) | 4), NULL, 0, &rr, err,
                     errsz) != 0)
                return -1;
            take_record(rr.data, rr.len, c);
        }
    }
    if (c->pan[0] == 0) {
        snprintf(err, errsz, "%s", ERR_PROCESSING);
        return -1;
    }
    if (c->ac[0] == 0 && c->cdol1_len > 0 && t->amount[0] != 0) {
        char gac_err[16];
        generate_ac(env, reader, first_ac, c->cdol1, c->cdol1_len, t, c, gac_err, sizeof(gac_err));
    }
    return 0;
}

static int poll_once(JNIEnv *env, jobject reader, jboolean mag, jboolean icc, jboolean ctls, jboolean watch_form,
                     const trx_data *t, unsigned char first_ac, char *err, size_t errsz);

/* Waits for a card on the enabled interfaces, reads it into card. Returns 0 on a read, else the
   error code is in err. */
static int wait_and_read(JNIEnv *env, jobject reader, jlong timeout, jboolean mag, jboolean icc, jboolean ctls,
                         jboolean watch_form, const trx_data *t, unsigned char first_ac, char *err, size_t errsz) {
    memset(&card, 0, sizeof(card));
    long deadline = now_ms() + (timeout > 0 ? (long) timeout : 45000L);
    call_void(env, reader, "enable", "(ZZZ)V", mag, icc, ctls);
    if (take_exception(env, err, errsz)) return -1;

    while (1) {
        /* each pass frees the local references it made */
        (*env)->PushLocalFrame(env, 64);
        int rc = poll_once(env, reader, mag, icc, ctls, watch_form, t, first_ac, err, errsz);
        (*env)->PopLocalFrame(env, NULL);
        if (rc <= 0) return rc;
        if (now_ms() >= deadline) {
            snprintf(err, errsz, "%s", ERR_USER_TIMEOUT);
            return -1;
        }
        sleep_ms(POLL_MS);
    }
}

/* One look at the reader: 0 when a card was read, -1 on an error (code in err), 1 for no card. */
static int poll_once(JNIEnv *env, jobject reader, jboolean mag, jboolean icc, jboolean ctls, jboolean watch_form,
                     const trx_data *t, unsigned char first_ac, char *err, size_t errsz) {
    {
        if (mag && call_bool(env, reader, "magneticCardSwiped", "()Z")) {
            jobject info = new_object(env, "com/torrovik/cardterminal/hal/BaseCardReader$MagneticCardInfo");
            call_void(env, reader, "readMagneticCard",
                      "(Lcom/torrovik/cardterminal/hal/BaseCardReader$MagneticCardInfo;)V", info);
            if (take_exception(env, err, errsz)) return -1;
            jbyteArray t2 = (jbyteArray) call_obj(env, info, "getTrack2", "()[B");
            char track2[64] = {0};
            if (t2 != NULL) {
                jsize n = (*env)->GetArrayLength(env, t2);
                if (n > (jsize) sizeof(track2) - 1) n = sizeof(track2) - 1;
                (*env)->GetByteArrayRegion(env, t2, 0, n, (jbyte *) track2);
                track2[n] = 0;
            }
            parse_track2(track2, &card);
            if (card.pan[0] == 0) {
                snprintf(err, errsz, "%s", ERR_PROCESSING);
                return -1;
            }
            snprintf(card.entry_mode, sizeof(card.entry_mode), "MAGSTRIPE");
            card.valid = 1;
            return 0;
        }
        if (take_exception(env, err, errsz)) return -1;
        if (icc && call_bool(env, reader, "cardInserted", "()Z")) {
            call_int(env, reader, "resetICC", "()I");
            if (take_exception(env, err, errsz)) return -1;
            if (emv_read(env, reader, 0, t, first_ac, &card, err, errsz) != 0) return -1;
            snprintf(card.entry_mode, sizeof(card.entry_mode), "ICC");
            card.valid = 1;
            return 0;
        }
        if (take_exception(env, err, errsz)) return -1;
        if (ctls && call_bool(env, reader, "ctlsCardTapped", "()Z")) {
            if (emv_read(env, reader, 1, t, first_ac, &card, err, errsz) != 0) return -1;
            snprintf(card.entry_mode, sizeof(card.entry_mode), "CTLS");
            card.valid = 1;
            return 0;
        }
        if (take_exception(env, err, errsz)) return -1;
        if (watch_form && form_interrupt(env, err, errsz) != NULL) return -1;
        return 1;
    }
}

/* Puts the read card on a ReadCardMessage (or subclass); the clear PAN only for the offline flow. */
static void fill_read_card(JNIEnv *env, jobject msg, int offline) {
    char masked[24];
    mask_pan(card.pan, masked, sizeof(masked));
    set_str(env, msg, "setPanMasked", masked);
    if (offline) set_str(env, msg, "setPan", card.pan);
    set_str(env, msg, "setExpDate", card.exp_date);
    set_str(env, msg, "setEntryMode", card.entry_mode);
    set_str(env, msg, "setCardHolderName", card.holder);
    set_str(env, msg, "setAID", card.aid);
    set_str(env, msg, "setAIP", card.aip);
    set_str(env, msg, "setAppLabel", card.label);
    set_str(env, msg, "setCountry", card.country);
    set_str(env, msg, "setCurrency", card.currency);
    set_str(env, msg, "setPanSn", card.pan_sn);
    set_str(env, msg, "setATC", card.atc);
}

static void trx_from(JNIEnv *env, trx_data *t, jstring amount, jstring amount_other, jstring currency, jstring type) {
    memset(t, 0, sizeof(*t));
    jstr(env, amount, t->amount, sizeof(t->amount));
    jstr(env, amount_other, t->amount_other, sizeof(t->amount_other));
    jstr(env, currency, t->currency, sizeof(t->currency));
    jstr(env, type, t->trx_type, sizeof(t->trx_type));
    random_bytes(t->un, 4);
}

/* The shared body of both ReadCard natives (READ_CARD and RZD_LOCAL_READ_CARD). */
static jobject read_card(JNIEnv *env, jlong timeout, jstring form_id, jstring amount, jstring amount_other,
                         jstring currency, jboolean mag, jboolean icc, jboolean ctls, jstring trx_type, jlong flow,
                         jobjectArray options) {
    jobject msg = new_object(env, "com/sdk/common/messages/terminal/ReadCardMessage");
    if (msg == NULL) return NULL;
    char err[32];
    char form[16];
    jstr(env, form_id, form, sizeof(form));
    int form_no = atoi(form);
    show_form(env, form_no, options_to_list(env, options));
    take_exception(env, NULL, 0);

    jobject reader = card_reader(env);
    if (reader == NULL) {
        take_exception(env, NULL, 0);
        set_str(env, msg, "setErrorCode", ERR_PROCESSING);
        return msg;
    }
    trx_data t;
    trx_from(env, &t, amount, amount_other, currency, trx_type);
    if (wait_and_read(env, reader, timeout, mag, icc, ctls, JNI_TRUE, &t, 0x80, err, sizeof(err)) != 0) {
        set_str(env, msg, "setErrorCode", err);
        return msg;
    }
    to_hex(t.un, 4, card.rnd);
    fill_read_card(env, msg, flow == 1);
    set_str(env, msg, "setErrorCode", ERR_OK);
    return msg;
}

JNIEXPORT jobject JNICALL
Java_com_sdk_common_messages_aria_commands_ReadCardCommand_ReadCard(
        JNIEnv *env, jobject self, jobject context, jlong slot, jlong timeout, jstring form_id, jstring amount,
        jstring amount_other, jstring currency, jboolean mag, jboolean icc, jboolean ctls, jboolean manual,
        jstring trx_type, jlong flow, jboolean ignore_mag_error, jobjectArray options) {
    (void) self; (void) context; (void) slot; (void) manual; (void) ignore_mag_error;
    return read_card(env, timeout, form_id, amount, amount_other, currency, mag, icc, ctls, trx_type, flow, options);
}

/* The local read passes a form id, three empty strings for amount, other amount and currency,
   four interface flags (magstripe, chip, contactless, manual entry), a transaction type (null),
   the flow, the magstripe-error flag and the options. */
JNIEXPORT jobject JNICALL
Java_com_sdk_common_messages_aria_commands_RZDLocalReadCardCommand_ReadCard(
        JNIEnv *env, jobject self, jobject context, jlong slot, jlong timeout, jstring form_id, jstring amount,
        jstring amount_other, jstring currency, jboolean mag, jboolean icc, jboolean ctls, jboolean manual,
        jstring trx_type, jlong flow, jboolean ignore_mag_error, jobjectArray options) {
    (void) self; (void) context; (void) slot; (void) manual; (void) ignore_mag_error;
    return read_card(env, timeout, form_id, amount, amount_other, currency, mag, icc, ctls, trx_type, flow, options);
}

/* ---------------------------------------------------------------- PIN */

/* The options of a PIN form: its control "pin" takes 4 to 12 digits. */
static jobject pin_options(JNIEnv *env) {
    jobject option = new_object(env, "com/sdk/common/entities/Option");
    if (option == NULL) return NULL;
    jclass option_class = (*env)->GetObjectClass(env, option);
    (*env)->SetObjectField(env, option, (*env)->GetFieldID(env, option_class, "controlId", "Ljava/lang/String;"),
                           (*env)->NewStringUTF(env, "pin"));
    (*env)->SetObjectField(env, option, (*env)->GetFieldID(env, option_class, "editMask", "Ljava/lang/String;"),
                           (*env)->NewStringUTF(env, "PIN_4_12"));
    jclass collections = find(env, "java/util/Collections");
    jmethodID single = (*env)->GetStaticMethodID(env, collections, "singletonList", "(Ljava/lang/Object;)Ljava/util/List;");
    return (*env)->CallStaticObjectMethod(env, collections, single, option);
}

/* A terminal without a PIN pad and PIN screen (the soft-POS) takes the PIN on the PIN form 149
   (control "pin", mask PIN_4_12); the stand-in makes the ISO 9564 format 0 block of PIN and PAN and
   encrypts it under the data key, the one key the soft-POS ciphers with. */
static int enter_pin_on_form(JNIEnv *env, const char *pan, char *pinblock, size_t pbsz, char *err, size_t errsz) {
    jobject logic = fragment_logic(env);
    jobject options = pin_options(env);
    if (logic == NULL || options == NULL) {
        if (!take_exception(env, err, errsz)) snprintf(err, errsz, "%s", ERR_PROCESSING);
        return -1;
    }
    jobject result = call_obj(env, logic, "showFormWithResult", "(ILjava/util/List;J)Lcom/sdk/common/ui/FormResult;",
                              (jint) 149, options, (jlong) PIN_TIMEOUT_MS);
    if (take_exception(env, err, errsz) || result == NULL) return -1;
    jstr(env, (jstring) call_obj(env, result, "getErrorCode", "()Ljava/lang/String;"), err, errsz);
    if (strcmp(err, ERR_OK) != 0) return -1;
    char pin[16];
    jstr(env, (jstring) call_obj(env, result, "getValue", "()Ljava/lang/String;"), pin, sizeof(pin));

    /* PIN field 0L PPPP...F, PAN field 0000 and the 12 rightmost PAN digits before the check digit */
    unsigned char block[8], panfield[8] = {0};
    char digits[24];
    size_t n = strlen(pin), plen = strlen(pan);
    snprintf(digits, sizeof(digits), "0%X%s", (unsigned) n, pin);
    for (size_t k = strlen(digits); k < 16; k++) digits[k] = 'F';
    digits[16] = 0;
    from_hex(digits, block, 8);
    if (plen > 1) {
        char acct[13] = "000000000000";
        size_t take = plen - 1 < 12 ? plen - 1 : 12;
        memcpy(acct + 12 - take, pan + plen - 1 - take, take);
        char field[17];
        snprintf(field, sizeof(field), "0000%s", acct);
        from_hex(field, panfield, 8);
    }
    for (int k = 0; k < 8; k++) block[k] ^= panfield[k];

    jobject terminal = call_static_obj(env, "com/torrovik/cardterminal/hal/AbstractTerminal", "getInstance",
                                       "()Lcom/torrovik/cardterminal/hal/AbstractTerminal;");
    jobject device = call_obj(env, terminal, "getCryptoDevice",
                              "()Lcom/torrovik/cardterminal/hal/cryptodevice/BaseCryptoDevice;");
    jobject keys = call_obj(env, device, "getKeyManager",
                            "()Lcom/torrovik/cardterminal/hal/cryptodevice/keymanager/BaseKeyManager;");
    jclass key_type = find(env, "com/torrovik/cardterminal/hal/cryptodevice/keymanager/KeyType");
    jobject data_key = (*env)->GetStaticObjectField(env, key_type, (*env)->GetStaticFieldID(env, key_type, "DEFAULT",
                                                "Lcom/torrovik/cardterminal/hal/cryptodevice/keymanager/KeyType;"));
    jbyteArray data = (*env)->NewByteArray(env, 8);
    (*env)->SetByteArrayRegion(env, data, 0, 8, (jbyte *) block);
    jclass params_class = find(env, "com/torrovik/cardterminal/hal/cryptodevice/keymanager/KeyParams");
    jmethodID params_ctor = (*env)->GetMethodID(env, params_class, "<init>",
                                                "(Lcom/torrovik/cardterminal/hal/cryptodevice/keymanager/KeyType;[B)V");
    jobject params = (*env)->NewObject(env, params_class, params_ctor, data_key, data);
    jbyteArray enc = (jbyteArray) call_obj(env, keys, "encrypt",
                                           "(Lcom/torrovik/cardterminal/hal/cryptodevice/keymanager/KeyParams;)[B", params);
    if (take_exception(env, err, errsz) || enc == NULL) return -1;
    unsigned char out[8];
    (*env)->GetByteArrayRegion(env, enc, 0, 8, (jbyte *) out);
    if (pbsz >= 17) to_hex(out, 8, pinblock);
    return 0;
}

/* Online PIN entry through the terminal's PIN entry handler and its PIN screen, or on the PIN form
   where the handler has no PIN screen. Returns 0 with the PIN block, or the error code in err. */
static int enter_pin(JNIEnv *env, const char *pan, char *pinblock, size_t pbsz, char *err, size_t errsz) {
    jobject handler = pin_entry_handler(env);
    if (handler == NULL) {
        if (!take_exception(env, err, errsz)) snprintf(err, errsz, "%s", ERR_PROCESSING);
        return -1;
    }
    int screen = call_int(env, handler, "getPinScreenId", "()I");
    take_exception(env, NULL, 0);
    if (screen < 0) return enter_pin_on_form(env, pan, pinblock, pbsz, err, errsz);
    show_form(env, screen, pin_options(env));

    jstring jpan = (*env)->NewStringUTF(env, pan != NULL ? pan : "");
    jbyteArray limits = (*env)->NewByteArray(env, 2);
    jbyte lim[2] = {4, 12};
    (*env)->SetByteArrayRegion(env, limits, 0, 2, lim);
    call_int(env, handler, "startOnlinePinEntry", "(Ljava/lang/String;[B)I", jpan, limits);
    if (take_exception(env, err, errsz)) return -1;

    jbyteArray block = (*env)->NewByteArray(env, 8);
    long deadline = now_ms() + PIN_TIMEOUT_MS;
    int state = 0;
    while (1) {
        state = call_int(env, handler, "onlinePinEntered", "([B)I", block);
        if (take_exception(env, err, errsz)) return -1;
        if (state != 0) break;
        if (now_ms() >= deadline) {
            call_void(env, handler, "interruptOnlinePinEntry", "()V");
            take_exception(env, NULL, 0);
            state = 3;
            break;
        }
        sleep_ms(POLL_MS);
    }
    call_void(env, handler, "stopOnlinePinEntry", "()V");
    take_exception(env, NULL, 0);

    switch (state) {
        case 1: {
            unsigned char b[8];
            (*env)->GetByteArrayRegion(env, block, 0, 8, (jbyte *) b);
            if (pbsz >= 17) to_hex(b, 8, pinblock);
            return 0;
        }
        case 2: snprintf(err, errsz, "%s", ERR_USER_CANCELLED); return -1;
        case 3: snprintf(err, errsz, "%s", ERR_USER_TIMEOUT); return -1;
        default: snprintf(err, errsz, "%s", ERR_PROCESSING); return -1;
    }
}

JNIEXPORT jobject JNICALL
Java_com_sdk_common_messages_aria_commands_EnterPinCommand_EnterPin(
        JNIEnv *env, jobject self, jobject context, jstring amount, jstring currency, jstring pin, jstring msg,
        jstring prompt, jstring pan) {
    (void) self; (void) context; (void) amount; (void) currency; (void) pin; (void) msg; (void) prompt;
    char cpan[32], err[32], block[20] = {0};
    jstr(env, pan, cpan, sizeof(cpan));
    if (cpan[0] == 0 && card.valid) snprintf(cpan, sizeof(cpan), "%s", card.pan);

    jclass cls = find(env, "com/sdk/common/messages/terminal/EnterPinMessage");
    if (cls == NULL) return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;)V");
    int rc = enter_pin(env, cpan, block, sizeof(block), err, sizeof(err));
    jstring jblock = rc == 0 ? (*env)->NewStringUTF(env, block) : NULL;
    jobject result = (*env)->NewObject(env, cls, ctor, jblock);
    set_str(env, result, "setErrorCode", rc == 0 ? ERR_OK : err);
    return result;
}

/* ---------------------------------------------------------------- EMV transaction */

JNIEXPORT jobject JNICALL
Java_com_sdk_common_messages_aria_commands_BeginEmvTransactionCommand_BeginTransaction(
        JNIEnv *env, jobject self, jobject context, jlong timeout, jstring type, jstring amount, jstring cash_back,
        jstring currency, jstring pin, jstring dmk) {
    (void) self; (void) context; (void) timeout; (void) dmk;
    char err[32] = ERR_OK, pinflag[8], block[20] = {0}, cvm[8] = "1F0302";
    jclass cls = find(env, "com/sdk/common/messages/terminal/BeginEmvTransactionMessage");
    if (cls == NULL) return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "()V");
    jobject msg = (*env)->NewObject(env, cls, ctor);

    if (!card.valid || strcmp(card.entry_mode, "MAGSTRIPE") == 0) {
        set_str(env, msg, "setErrorCode", ERR_PROCESSING);
        return msg;
    }
    trx_data t;
    trx_from(env, &t, amount, cash_back, currency, type);
    if (card.ac[0] == 0 && card.cdol1_len > 0) {
        /* the first cryptogram was not asked for at the read: ask now, if the card is still there */
        jobject reader = card_reader(env);
        if (reader == NULL || generate_ac(env, reader, 0x80, card.cdol1, card.cdol1_len, &t, &card, err,
                                          sizeof(err)) != 0) {
            take_exception(env, err, sizeof(err));
            set_str(env, msg, "setErrorCode", err);
            return msg;
        }
        to_hex(t.un, 4, card.rnd);
        snprintf(err, sizeof(err), "%s", ERR_OK);
    }
    jstr(env, pin, pinflag, sizeof(pinflag));
    if (strcmp(pinflag, "1") == 0) {
        if (enter_pin(env, card.pan, block, sizeof(block), err, sizeof(err)) != 0) {
            set_str(env, msg, "setErrorCode", err);
            return msg;
        }
        snprintf(cvm, sizeof(cvm), "420300");
    }

    char date[32], tm_s[32], other[16];
    time_t now = time(NULL);
    struct tm tmv;
    localtime_r(&now, &tmv);
    snprintf(date, sizeof(date), "%02d%02d%02d", tmv.tm_year % 100, tmv.tm_mon + 1, tmv.tm_mday);
    snprintf(tm_s, sizeof(tm_s), "%02d%02d%02d", tmv.tm_hour, tmv.tm_min, tmv.tm_sec);
    jstr(env, cash_back, other, sizeof(other));

    const char *values[20] = {card.ac, card.atc, card.cid, cvm, card.iad, card.rnd, "E0F8C8", "22", date, "E800",
                              "0000000000", "", tm_s, block, "", "", "", other, "", ""};
    jvalue args[20];
    for (int i = 0; i < 20; i++) args[i].l = values[i][0] ? (*env)->NewStringUTF(env, values[i]) : NULL;
    jmethodID full = (*env)->GetMethodID(env, cls, "<init>",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;"
            "Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;"
            "Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;"
            "Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    msg = (*env)->NewObjectA(env, cls, full, args);
    set_str(env, msg, "setErrorCode", err);
    return msg;
}

JNIEXPORT jobject JNICALL
Java_com_sdk_common_messages_aria_commands_CompleteEmvTransactionCommand_CompleteTransaction(
        JNIEnv *env, jobject self, jobject context, jstring cid2, jstring rc, jstring iad, jstring disposition,
        jstring issuer_auth, jstring dmk) {
    (void) self; (void) context; (void) iad; (void) disposition; (void) issuer_auth; (void) dmk;
    char want[8], resp[8], err[32];
    jstr(env, cid2, want, sizeof(want));
    jstr(env, rc, resp, sizeof(resp));
    if (want[0] == 0) snprintf(want, sizeof(want), "%s", strcmp(resp, "00") == 0 ? "40" : "00");

    char cid[8] = {0}, ac[20] = {0};
    if (card.valid && card.cdol2_len > 0) {
        /* the second cryptogram from the card, when it is still in the reader */
        jobject reader = card_reader(env);
        card_state second;
        memset(&second, 0, sizeof(second));
        trx_data t;
        memset(&t, 0, sizeof(t));
        random_bytes(t.un, 4);
        unsigned char p1 = (unsigned char) strtol(want, NULL, 16);
        if (reader != NULL && generate_ac(env, reader, p1, card.cdol2, card.cdol2_len, &t, &second, err,
                                          sizeof(err)) == 0) {
            snprintf(cid, sizeof(cid), "%s", second.cid);
            snprintf(ac, sizeof(ac), "%s", second.ac);
        }
        take_exception(env, NULL, 0);
    }
    if (cid[0] == 0) snprintf(cid, sizeof(cid), "%s", want);

    jclass cls = find(env, "com/sdk/common/messages/terminal/CompleteEmvTransactionMessage");
    if (cls == NULL) return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;"
            "Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    jstring jcid = (*env)->NewStringUTF(env, cid);
    jstring jac = ac[0] ? (*env)->NewStringUTF(env, ac) : NULL;
    jstring jtvr = (*env)->NewStringUTF(env, "0000000000");
    jstring jtsi = (*env)->NewStringUTF(env, "E800");
    jobject msg = (*env)->NewObject(env, cls, ctor, jcid, jac, jtvr, jtsi, NULL, NULL, NULL, NULL);
    set_str(env, msg, "setErrorCode", ERR_OK);
    return msg;
}

JNIEXPORT jobject JNICALL
Java_com_sdk_common_messages_aria_commands_BeginOfflineTrxCommand_BeginOfflineTransaction(
        JNIEnv *env, jobject self, jobject context, jlong timeout, jstring type, jstring amount, jstring currency,
        jstring dmk) {
    (void) self; (void) context; (void) dmk;
    jobject msg = new_object(env, "com/sdk/common/messages/terminal/BeginOfflineTrxMessage");
    if (msg == NULL) return NULL;
    char err[32];
    jobject reader = card_reader(env);
    if (reader == NULL) {
        take_exception(env, NULL, 0);
        set_str(env, msg, "setErrorCode", ERR_PROCESSING);
        return msg;
    }
    trx_data t;
    trx_from(env, &t, amount, NULL, currency, type);
    /* offline: the card is asked for a TC at once */
    if (wait_and_read(env, reader, timeout, JNI_TRUE, JNI_TRUE, JNI_TRUE, JNI_FALSE, &t, 0x40, err,
                      sizeof(err)) != 0) {
        set_str(env, msg, "setErrorCode", err);
        return msg;
    }
    to_hex(t.un, 4, card.rnd);
    fill_read_card(env, msg, 1);
    set_str(env, msg, "setCid", card.cid);
    set_str(env, msg, "setAc", card.ac);
    set_str(env, msg, "setErrorCode", ERR_OK);
    return msg;
}

/* ---------------------------------------------------------------- resources and init */

/* The stand-in keeps no native resources: the Java side reloads translations and layouts itself. */
JNIEXPORT void JNICALL
Java_com_sdk_common_messages_aria_commands_CheckFilesCommand_ReloadResources(JNIEnv *env, jobject self,
                                                                            jobject context) {
    (void) env; (void) self; (void) context;
}

JNIEXPORT void JNICALL
Java_com_sdk_common_messages_aria_commands_SetLocaleCommand_ReloadResources(JNIEnv *env, jobject self,
                                                                           jobject context) {
    (void) env; (void) self; (void) context;
}

/* Called after each Init message is built; the stand-in has nothing to add to it. */
JNIEXPORT void JNICALL
Java_com_sdk_common_messages_terminal_InitMessage_CreateInitMessage(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
}
