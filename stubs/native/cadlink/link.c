/*
 * Part of the CAD device stand-in (com.torrovik.stub.cad): the loopback serial link between the
 * terminal's serial port and the stand-in CAD, a pseudo-terminal pair. The terminal opens the
 * slave side by its name, as it opens a serial device; the stand-in reads and writes the master.
 * Natives of com.torrovik.stub.cad.SerialLink.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <stdlib.h>
#include <termios.h>
#include <unistd.h>

/* {master, slave}: the slave is held open in raw mode so that the link stays up between the
 * terminal's opens; null on failure. */
JNIEXPORT jintArray JNICALL
Java_com_torrovik_stub_cad_SerialLink_openPair(JNIEnv *env, jclass cls)
{
    (void) cls;
    int master = posix_openpt(O_RDWR | O_NOCTTY);
    if (master < 0) {
        return NULL;
    }
    const char *name = grantpt(master) == 0 && unlockpt(master) == 0 ? ptsname(master) : NULL;
    int slave = name != NULL ? open(name, O_RDWR | O_NOCTTY) : -1;
    struct termios tio;
    if (slave < 0 || tcgetattr(slave, &tio) != 0) {
        close(master);
        if (slave >= 0) {
            close(slave);
        }
        return NULL;
    }
    cfmakeraw(&tio);
    tcsetattr(slave, TCSANOW, &tio);
    jint fds[2] = {master, slave};
    jintArray result = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, result, 0, 2, fds);
    return result;
}

JNIEXPORT jstring JNICALL
Java_com_torrovik_stub_cad_SerialLink_slaveName(JNIEnv *env, jclass cls, jint master)
{
    (void) cls;
    const char *name = ptsname(master);
    return name != NULL ? (*env)->NewStringUTF(env, name) : NULL;
}

/* Waits up to timeoutMs for data, then reads what is there: the count, 0 on timeout, -1 on error. */
JNIEXPORT jint JNICALL
Java_com_torrovik_stub_cad_SerialLink_read(JNIEnv *env, jclass cls, jint fd, jbyteArray buffer, jint len,
                                           jint timeoutMs)
{
    (void) cls;
    struct pollfd p = {fd, POLLIN, 0};
    int ready;
    do {
        ready = poll(&p, 1, timeoutMs);
    } while (ready < 0 && errno == EINTR);
    if (ready <= 0) {
        return ready;
    }
    jbyte *data = (*env)->GetByteArrayElements(env, buffer, NULL);
    ssize_t n = read(fd, data, len);
    (*env)->ReleaseByteArrayElements(env, buffer, data, n > 0 ? 0 : JNI_ABORT);
    return n < 0 ? -1 : (jint) n;
}

JNIEXPORT jint JNICALL
Java_com_torrovik_stub_cad_SerialLink_write(JNIEnv *env, jclass cls, jint fd, jbyteArray buffer, jint len)
{
    (void) cls;
    jbyte *data = (*env)->GetByteArrayElements(env, buffer, NULL);
    jint done = 0;
    while (done < len) {
        ssize_t n = write(fd, data + done, len - done);
        if (n < 0 && errno == EINTR) {
            continue;
        }
        if (n < 0) {
            break;
        }
        done += (jint) n;
    }
    (*env)->ReleaseByteArrayElements(env, buffer, data, JNI_ABORT);
    return done;
}

JNIEXPORT void JNICALL
Java_com_torrovik_stub_cad_SerialLink_close(JNIEnv *env, jclass cls, jint fd)
{
    (void) env;
    (void) cls;
    close(fd);
}
