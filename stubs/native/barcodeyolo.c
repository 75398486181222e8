/*
 * Stand-in for the Rockchip NPU barcode detector library libbarcodeyolo (behind
 * com.dortenia.gpadc.demo.BarcodeYoloDetector). Init accepts any readable model file; detect
 * always reports one box, the whole frame: {score 1, left 0, top 0, right w, bottom h}.
 */
#include "model_file.h"

JNIEXPORT jlong JNICALL
Java_com_dortenia_gpadc_demo_BarcodeYoloDetector_nativeInit(JNIEnv *env, jobject obj, jstring path) {
    return open_model(env, path);
}

JNIEXPORT jfloatArray JNICALL
Java_com_dortenia_gpadc_demo_BarcodeYoloDetector_nativeDetect(JNIEnv *env, jobject obj, jlong handle,
        jbyteArray nv21, jint w, jint h) {
    float box[5] = {1, 0, 0, (float) w, (float) h};
    jfloatArray out = (*env)->NewFloatArray(env, 5);
    (*env)->SetFloatArrayRegion(env, out, 0, 5, box);
    return out;
}

JNIEXPORT void JNICALL
Java_com_dortenia_gpadc_demo_BarcodeYoloDetector_nativeDeinit(JNIEnv *env, jobject obj, jlong handle) {
    free((void *) (intptr_t) handle);
}
