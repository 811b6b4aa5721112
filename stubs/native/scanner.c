/* Stand-in for the vendor's native libscanner (not available): MediaDirScanner's natives.
 * Walks each root path it is given and reports every folder that holds audio files of at least the
 * minimum size (type 1) and each such file (type 2) through MediaDirScanner.postEventFromNative. */
#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>

static jlong min_size;
static volatile jint cancelled = -1, running;
static const char *exts[] = {".mp3", ".m4a", ".aac", ".wav", ".ogg", ".flac", ".amr", NULL};

static int is_audio(const char *name) {
    const char *dot = strrchr(name, '.');
    for (int i = 0; dot && exts[i]; i++) if (!strcasecmp(dot, exts[i])) return 1;
    return 0;
}

static void post(JNIEnv *env, jclass cls, jmethodID m, jint type, jint seq, const char *path) {
    jstring s = (*env)->NewStringUTF(env, path);
    (*env)->CallStaticVoidMethod(env, cls, m, type, 0, seq, s);
    (*env)->DeleteLocalRef(env, s);
}

static void walk(JNIEnv *env, jclass cls, jmethodID m, const char *dir, jint seq) {
    DIR *d = opendir(dir);
    if (!d) return;
    struct dirent *e;
    struct stat st;
    char path[4096];
    int found = 0;
    while ((e = readdir(d)) && cancelled != seq) {
        if (e->d_name[0] == '.') continue;
        snprintf(path, sizeof path, "%s/%s", dir, e->d_name);
        if (lstat(path, &st)) continue;
        if (S_ISDIR(st.st_mode)) walk(env, cls, m, path, seq);
        else if (S_ISREG(st.st_mode) && st.st_size >= min_size && is_audio(e->d_name)) {
            if (!found++) post(env, cls, m, 1, seq, dir);
            post(env, cls, m, 2, seq, path);
        }
    }
    closedir(d);
}

JNIEXPORT void JNICALL Java_com_car_control_jni_MediaDirScanner_nativeSetMinSize(JNIEnv *env, jclass cls, jint size) {
    min_size = size;
}

JNIEXPORT void JNICALL Java_com_car_control_jni_MediaDirScanner_nativeCancelScanDir(JNIEnv *env, jclass cls, jint id) {
    cancelled = id == 0 ? running : id;
}

JNIEXPORT void JNICALL Java_com_car_control_jni_MediaDirScanner_nativeScanDir(JNIEnv *env, jclass cls, jobject users, jint seq) {
    jmethodID post_m = (*env)->GetStaticMethodID(env, cls, "postEventFromNative", "(IIILjava/lang/String;)V");
    jclass list = (*env)->GetObjectClass(env, users);
    jmethodID size = (*env)->GetMethodID(env, list, "size", "()I");
    jmethodID get = (*env)->GetMethodID(env, list, "get", "(I)Ljava/lang/Object;");
    running = seq;
    for (jint i = 0, n = (*env)->CallIntMethod(env, users, size); i < n && cancelled != seq; i++) {
        jobject user = (*env)->CallObjectMethod(env, users, get, i);
        jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, user), "userName", "Ljava/lang/String;");
        jstring root = (jstring) (*env)->GetObjectField(env, user, f);
        if (!root) continue;
        const char *r = (*env)->GetStringUTFChars(env, root, NULL);
        walk(env, cls, post_m, r, seq);
        (*env)->ReleaseStringUTFChars(env, root, r);
    }
}
