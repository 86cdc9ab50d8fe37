/*
 * Stand-in for libquicklz-lib, the QuickLZ compressor behind com.torrovik.pinpad.hal.NativeLib
 * (the MP70 screen images). compressData wraps the data in a QuickLZ 1.5 frame marked "stored"
 * (flags 0x46: long 9-byte header, level 1, not compressed): flags, total size and data size
 * (32-bit little-endian), then the data unchanged, which a QuickLZ decompressor copies out as is.
 */
#include <jni.h>

static void put32(jbyte *p, jint v)
{
    p[0] = (jbyte) (v & 0xFF);
    p[1] = (jbyte) ((v >> 8) & 0xFF);
    p[2] = (jbyte) ((v >> 16) & 0xFF);
    p[3] = (jbyte) ((v >> 24) & 0xFF);
}

JNIEXPORT jbyteArray JNICALL
Java_com_torrovik_pinpad_hal_NativeLib_compressData(JNIEnv *env, jclass cls, jbyteArray in)
{
    (void) cls;
    if (in == NULL) {
        return NULL;
    }
    jint len = (*env)->GetArrayLength(env, in);
    jbyteArray out = (*env)->NewByteArray(env, len + 9);
    if (out == NULL) {
        return NULL;
    }
    jbyte header[9];
    header[0] = 0x46;
    put32(header + 1, len + 9);
    put32(header + 5, len);
    (*env)->SetByteArrayRegion(env, out, 0, 9, header);
    jbyte *data = (*env)->GetByteArrayElements(env, in, NULL);
    (*env)->SetByteArrayRegion(env, out, 9, len, data);
    (*env)->ReleaseByteArrayElements(env, in, data, JNI_ABORT);
    return out;
}
