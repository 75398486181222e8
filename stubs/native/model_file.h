/*
 * Shared by the NPU model stand-ins: a model "opens" when its file exists and can be read; the
 * handle is a small allocation that deinit frees.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>

static jlong open_model(JNIEnv *env, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "rb");
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (f == NULL) return 0;
    fclose(f);
    return (jlong) (intptr_t) malloc(1);
}
