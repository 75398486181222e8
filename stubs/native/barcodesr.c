/*
 * Stand-in for the Rockchip NPU super-resolution library libbarcodesr (behind
 * com.dortenia.gpadc.demo.BarcodeSrDetector). Init accepts any readable model file; upscale
 * resizes the grey image to 388 x 272 (BarcodeSrDetector.OUT_W x OUT_H) by nearest neighbour.
 */
#include "model_file.h"

#define OUT_W 388
#define OUT_H 272

JNIEXPORT jlong JNICALL
Java_com_dortenia_gpadc_demo_BarcodeSrDetector_nativeInit(JNIEnv *env, jobject obj, jstring path) {
    return open_model(env, path);
}

JNIEXPORT jbyteArray JNICALL
Java_com_dortenia_gpadc_demo_BarcodeSrDetector_nativeUpscale(JNIEnv *env, jobject obj, jlong handle,
        jbyteArray gray, jint inW, jint inH) {
    /* Too short an input would be read past its end. */
    if ((*env)->GetArrayLength(env, gray) < inW * inH) return NULL;
    jbyteArray out = (*env)->NewByteArray(env, OUT_W * OUT_H);
    jbyte *in = (*env)->GetByteArrayElements(env, gray, NULL);
    jbyte *px = (*env)->GetByteArrayElements(env, out, NULL);
    for (int y = 0; y < OUT_H; y++)
        for (int x = 0; x < OUT_W; x++)
            px[y * OUT_W + x] = in[(y * inH / OUT_H) * inW + x * inW / OUT_W];
    (*env)->ReleaseByteArrayElements(env, gray, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, px, 0);
    return out;
}

JNIEXPORT void JNICALL
Java_com_dortenia_gpadc_demo_BarcodeSrDetector_nativeDeinit(JNIEnv *env, jobject obj, jlong handle) {
    free((void *) (intptr_t) handle);
}
