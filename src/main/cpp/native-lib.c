/*
 * native-lib: the database key (KeyGenerator) and the root checks (RootedDeviceDetector).
 * Device properties are read through JNI from android.os.Build and android.os.SystemProperties;
 * file checks look at the usual Android paths.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

#define RDD(name) Java_com_beltalia_emissentry_app_RootedDeviceDetector_##name

static const char *const su_paths[] = {
    "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/system/sd/xbin/su",
    "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
    "/cache/su", "/data/su", "/dev/su", NULL };
static const char *const busybox_paths[] = {
    "/system/bin/busybox", "/system/xbin/busybox", "/sbin/busybox", "/su/bin/busybox",
    "/data/local/bin/busybox", "/data/local/xbin/busybox", NULL };
static const char *const superuser_apks[] = {
    "/system/app/Superuser.apk", "/system/app/SuperSU.apk", "/system/app/Superuser/Superuser.apk",
    "/system/app/SuperSU/SuperSU.apk", NULL };
static const char *const resetprop_paths[] = {
    "/sbin/resetprop", "/data/adb/magisk/resetprop", "/system/bin/resetprop",
    "/system/xbin/resetprop", NULL };
static const char *const xposed_paths[] = {
    "/system/framework/XposedBridge.jar", "/system/lib/libxposed_art.so",
    "/system/lib64/libxposed_art.so", "/system/xposed.prop", NULL };
static const char *const system_mounts[] = {
    "/system", "/system/bin", "/system/sbin", "/system/xbin", "/vendor/bin", "/sbin", NULL };
static const char *const emulator_hardware[] = { "goldfish", "ranchu", "vbox86", NULL };
static const char *const hooks[] = { "frida", "xposed", "substrate", "libriru", NULL };

static int any_access(const char *const *paths, int mode)
{
    for (; *paths; paths++)
        if (access(*paths, mode) == 0)
            return 1;
    return 0;
}

/* Whether a Java string contains any of the texts; a null string contains nothing. */
static int contains_any(JNIEnv *env, jstring value, const char *const *texts)
{
    if (value == NULL)
        return 0;
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    int found = 0;
    for (; *texts && !found; texts++)
        found = strstr(chars, *texts) != NULL;
    (*env)->ReleaseStringUTFChars(env, value, chars);
    (*env)->DeleteLocalRef(env, value);
    return found;
}

static int contains(JNIEnv *env, jstring value, const char *text)
{
    const char *const texts[] = { text, NULL };
    return contains_any(env, value, texts);
}

static jstring build_field(JNIEnv *env, const char *name)
{
    jclass build = (*env)->FindClass(env, "android/os/Build");
    jfieldID field = (*env)->GetStaticFieldID(env, build, name, "Ljava/lang/String;");
    return (jstring) (*env)->GetStaticObjectField(env, build, field);
}

