/*
 * Stand-in for libnative3, the soft-POS's native library behind
 * com.torrovik.tap2phonenative.hal.NativeBridge (loaded also by NativeLibraryLoader.load()).
 * b() = isReady: the stand-in runs no environment checks and reports ready.
 * c() = release: nothing is held, nothing to free.
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL
Java_com_torrovik_tap2phonenative_hal_NativeBridge_b(JNIEnv *env, jobject self)
{
    (void) env;
    (void) self;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_com_torrovik_tap2phonenative_hal_NativeBridge_c(JNIEnv *env, jobject self)
{
    (void) env;
    (void) self;
}
