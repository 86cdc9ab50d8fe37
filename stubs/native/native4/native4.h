/* Stand-in for native4 (no source served): what init.c keeps for the library's other calls. */
#ifndef NATIVE4_H
#define NATIVE4_H

#include <jni.h>

/* The VM and the application context (a global reference) kept by InitNative; NULL before it. */
JavaVM *native4_vm(void);
jobject native4_context(void);
/* The app's files directory kept by InitNative; "" before it. */
const char *native4_files_dir(void);

#endif
