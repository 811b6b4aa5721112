/* Stand-in for the vendor's native libMediaToolJNI (not available): WebSocketUtil.nativeGetHash.
 * Hashes its input (64-bit FNV-1a of the UTF-8 bytes) to 16 hex digits; the cloud stand-in computes the same. */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jstring JNICALL Java_com_car_cloud_WebSocketUtil_nativeGetHash(JNIEnv *env, jobject self, jstring in) {
    unsigned long long h = 1469598103934665603ULL;
    const char *s = in ? (*env)->GetStringUTFChars(env, in, NULL) : "";
    for (const unsigned char *p = (const unsigned char *) s; *p; p++) h = (h ^ *p) * 1099511628211ULL;
    if (in) (*env)->ReleaseStringUTFChars(env, in, s);
    char out[17];
    snprintf(out, sizeof out, "%016llx", h);
    return (*env)->NewStringUTF(env, out);
}
