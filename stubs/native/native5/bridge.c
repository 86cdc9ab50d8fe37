/*
 * Stand-in for libnative5, the tap2phone host bridge behind
 * com.sdk.common.services.aria.NativeAriaBridge (the original sends the host exchange through
 * curl). The stand-in speaks plain HTTP/1.1 over a socket, one connection a call:
 * c() = POST <address>/<path> with a JSON body -> RemoteResult(httpCode, curlCode, body);
 * d() = GET <address>/<pathWithParams>, the body saved as pathToSave the way the soft-POS installs
 *       its files (CertAssetInstaller): through the app's keystore cipher
 *       (CryptoKeyManager.getEncrypter().encryptCipher()), except the names in notEncryptedFiles;
 * e() = shutdown: no connection is kept, nothing to close;
 * g() = the protector's report call: written to stderr.
 * curlCode uses curl's numbers (0 ok, 1 unsupported protocol such as https, 3 bad address,
 * 6 unknown host, 7 no connection, 23 file write, 28 timeout, 55 send, 56 receive, 8 bad reply).
 * The service type (ARIA/CA) chose the client certificate in the original; plain HTTP needs none.
 */
#include <jni.h>
#include <errno.h>
#include <netdb.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define TIMEOUT_SEC 60

struct reply {
    int http_code;
    char *body;
    size_t body_len;
};

/* A Java string as UTF-8 bytes (String.getBytes("UTF-8")); the caller frees the result. */
static char *utf8(JNIEnv *env, jstring s, size_t *len)
{
    *len = 0;
    if (s == NULL) {
        return NULL;
    }
    jclass cls = (*env)->GetObjectClass(env, s);
    jmethodID get = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
    jbyteArray arr = (jbyteArray) (*env)->CallObjectMethod(env, s, get, (*env)->NewStringUTF(env, "UTF-8"));
    jsize n = (*env)->GetArrayLength(env, arr);
    char *out = malloc((size_t) n + 1);
    (*env)->GetByteArrayRegion(env, arr, 0, n, (jbyte *) out);
    out[n] = 0;
    *len = (size_t) n;
    return out;
}

static jstring to_jstring(JNIEnv *env, const char *data, size_t len)
{
    if (data == NULL) {
        return NULL;
    }
    jbyteArray arr = (*env)->NewByteArray(env, (jsize) len);
    (*env)->SetByteArrayRegion(env, arr, 0, (jsize) len, (const jbyte *) data);
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
    return (jstring) (*env)->NewObject(env, cls, init, arr, (*env)->NewStringUTF(env, "UTF-8"));
}

/* Splits "http://host[:port][/prefix]"; returns a curl code. */
static int parse_address(const char *address, char *host, size_t host_size, char *port, char *prefix,
                         size_t prefix_size)
{
    if (strncasecmp(address, "https://", 8) == 0) {
        return 1;
    }
    if (strncasecmp(address, "http://", 7) != 0) {
        return 3;
    }
    const char *p = address + 7;
    size_t n = strcspn(p, ":/");
    if (n == 0 || n >= host_size) {
        return 3;
    }
    memcpy(host, p, n);
    host[n] = 0;
    p += n;
    strcpy(port, "80");
    if (*p == ':') {
        p++;
        n = strcspn(p, "/");
        if (n == 0 || n > 5) {
            return 3;
        }
        memcpy(port, p, n);
        port[n] = 0;
        p += n;
    }
    snprintf(prefix, prefix_size, "%s", p);
    n = strlen(prefix);
    if (n > 0 && prefix[n - 1] == '/') {
        prefix[n - 1] = 0;
    }
    return 0;
}

static int open_socket(const char *host, const char *port)
{
    struct addrinfo hints, *res, *ai;
    memset(&hints, 0, sizeof(hints));
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &res) != 0) {
        return -6;
    }
    int fd = -1;
    for (ai = res; ai != NULL; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd < 0) {
            continue;
        }
        struct timeval tv = {TIMEOUT_SEC, 0};
        setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv));
        setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof(tv));
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0) {
            break;
        }
        close(fd);
        fd = -1;
    }
    freeaddrinfo(res);
    return fd < 0 ? -7 : fd;
}

static int send_all(int fd, const char *data, size_t len)
{
    while (len > 0) {
        ssize_t n = send(fd, data, len, 0);
        if (n <= 0) {
            return errno == EAGAIN || errno == EWOULDBLOCK ? 28 : 55;
        }
        data += n;
        len -= (size_t) n;
    }
    return 0;
}

