/*
 * Stand-in for the Rockchip NPU CLIP library librknn4j (the image and text models behind
 * com.dortenia.gpadc.demo.clip.ClipInferenceWrapper). Init accepts any readable model file. The
 * image "embedding" is the picture's colour histogram: 512 bins over the red, green, blue bytes,
 * bin = (b>>5)*64 + (g>>5)*8 + (r>>5), counts divided by the pixel count. The text "embedding"
 * counts the token ids where the mask is 1, bin = id % 512, divided by the number of such tokens.
 */
#include "model_file.h"

JNIEXPORT jlong JNICALL
Java_com_dortenia_gpadc_demo_clip_ClipInferenceWrapper_nativeClipInitIndependent(JNIEnv *env, jobject obj, jstring path) {
    return open_model(env, path);
}

JNIEXPORT jint JNICALL
Java_com_dortenia_gpadc_demo_clip_ClipInferenceWrapper_nativeClipRunImageIndependent(JNIEnv *env, jobject obj, jlong handle,
        jbyteArray rgb, jfloatArray out) {
    jsize n = (*env)->GetArrayLength(env, rgb) / 3;
    jbyte *px = (*env)->GetByteArrayElements(env, rgb, NULL);
    float hist[512] = {0};
    for (jsize i = 0; i < n; i++) {
        unsigned char r = px[i * 3], g = px[i * 3 + 1], b = px[i * 3 + 2];
        hist[(b >> 5) * 64 + (g >> 5) * 8 + (r >> 5)] += 1;
    }
    (*env)->ReleaseByteArrayElements(env, rgb, px, JNI_ABORT);
    for (int i = 0; i < 512; i++) hist[i] /= n;
    (*env)->SetFloatArrayRegion(env, out, 0, 512, hist);
    return 0;
}

JNIEXPORT void JNICALL
Java_com_dortenia_gpadc_demo_clip_ClipInferenceWrapper_nativeClipDeinitIndependent(JNIEnv *env, jobject obj, jlong handle) {
    free((void *) (intptr_t) handle);
}

JNIEXPORT jlong JNICALL
Java_com_dortenia_gpadc_demo_clip_ClipInferenceWrapper_nativeTextInit(JNIEnv *env, jobject obj, jstring path) {
    return open_model(env, path);
}

JNIEXPORT jint JNICALL
Java_com_dortenia_gpadc_demo_clip_ClipInferenceWrapper_nativeTextRun(JNIEnv *env, jobject obj, jlong handle,
        jintArray ids, jintArray mask, jfloatArray out) {
    jsize n = (*env)->GetArrayLength(env, ids);
    jint *id = (*env)->GetIntArrayElements(env, ids, NULL);
    jint *m = (*env)->GetIntArrayElements(env, mask, NULL);
    float emb[512] = {0};
    int count = 0;
    for (jsize i = 0; i < n; i++) {
        if (m[i] == 1) {
            emb[(unsigned) id[i] % 512] += 1;
            count++;
        }
    }
    (*env)->ReleaseIntArrayElements(env, ids, id, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, mask, m, JNI_ABORT);
    for (int i = 0; i < 512 && count > 0; i++) emb[i] /= count;
    (*env)->SetFloatArrayRegion(env, out, 0, 512, emb);
    return 0;
}

JNIEXPORT void JNICALL
Java_com_dortenia_gpadc_demo_clip_ClipInferenceWrapper_nativeTextDeinit(JNIEnv *env, jobject obj, jlong handle) {
    free((void *) (intptr_t) handle);
}
