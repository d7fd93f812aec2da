/*
 * STAND-IN for libbunny.so, the game's native engine library. It is NOT the engine: it starts
 * no game. It only implements NativeBridge's two JNI entry points so the launcher's game session
 * (GameActivity) can run on a desktop JVM (Robolectric). init() reads the NativeConfig it is
 * given and checks it the way the engine must before loading anything:
 *   - runtimeDir: "" (no bundled .NET runtime) or an existing directory;
 *   - modsDir: an existing directory;
 *   - language: not empty;
 *   - each spec "uid=entry" names an existing file modsDir/<uid>/content/<entry>, and each
 *     "uid=@texture" / "uid=@font" an existing folder modsDir/<uid>.
 * The first problem found becomes lastError() and init() returns false; on success lastError()
 * is null. Built by the pom with gcc into target/native/libbunny.so.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char last_error[2048];
static int has_error = 0;

static jboolean fail(const char *fmt, ...) {
    va_list args;
    va_start(args, fmt);
    vsnprintf(last_error, sizeof last_error, fmt, args);
    va_end(args);
    has_error = 1;
    return JNI_FALSE;
}

static int is_dir(const char *path) {
    struct stat st;
    return stat(path, &st) == 0 && S_ISDIR(st.st_mode);
}

static int is_file(const char *path) {
    struct stat st;
    return stat(path, &st) == 0 && S_ISREG(st.st_mode);
}

/* A path piece that would leave its folder: absolute, or holding a ".." segment. */
static int escapes(const char *part) {
    if (part[0] == '/') return 1;
    for (const char *p = part; (p = strstr(p, "..")) != NULL; p += 2) {
        int starts = p == part || p[-1] == '/';
        int ends = p[2] == '\0' || p[2] == '/';
        if (starts && ends) return 1;
    }
    return 0;
}

/*
 * Copies the String field `name` of `config` into buf; 0 when the field is missing or null, or
 * when the text does not fit (a cut path would name another file).
 */
static int string_field(JNIEnv *env, jobject config, const char *name, char *buf, size_t size) {
    jclass cls = (*env)->GetObjectClass(env, config);
    jfieldID id = (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;");
    if (id == NULL) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    jstring value = (jstring) (*env)->GetObjectField(env, config, id);
    if (value == NULL) return 0;
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    int fits = snprintf(buf, size, "%s", chars) < (int) size;
    (*env)->ReleaseStringUTFChars(env, value, chars);
    (*env)->DeleteLocalRef(env, value);
    return fits;
}

static jboolean check_spec(const char *mods_dir, const char *spec) {
    char uid[512], entry[4096], path[8192];
    int n;
    const char *eq = strchr(spec, '=');
    if (eq == NULL || eq == spec || eq[1] == '\0' || (size_t) (eq - spec) >= sizeof uid)
        return fail("malformed spec (expected uid=entry): %s", spec);
    memcpy(uid, spec, (size_t) (eq - spec));
    uid[eq - spec] = '\0';
    /* A manifest's entry may use backslashes as separators, as the launcher's path rules do
     * (spec comes from a buffer of entry's size, so it fits). */
    strcpy(entry, eq + 1);
    for (char *c = entry; *c != '\0'; c++) if (*c == '\\') *c = '/';
    if (strchr(uid, '/') != NULL || strcmp(uid, ".") == 0 || strcmp(uid, "..") == 0 || escapes(entry))
        return fail("spec leaves the mods dir: %s", spec);
    if (entry[0] == '@') {
        if (strcmp(entry, "@texture") != 0 && strcmp(entry, "@font") != 0)
            return fail("unknown pack kind in spec: %s", spec);
        n = snprintf(path, sizeof path, "%s/%s", mods_dir, uid);
        if (n >= (int) sizeof path || !is_dir(path)) return fail("missing pack folder: %s", path);
        return JNI_TRUE;
    }
    n = snprintf(path, sizeof path, "%s/%s/content/%s", mods_dir, uid, entry);
    if (n >= (int) sizeof path || !is_file(path)) return fail("missing entry file: %s", path);
    return JNI_TRUE;
}

static jboolean init_locked(JNIEnv *env, jobject config) {
    char runtime_dir[4096], mods_dir[4096], language[64], spec[4096];
    if (config == NULL) return fail("no NativeConfig given");
    if (!string_field(env, config, "runtimeDir", runtime_dir, sizeof runtime_dir))
        return fail("NativeConfig.runtimeDir is missing or too long");
    if (runtime_dir[0] != '\0' && !is_dir(runtime_dir))
        return fail("runtime dir is not a directory: %s", runtime_dir);
    if (!string_field(env, config, "modsDir", mods_dir, sizeof mods_dir))
        return fail("NativeConfig.modsDir is missing or too long");
    if (!is_dir(mods_dir)) return fail("mods dir is not a directory: %s", mods_dir);
    if (!string_field(env, config, "language", language, sizeof language) || language[0] == '\0')
        return fail("NativeConfig.language is missing or too long");

    jclass cls = (*env)->GetObjectClass(env, config);
    jfieldID id = (*env)->GetFieldID(env, cls, "specs", "[Ljava/lang/String;");
    if (id == NULL) {
        (*env)->ExceptionClear(env);
        return fail("NativeConfig.specs is missing");
    }
    jobjectArray specs = (jobjectArray) (*env)->GetObjectField(env, config, id);
    if (specs == NULL) return fail("NativeConfig.specs is missing");
    jsize count = (*env)->GetArrayLength(env, specs);
    for (jsize i = 0; i < count; i++) {
        jstring item = (jstring) (*env)->GetObjectArrayElement(env, specs, i);
        if (item == NULL) return fail("spec %d is null", (int) i);
        const char *chars = (*env)->GetStringUTFChars(env, item, NULL);
        int fits = snprintf(spec, sizeof spec, "%s", chars) < (int) sizeof spec;
        (*env)->ReleaseStringUTFChars(env, item, chars);
        (*env)->DeleteLocalRef(env, item);
        if (!fits) return fail("spec %d is too long", (int) i);
        if (!check_spec(mods_dir, spec)) return JNI_FALSE;
    }
    has_error = 0;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_dev_lorlatro_nativebridge_NativeBridge_init(JNIEnv *env, jobject thiz, jobject config) {
    (void) thiz; /* the Kotlin object NativeBridge */
    pthread_mutex_lock(&lock);
    jboolean ok = init_locked(env, config);
    pthread_mutex_unlock(&lock);
    return ok;
}

JNIEXPORT jstring JNICALL
Java_dev_lorlatro_nativebridge_NativeBridge_lastError(JNIEnv *env, jobject thiz) {
    (void) thiz;
    pthread_mutex_lock(&lock);
    jstring message = has_error ? (*env)->NewStringUTF(env, last_error) : NULL;
    pthread_mutex_unlock(&lock);
    return message;
}