/* Decodes a chunked body in place; returns its length. */
static size_t dechunk(char *body, size_t len)
{
    size_t in = 0, out = 0;
    while (in < len) {
        char *end;
        unsigned long size = strtoul(body + in, &end, 16);
        char *line_end = strstr(body + in, "\r\n");
        if (line_end == NULL || end == body + in || size == 0) {
            break;
        }
        in = (size_t) (line_end - body) + 2;
        if (in + size > len) {
            size = len - in;
        }
        memmove(body + out, body + in, size);
        out += size;
        in += size + 2;
    }
    return out;
}

/* Reads the whole reply (the server closes the connection) and splits status, headers and body. */
static int read_reply(int fd, struct reply *r)
{
    size_t cap = 8192, len = 0;
    char *buf = malloc(cap);
    for (;;) {
        if (len + 4096 + 1 > cap) {
            cap *= 2;
            buf = realloc(buf, cap);
        }
        ssize_t n = recv(fd, buf + len, 4096, 0);
        if (n == 0) {
            break;
        }
        if (n < 0) {
            free(buf);
            return errno == EAGAIN || errno == EWOULDBLOCK ? 28 : 56;
        }
        len += (size_t) n;
    }
    buf[len] = 0;
    char *head_end = strstr(buf, "\r\n\r\n");
    if (head_end == NULL || sscanf(buf, "HTTP/%*s %d", &r->http_code) != 1) {
        free(buf);
        return 8;
    }
    *head_end = 0;
    char *body = head_end + 4;
    size_t body_len = len - (size_t) (body - buf);
    int chunked = 0;
    for (char *line = strstr(buf, "\r\n"); line != NULL; line = strstr(line + 2, "\r\n")) {
        if (strncasecmp(line + 2, "Transfer-Encoding:", 18) == 0 && strstr(line + 2, "chunked") != NULL) {
            chunked = 1;
        } else if (strncasecmp(line + 2, "Content-Length:", 15) == 0) {
            size_t declared = strtoul(line + 17, NULL, 10);
            if (declared < body_len) {
                body_len = declared;
            }
        }
    }
    if (chunked) {
        body_len = dechunk(body, body_len);
    }
    r->body = malloc(body_len + 1);
    memcpy(r->body, body, body_len);
    r->body[body_len] = 0;
    r->body_len = body_len;
    free(buf);
    return 0;
}

static int exchange(const char *address, const char *method, const char *path, const char *body, size_t body_len,
                    struct reply *r)
{
    char host[256], port[8], prefix[512];
    memset(r, 0, sizeof(*r));
    int code = parse_address(address, host, sizeof(host), port, prefix, sizeof(prefix));
    if (code != 0) {
        return code;
    }
    int fd = open_socket(host, port);
    if (fd < 0) {
        return -fd;
    }
    char head[2048];
    int head_len = snprintf(head, sizeof(head),
                            "%s %s/%s HTTP/1.1\r\nHost: %s:%s\r\nAccept: */*\r\n"
                            "Content-Type: application/json; charset=utf-8\r\nContent-Length: %zu\r\n"
                            "Connection: close\r\n\r\n",
                            method, prefix, path[0] == '/' ? path + 1 : path, host, port, body_len);
    code = send_all(fd, head, (size_t) head_len);
    if (code == 0 && body_len > 0) {
        code = send_all(fd, body, body_len);
    }
    if (code == 0) {
        code = read_reply(fd, r);
    }
    close(fd);
    return code;
}

/* Writes the data to the file through the app's own Java, ciphered unless
 * CertAssetInstaller.notEncryptedFiles holds the file's name; false on any exception. */
