/*
 * Stand-in for libICBC_UART, the UART driver behind com.android.device.serial (i9100 serial
 * port): a plain POSIX serial driver over the device file the caller names (any tty, e.g. a
 * pseudo-terminal), in raw mode.
 * open -> fd or -1; read waits up to timeout seconds for data, then returns what is there (0 on
 * timeout, -1 on error); write returns the bytes written; flush drops both queues; isempty gives
 * the bytes waiting to be read; close and uart_test return 0.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <sys/ioctl.h>
#include <termios.h>
#include <unistd.h>

static speed_t speed(int baud)
{
    switch (baud) {
    case 9600: return B9600;
    case 19200: return B19200;
    case 38400: return B38400;
    case 57600: return B57600;
    case 230400: return B230400;
    default: return B115200;
    }
}

JNIEXPORT jint JNICALL
Java_com_android_device_serial_icbc_1uartopen(JNIEnv *env, jclass cls, jstring device, jint baud, jint dataBits,
                                              jint stop, jint parity, jint flowCtrl)
{
    (void) cls;
    if (device == NULL) {
        return -1;
    }
    const char *path = (*env)->GetStringUTFChars(env, device, NULL);
    int fd = open(path, O_RDWR | O_NOCTTY);
    (*env)->ReleaseStringUTFChars(env, device, path);
    if (fd < 0) {
        return -1;
    }
    struct termios tio;
    if (tcgetattr(fd, &tio) != 0) {
        close(fd);
        return -1;
    }
    cfmakeraw(&tio);
    cfsetispeed(&tio, speed(baud));
    cfsetospeed(&tio, speed(baud));
    tio.c_cflag &= ~(CSIZE | PARENB | PARODD | CSTOPB | CRTSCTS);
    tio.c_cflag |= CLOCAL | CREAD;
    tio.c_cflag |= dataBits == 5 ? CS5 : dataBits == 6 ? CS6 : dataBits == 7 ? CS7 : CS8;
    if (parity == 'E' || parity == 'e' || parity == 2) {
        tio.c_cflag |= PARENB;
    } else if (parity == 'O' || parity == 'o' || parity == 1) {
        tio.c_cflag |= PARENB | PARODD;
    }
    if (stop == 2) {
        tio.c_cflag |= CSTOPB;
    }
    if (flowCtrl == 1) {
        tio.c_cflag |= CRTSCTS;
    }
    tio.c_cc[VMIN] = 0;
    tio.c_cc[VTIME] = 0;
    if (tcsetattr(fd, TCSANOW, &tio) != 0) {
        close(fd);
        return -1;
    }
    return fd;
}

JNIEXPORT jint JNICALL
Java_com_android_device_serial_icbc_1uartclose(JNIEnv *env, jclass cls, jint fd)
{
    (void) env;
    (void) cls;
    if (fd >= 0) {
        close(fd);
    }
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_android_device_serial_icbc_1uartread(JNIEnv *env, jclass cls, jint fd, jbyteArray buffer, jint len,
                                              jint timeout)
{
    (void) cls;
    if (fd < 0 || buffer == NULL || len <= 0 || len > (*env)->GetArrayLength(env, buffer)) {
        return -1;
    }
    struct pollfd p = {fd, POLLIN, 0};
    int ready;
    do {
        ready = poll(&p, 1, timeout * 1000);
    } while (ready < 0 && errno == EINTR);
    if (ready < 0) {
        return -1;
    }
    if (ready == 0) {
        return 0;
    }
    jbyte *data = (*env)->GetByteArrayElements(env, buffer, NULL);
    ssize_t n = read(fd, data, len);
    (*env)->ReleaseByteArrayElements(env, buffer, data, n > 0 ? 0 : JNI_ABORT);
    if (n < 0) {
        return errno == EAGAIN ? 0 : -1;
    }
    return (jint) n;
}

JNIEXPORT jint JNICALL
Java_com_android_device_serial_icbc_1uartwrite(JNIEnv *env, jclass cls, jint fd, jbyteArray buffer, jint len)
{
    (void) cls;
    if (fd < 0 || buffer == NULL || len < 0 || len > (*env)->GetArrayLength(env, buffer)) {
        return -1;
    }
    jbyte *data = (*env)->GetByteArrayElements(env, buffer, NULL);
    jint done = 0;
    while (done < len) {
        ssize_t n = write(fd, data + done, len - done);
        if (n < 0) {
            if (errno == EINTR) {
                continue;
            }
            done = done > 0 ? done : -1;
            break;
        }
        done += (jint) n;
    }
    (*env)->ReleaseByteArrayElements(env, buffer, data, JNI_ABORT);
    if (done == len) {
        tcdrain(fd);
    }
    return done;
}

JNIEXPORT jint JNICALL
Java_com_android_device_serial_icbc_1uartflush_1io(JNIEnv *env, jclass cls, jint fd)
{
    (void) env;
    (void) cls;
    return fd >= 0 && tcflush(fd, TCIOFLUSH) == 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL
Java_com_android_device_serial_icbc_1uartisempty(JNIEnv *env, jclass cls, jint fd, jint timeout)
{
    (void) env;
    (void) cls;
    (void) timeout;
    int waiting = 0;
    if (fd < 0 || ioctl(fd, FIONREAD, &waiting) != 0) {
        return -1;
    }
    return waiting;
}

JNIEXPORT jint JNICALL
Java_com_android_device_serial_uart_1test(JNIEnv *env, jclass cls)
{
    (void) env;
    (void) cls;
    return 0;
}
