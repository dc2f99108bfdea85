/*
 * Stand-in for libultraclarity_ncnn.so, the native Real-ESRGAN (ncnn) library that
 * com.elbefen.app.tools.RealEsrganNcnn loads. It runs no network: init only checks that both
 * model files exist and are not empty, there is never Vulkan, and nativeProcess returns the
 * input scaled up by the model's scale with Bitmap.createScaledBitmap (filtered), shrunk evenly
 * while it would pass the caller's pixel budget.
 */
#include <jni.h>
#include <sys/stat.h>

static int nonEmpty(JNIEnv *env, jstring path) {
    struct stat st;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int ok = p && stat(p, &st) == 0 && S_ISREG(st.st_mode) && st.st_size > 0;
    if (p) (*env)->ReleaseStringUTFChars(env, path, p);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_com_elbefen_app_tools_RealEsrganNcnn_init(
        JNIEnv *env, jobject self, jstring param, jstring bin, jboolean useGpu) {
    return nonEmpty(env, param) && nonEmpty(env, bin);
}

JNIEXPORT jboolean JNICALL Java_com_elbefen_app_tools_RealEsrganNcnn_nativeHasVulkan(
        JNIEnv *env, jobject self) {
    return JNI_FALSE;
}

/* AiUpscaleActivity.run passes (scale, tile, fast, 2 threads, pixel budget) in these slots. */
JNIEXPORT jobject JNICALL Java_com_elbefen_app_tools_RealEsrganNcnn_nativeProcess(
        JNIEnv *env, jobject self, jobject in, jobject cb, jint scale, jint tile,
        jboolean fast, jint threads, jint budget) {
    jclass bmp = (*env)->FindClass(env, "android/graphics/Bitmap");
    jmethodID getW = (*env)->GetMethodID(env, bmp, "getWidth", "()I");
    jmethodID getH = (*env)->GetMethodID(env, bmp, "getHeight", "()I");
    jmethodID scaled = (*env)->GetStaticMethodID(env, bmp, "createScaledBitmap",
        "(Landroid/graphics/Bitmap;IIZ)Landroid/graphics/Bitmap;");
    jmethodID onProgress = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, cb),
        "onProgress", "(I)V");
    if (!getW || !getH || !scaled || !onProgress) return NULL;
    jlong w = (jlong) (*env)->CallIntMethod(env, in, getW) * scale;
    jlong h = (jlong) (*env)->CallIntMethod(env, in, getH) * scale;
    while (w * h > budget && w > 1 && h > 1) {
        w = w * 9 / 10;
        h = h * 9 / 10;
    }
    (*env)->CallVoidMethod(env, cb, onProgress, 0);
    if ((*env)->ExceptionCheck(env)) return NULL;
    jobject out = (*env)->CallStaticObjectMethod(env, bmp, scaled, in, (jint) w, (jint) h, JNI_TRUE);
    if ((*env)->ExceptionCheck(env)) return NULL;
    (*env)->CallVoidMethod(env, cb, onProgress, 100);
    return out;
}