static jboolean save_file(JNIEnv *env, const char *path, const char *data, size_t len)
{
    const char *name = strrchr(path, '/') != NULL ? strrchr(path, '/') + 1 : path;
    jclass fos = (*env)->FindClass(env, "java/io/FileOutputStream");
    jobject file = (*env)->NewObject(env, fos, (*env)->GetMethodID(env, fos, "<init>", "(Ljava/lang/String;)V"),
                                     to_jstring(env, path, strlen(path)));
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return JNI_FALSE;
    }
    jobject out = file;
    jclass installer = (*env)->FindClass(env, "com/sdk/common/utils/CertAssetInstaller");
    jobject plain = (*env)->GetStaticObjectField(env, installer, (*env)->GetStaticFieldID(env, installer,
                                                 "notEncryptedFiles", "Ljava/util/ArrayList;"));
    jclass list = (*env)->FindClass(env, "java/util/ArrayList");
    if (!(*env)->CallBooleanMethod(env, plain, (*env)->GetMethodID(env, list, "contains", "(Ljava/lang/Object;)Z"),
                                   to_jstring(env, name, strlen(name)))) {
        jclass keys = (*env)->FindClass(env, "com/sdk/common/rkl/CryptoKeyManager");
        jobject encrypter = (*env)->CallStaticObjectMethod(env, keys, (*env)->GetStaticMethodID(env, keys,
                "getEncrypter", "()Lcom/torrovik/cardterminal/hal/BaseKeystoreEncrypter;"));
        jobject cipher = (*env)->CallObjectMethod(env, encrypter, (*env)->GetMethodID(env,
                (*env)->GetObjectClass(env, encrypter), "encryptCipher", "()Lorg/bouncycastle/crypto/BufferedBlockCipher;"));
        jclass cos = (*env)->FindClass(env, "org/bouncycastle/crypto/io/CipherOutputStream");
        out = (*env)->NewObject(env, cos, (*env)->GetMethodID(env, cos, "<init>",
                                "(Ljava/io/OutputStream;Lorg/bouncycastle/crypto/BufferedBlockCipher;)V"), file, cipher);
    }
    jclass stream = (*env)->FindClass(env, "java/io/OutputStream");
    if (!(*env)->ExceptionCheck(env)) {
        jbyteArray arr = (*env)->NewByteArray(env, (jsize) len);
        (*env)->SetByteArrayRegion(env, arr, 0, (jsize) len, (const jbyte *) data);
        (*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, stream, "write", "([B)V"), arr);
    }
    if (!(*env)->ExceptionCheck(env)) {
        (*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, stream, "close", "()V"));
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        (*env)->CallVoidMethod(env, file, (*env)->GetMethodID(env, stream, "close", "()V"));
        (*env)->ExceptionClear(env);
        return JNI_FALSE;
    }
    return JNI_TRUE;
}

JNIEXPORT jobject JNICALL
Java_com_sdk_common_services_aria_NativeAriaBridge_c(JNIEnv *env, jobject self, jstring address, jstring path,
                                                      jstring postBody, jint type, jobject context)
{
    (void) self;
    (void) type;
    (void) context;
    size_t len, body_len;
    char *c_address = utf8(env, address, &len);
    char *c_path = utf8(env, path, &len);
    char *c_body = utf8(env, postBody, &body_len);
    struct reply r;
    int code = exchange(c_address ? c_address : "", "POST", c_path ? c_path : "", c_body, body_len, &r);
    free(c_address);
    free(c_path);
    free(c_body);

    jstring body = code == 0 ? to_jstring(env, r.body, r.body_len) : NULL;
    free(r.body);
    jclass cls = (*env)->FindClass(env, "com/sdk/common/services/aria/RemoteResult");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(IILjava/lang/String;)V");
    return (*env)->NewObject(env, cls, init, (jint) r.http_code, (jint) code, body);
}

JNIEXPORT jboolean JNICALL
Java_com_sdk_common_services_aria_NativeAriaBridge_d(JNIEnv *env, jobject self, jstring address,
                                                      jstring pathWithParams, jstring pathToSave, jint type,
                                                      jobject context)
{
    (void) self;
    (void) type;
    (void) context;
    size_t len;
    char *c_address = utf8(env, address, &len);
    char *c_path = utf8(env, pathWithParams, &len);
    char *c_file = utf8(env, pathToSave, &len);
    struct reply r;
    int code = exchange(c_address ? c_address : "", "GET", c_path ? c_path : "", NULL, 0, &r);
    jboolean saved = JNI_FALSE;
    if (code == 0 && r.http_code / 100 == 2 && c_file != NULL) {
        saved = save_file(env, c_file, r.body, r.body_len);
    }
    free(r.body);
    free(c_address);
    free(c_path);
    free(c_file);
    return saved;
}

JNIEXPORT void JNICALL
Java_com_sdk_common_services_aria_NativeAriaBridge_e(JNIEnv *env, jobject self)
{
    (void) env;
    (void) self;
}

JNIEXPORT void JNICALL
Java_com_sdk_common_services_aria_NativeAriaBridge_g(JNIEnv *env, jobject self, jint number, jbyte value)
{
    (void) env;
    (void) self;
    fprintf(stderr, "native5: protector report %d/%d\n", (int) number, (int) value);
}
