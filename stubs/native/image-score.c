/*
 * Stand-in for the app's native image-score library (libimage-score.so), whose source is not in the
 * repository. Implements ImageManager's two JNI methods: the score is the variance of the
 * Laplacian of the image's grey levels (sharp edges give a high variance, blur a low one), mapped
 * to 0..1 as v / (v + 500). The pixels are read through Bitmap.getPixels, the file is decoded with
 * BitmapFactory.decodeFile. Returns NaN when there is no image.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

static jfloat score_bitmap(JNIEnv *env, jobject bitmap) {
    if (bitmap == NULL) {
        return NAN;
    }
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jint w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
    jint h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
    if (w < 3 || h < 3) {
        return NAN;
    }
    jintArray array = (*env)->NewIntArray(env, w * h);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V"),
                           array, 0, w, 0, 0, w, h);
    if ((*env)->ExceptionCheck(env)) {
        /* a bitmap without readable pixels has no score; the Java caller gets NaN, not the exception */
        (*env)->ExceptionClear(env);
        return NAN;
    }
    jint *px = (*env)->GetIntArrayElements(env, array, NULL);
    float *grey = malloc(sizeof(float) * w * h);
    for (jint i = 0; i < w * h; i++) {
        unsigned int c = (unsigned int) px[i];
        grey[i] = 0.299f * ((c >> 16) & 0xff) + 0.587f * ((c >> 8) & 0xff) + 0.114f * (c & 0xff);
    }
    (*env)->ReleaseIntArrayElements(env, array, px, JNI_ABORT);

    double sum = 0, sum2 = 0;
    long n = 0;
    for (jint y = 1; y < h - 1; y++) {
        for (jint x = 1; x < w - 1; x++) {
            const float *p = grey + y * w + x;
            double lap = p[-1] + p[1] + p[-w] + p[w] - 4.0 * p[0];
            sum += lap;
            sum2 += lap * lap;
            n++;
        }
    }
    free(grey);
    double mean = sum / n;
    double variance = sum2 / n - mean * mean;
    return (jfloat) (variance / (variance + 500.0));
}

JNIEXPORT jfloat JNICALL
Java_com_tordevio_sdk_scanning_ImageManager_scoreImageQuality(JNIEnv *env, jobject self, jobject bitmap) {
    return score_bitmap(env, bitmap);
}

JNIEXPORT jfloat JNICALL
Java_com_tordevio_sdk_scanning_ImageManager_scoreImageQualityFromPath(JNIEnv *env, jobject self, jstring path) {
    jclass factory = (*env)->FindClass(env, "android/graphics/BitmapFactory");
    jmethodID decode = (*env)->GetStaticMethodID(env, factory, "decodeFile",
                                                 "(Ljava/lang/String;)Landroid/graphics/Bitmap;");
    jobject bitmap = (*env)->CallStaticObjectMethod(env, factory, decode, path);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NAN;
    }
    return score_bitmap(env, bitmap);
}
