/* Stand-in for native4 (no source served), the init part: the native of
   com.sdk.common.logics.common.init.BaseInitLogic, InitNative(Context). It keeps the VM, the
   application context and the app's files directory for the library's other calls (native4.h). */
#include <string.h>
#include "native4.h"

static JavaVM *vm;
static jobject app_context;
static char files_dir[4096];

JavaVM *native4_vm(void) { return vm; }
jobject native4_context(void) { return app_context; }
const char *native4_files_dir(void) { return files_dir; }

static jobject call_object(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    return m ? (*env)->CallObjectMethod(env, obj, m) : NULL;
}

JNIEXPORT void JNICALL
Java_com_sdk_common_logics_common_init_BaseInitLogic_InitNative(JNIEnv *env, jclass cls, jobject context) {
    (void) cls;
    if (context == NULL) {
        return;
    }
    (*env)->GetJavaVM(env, &vm);
    jobject app = call_object(env, context, "getApplicationContext", "()Landroid/content/Context;");
    if ((*env)->ExceptionCheck(env)) {
        return;
    }
    if (app_context != NULL) {
        (*env)->DeleteGlobalRef(env, app_context);
    }
    app_context = (*env)->NewGlobalRef(env, app != NULL ? app : context);

    jobject dir = call_object(env, context, "getFilesDir", "()Ljava/io/File;");
    if ((*env)->ExceptionCheck(env) || dir == NULL) {
        return;
    }
    jstring path = (jstring) call_object(env, dir, "getAbsolutePath", "()Ljava/lang/String;");
    if ((*env)->ExceptionCheck(env) || path == NULL) {
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    strncpy(files_dir, chars, sizeof(files_dir) - 1);
    (*env)->ReleaseStringUTFChars(env, path, chars);
}