static int property_is(JNIEnv *env, const char *key, const char *value)
{
    jclass properties = (*env)->FindClass(env, "android/os/SystemProperties");
    jmethodID get = (*env)->GetStaticMethodID(env, properties, "get", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring result = (jstring) (*env)->CallStaticObjectMethod(env, properties, get, (*env)->NewStringUTF(env, key));
    if (result == NULL)
        return 0;
    const char *chars = (*env)->GetStringUTFChars(env, result, NULL);
    int same = strcmp(chars, value) == 0;
    (*env)->ReleaseStringUTFChars(env, result, chars);
    return same;
}

/* Whether a line of the file contains any of the texts, or, with mounts, whether the second
 * field of a line (a mount point) is one of them and the options start with rw. */
static int file_lines_match(const char *path, const char *const *texts, int mounts)
{
    FILE *file = fopen(path, "r");
    char line[1024], device[512], mount[512], type[64], options[512];
    int found = 0;
    if (file == NULL)
        return 0;
    while (!found && fgets(line, sizeof line, file)) {
        for (const char *const *text = texts; *text && !found; text++) {
            if (!mounts)
                found = strstr(line, *text) != NULL;
            else if (sscanf(line, "%511s %511s %63s %511s", device, mount, type, options) == 4)
                found = strcmp(mount, *text) == 0 && strncmp(options, "rw", 2) == 0
                        && (options[2] == ',' || options[2] == '\0');
        }
    }
    fclose(file);
    return found;
}

JNIEXPORT jstring JNICALL
Java_com_beltalia_emissentry_app_KeyGenerator_getKey(JNIEnv *env, jclass clazz, jstring uniqueId)
{
    /* The key is the hex SHA-256 of the unique id behind a fixed prefix. */
    static const char prefix[] = "emissentry-db-key:";
    const char *id = (*env)->GetStringUTFChars(env, uniqueId, NULL);
    size_t length = strlen(prefix) + strlen(id);
    jbyteArray input = (*env)->NewByteArray(env, (jsize) length);
    (*env)->SetByteArrayRegion(env, input, 0, (jsize) strlen(prefix), (const jbyte *) prefix);
    (*env)->SetByteArrayRegion(env, input, (jsize) strlen(prefix), (jsize) strlen(id), (const jbyte *) id);
    (*env)->ReleaseStringUTFChars(env, uniqueId, id);

    jclass digestClass = (*env)->FindClass(env, "java/security/MessageDigest");
    jmethodID getInstance = (*env)->GetStaticMethodID(env, digestClass, "getInstance",
            "(Ljava/lang/String;)Ljava/security/MessageDigest;");
    jobject digest = (*env)->CallStaticObjectMethod(env, digestClass, getInstance, (*env)->NewStringUTF(env, "SHA-256"));
    jmethodID digestMethod = (*env)->GetMethodID(env, digestClass, "digest", "([B)[B");
    jbyteArray hash = (jbyteArray) (*env)->CallObjectMethod(env, digest, digestMethod, input);

    jbyte bytes[32];
    char hex[65];
    (*env)->GetByteArrayRegion(env, hash, 0, 32, bytes);
    for (int i = 0; i < 32; i++)
        sprintf(hex + 2 * i, "%02x", (unsigned char) bytes[i]);
    return (*env)->NewStringUTF(env, hex);
}

JNIEXPORT jboolean JNICALL RDD(isAccessedSuperuserApk)(JNIEnv *env, jclass c) { return any_access(superuser_apks, F_OK); }
JNIEXPORT jboolean JNICALL RDD(isFoundResetprop)(JNIEnv *env, jclass c) { return any_access(resetprop_paths, F_OK); }
JNIEXPORT jboolean JNICALL RDD(isFoundWrongPathPermission)(JNIEnv *env, jclass c) { return file_lines_match("/proc/mounts", system_mounts, 1); }
JNIEXPORT jboolean JNICALL RDD(isTestBuildDisplay)(JNIEnv *env, jclass c) { return contains(env, build_field(env, "DISPLAY"), "test-keys"); }
JNIEXPORT jboolean JNICALL RDD(isTestFingerPrint)(JNIEnv *env, jclass c) { return contains(env, build_field(env, "FINGERPRINT"), "test-keys"); }
JNIEXPORT jboolean JNICALL RDD(isDetectedTestKeys)(JNIEnv *env, jclass c) { return contains(env, build_field(env, "TAGS"), "test-keys"); }
JNIEXPORT jboolean JNICALL RDD(isDetectedDevKeys)(JNIEnv *env, jclass c) { return contains(env, build_field(env, "TAGS"), "dev-keys"); }
JNIEXPORT jboolean JNICALL RDD(isNotFoundReleaseKeys)(JNIEnv *env, jclass c) { return !contains(env, build_field(env, "TAGS"), "release-keys"); }
JNIEXPORT jboolean JNICALL RDD(isFoundDangerousProps)(JNIEnv *env, jclass c) { return property_is(env, "ro.debuggable", "1") || property_is(env, "ro.secure", "0"); }
JNIEXPORT jboolean JNICALL RDD(isProductRootedGeneric)(JNIEnv *env, jclass c) { return contains(env, build_field(env, "PRODUCT"), "generic"); }
JNIEXPORT jboolean JNICALL RDD(isProductRootedSDK)(JNIEnv *env, jclass c) { return contains(env, build_field(env, "PRODUCT"), "sdk"); }
JNIEXPORT jboolean JNICALL RDD(isFoundSuBinary)(JNIEnv *env, jclass c) { return any_access(su_paths, F_OK); }
JNIEXPORT jboolean JNICALL RDD(isFoundBusyboxBinary)(JNIEnv *env, jclass c) { return any_access(busybox_paths, F_OK); }
JNIEXPORT jboolean JNICALL RDD(isFoundXposed)(JNIEnv *env, jclass c) { return any_access(xposed_paths, F_OK); }
JNIEXPORT jboolean JNICALL RDD(isFoundHooks)(JNIEnv *env, jclass c) { return file_lines_match("/proc/self/maps", hooks, 0); }
JNIEXPORT jint JNICALL RDD(canExecuteSuCommand)(JNIEnv *env, jclass c) { return any_access(su_paths, X_OK); }

JNIEXPORT jboolean JNICALL RDD(isPermissiveSelinux)(JNIEnv *env, jclass c)
{
    FILE *file = fopen("/sys/fs/selinux/enforce", "r");
    int mode = file ? fgetc(file) : EOF;
    if (file)
        fclose(file);
    return mode == '0' || property_is(env, "ro.boot.selinux", "permissive");
}

JNIEXPORT jboolean JNICALL RDD(isSuExists)(JNIEnv *env, jclass c)
{
    /* Asks the device's own which for su, where the device has one. */
    if (access("/system/xbin/which", X_OK) != 0)
        return 0;
    FILE *which = popen("/system/xbin/which su", "r");
    char line[256];
    int found = which != NULL && fgets(line, sizeof line, which) != NULL;
    if (which)
        pclose(which);
    return found;
}

JNIEXPORT jboolean JNICALL RDD(isFoundRootedHardware)(JNIEnv *env, jclass c)
{
    return contains_any(env, build_field(env, "HARDWARE"), emulator_hardware);
}
