/*
 * Stand-in for the native game (libmain.so, an SDL program that is not part of this repository).
 * It answers the JNI calls the Java side makes, from what the Java side set:
 * - SDLActivity.nativeSetenv sets a variable in the process environment;
 * - PublicNativeMount.nativeConfigureEnvironment reads the public frontend's variables back and
 *   starts a native session with that identity;
 * - PublicNativeMount.nativeSnapshot binds the mount on its first call after configuration (when
 *   the asked identity is the configured one, the asset root is a directory and the runtime
 *   marker's header names the same root, generation and nonce), then reports it mounted until
 *   SDLActivity.nativeQuit marks the shutdown complete;
 * - PublicNativeMount.nativeGroupFiles records the answer to an optional group request of the
 *   configured session; nativeResourceState reports the last answer recorded for a group;
 * - PublicNativeMount.nativeRequireResource says whether a path of the asset root is a file of
 *   the given size.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

enum { ASSET, RUNTIME, BASE, AUTH, POLICY, ROOT, GENERATION, NONCE, RECEIPT, FIELDS };
static const char *const NAMES[FIELDS] = {
    "SOLTELIX_ASSET_ROOT", "SOLTELIX_RUNTIME_ROOT", "SOLTELIX_BASE_RESOURCES_SHA256",
    "SOLTELIX_AUTH_VERSION", "SOLTELIX_PUBLIC_ASSET_POLICY", "SOLTELIX_PUBLIC_ROOT_SHA256",
    "SOLTELIX_PUBLIC_GENERATION", "SOLTELIX_PUBLIC_NONCE", "SOLTELIX_PUBLIC_RUNTIME_RECEIPT"};

#define ANSWERS 64
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *identity[FIELDS];
static int configured, verified, bound, shutdown_complete;
static struct { char *group; long long id; int accepted; } answers[ANSWERS];
static int answerCount;

/* Appends text to out as a JSON string, escaping quotes, backslashes and control characters. */
static void quoted(char *out, size_t size, const char *text) {
    size_t at = strlen(out);
    if (at + 1 < size) out[at++] = '"';
    for (const unsigned char *c = (const unsigned char *) (text ? text : ""); *c && at + 7 < size; c++) {
        if (*c == '"' || *c == '\\') { out[at++] = '\\'; out[at++] = (char) *c; }
        else if (*c < 0x20) at += (size_t) snprintf(out + at, size - at, "\\u%04x", *c);
        else out[at++] = (char) *c;
    }
    if (at + 1 < size) out[at++] = '"';
    out[at] = 0;
}

static void field(char *out, size_t size, const char *key, const char *value) {
    strncat(out, ",\"", size - strlen(out) - 1);
    strncat(out, key, size - strlen(out) - 1);
    strncat(out, "\":", size - strlen(out) - 1);
    quoted(out, size, value);
}

static void flag(char *out, size_t size, const char *key, int value) {
    size_t at = strlen(out);
    snprintf(out + at, size - at, ",\"%s\":%s", key, value ? "true" : "false");
}

/* A copy of the Java string, or NULL for a null reference. */
static char *text(JNIEnv *env, jstring value) {
    if (!value) return NULL;
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    char *copy = chars ? strdup(chars) : NULL;
    if (chars) (*env)->ReleaseStringUTFChars(env, value, chars);
    return copy;
}

static int same(const char *a, const char *b) { return a && b && strcmp(a, b) == 0; }

/* A number of decimal digits only, as the auth version must be. */
static int decimal(const char *value) {
    if (!value || !*value) return 0;
    for (const char *c = value; *c; c++) if (*c < '0' || *c > '9') return 0;
    return 1;
}

static int previewing(void) {
    const char *preview = getenv("SOLTELIX_UI_PREVIEW");
    return preview && *preview && strcmp(preview, "0") != 0;
}

/* The identity part of a receipt: the values of the configured session. */
static void identityFields(char *out, size_t size) {
    field(out, size, "asset_root", identity[ASSET]);
    field(out, size, "runtime_root", identity[RUNTIME]);
    field(out, size, "base_sha256", identity[BASE]);
    field(out, size, "legacy_base_resources_sha256", identity[BASE]);
    field(out, size, "root_sha256", identity[ROOT]);
    field(out, size, "generation", identity[GENERATION]);
    field(out, size, "nonce", identity[NONCE]);
    field(out, size, "runtime_receipt_sha256", identity[RECEIPT]);
    field(out, size, "policy", identity[POLICY]);
    size_t at = strlen(out);
    snprintf(out + at, size - at, ",\"auth\":%s", decimal(identity[AUTH]) ? identity[AUTH] : "0");
    flag(out, size, "ui_preview", previewing());
}

/* The header line of the runtime marker must name the configured root, generation and nonce. */
static int markerMatches(void) {
    char path[4200], line[512], expected[512];
    snprintf(path, sizeof path, "%s/public-runtime.tsv", identity[RUNTIME]);
    FILE *marker = fopen(path, "r");
    if (!marker) return 0;
    int read = fgets(line, sizeof line, marker) != NULL;
    fclose(marker);
    snprintf(expected, sizeof expected, "SOLTELIX_PUBLIC_RUNTIME_V1\t%s\t%s\t%s\n",
             identity[ROOT], identity[GENERATION], identity[NONCE]);
    return read && strcmp(line, expected) == 0;
}

static int directory(const char *path) {
    struct stat info;
    return path && stat(path, &info) == 0 && S_ISDIR(info.st_mode);
}

static jstring json(JNIEnv *env, const char *out) { return (*env)->NewStringUTF(env, out); }

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_nativeSetenv(
        JNIEnv *env, jclass type, jstring name, jstring value) {
    char *key = text(env, name), *data = text(env, value);
    if (key && data) setenv(key, data, 1);
    free(key);
    free(data);
}

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_nativeQuit(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    shutdown_complete = 1;
    bound = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL Java_com_soltelix_metin2_progressive_PublicNativeMount_nativeConfigureEnvironment(
        JNIEnv *env, jclass type) {
    char out[16384] = "{\"status\":";
    pthread_mutex_lock(&lock);
    int complete = 1;
    for (int i = 0; i < FIELDS; i++) {
        free(identity[i]);
        const char *value = getenv(NAMES[i]);
        identity[i] = value ? strdup(value) : NULL;
        if (!value || !*value) complete = 0;
    }
    configured = complete && decimal(identity[AUTH]);
    verified = bound = 0;
    shutdown_complete = 0;
    quoted(out, sizeof out, configured ? "ENVIRONMENT_CONFIGURED" : "ERROR");
    flag(out, sizeof out, "native_mount_bound", bound);
    identityFields(out, sizeof out);
    pthread_mutex_unlock(&lock);
    strncat(out, "}", sizeof out - strlen(out) - 1);
    return json(env, out);
}

JNIEXPORT jstring JNICALL Java_com_soltelix_metin2_progressive_PublicNativeMount_nativeSnapshot(
        JNIEnv *env, jclass type, jstring nonce, jstring root, jstring generation) {
    char out[16384] = "{\"status\":";
    char *askedNonce = text(env, nonce), *askedRoot = text(env, root), *askedGeneration = text(env, generation);
    const char *status;
    pthread_mutex_lock(&lock);
    /* A configured session not yet bound binds on this call when its checks pass. */
    int binding = configured && !shutdown_complete && !bound;
    if (!configured && !shutdown_complete) {
        status = "WAITING_NATIVE_BIND";
    } else if (binding && !(same(askedNonce, identity[NONCE]) && same(askedRoot, identity[ROOT])
                            && same(askedGeneration, identity[GENERATION]))) {
        status = "IDENTITY_MISMATCH";
    } else if (binding && !(directory(identity[ASSET]) && directory(identity[RUNTIME]) && markerMatches())) {
        status = "STARTUP_ERROR";
    } else {
        if (binding) verified = bound = 1;
        status = shutdown_complete ? "SHUTDOWN_COMPLETE" : "MOUNTED";
    }
    quoted(out, sizeof out, status);
    flag(out, sizeof out, "mount_verified", verified);
    flag(out, sizeof out, "native_mount_bound", bound);
    flag(out, sizeof out, "native_shutdown_complete", shutdown_complete);
    if (strcmp(status, "WAITING_NATIVE_BIND") != 0) identityFields(out, sizeof out);
    pthread_mutex_unlock(&lock);
    strncat(out, "}", sizeof out - strlen(out) - 1);
    free(askedNonce);
    free(askedRoot);
    free(askedGeneration);
    return json(env, out);
}

JNIEXPORT jboolean JNICALL Java_com_soltelix_metin2_progressive_PublicNativeMount_nativeGroupFiles(
        JNIEnv *env, jclass type, jstring group, jlong id, jstring nonce, jstring root,
        jstring generation, jboolean accepted) {
    char *name = text(env, group), *askedNonce = text(env, nonce), *askedRoot = text(env, root),
         *askedGeneration = text(env, generation);
    pthread_mutex_lock(&lock);
    /* Only answers for the configured session are taken; the oldest answer gives way when full. */
    int recorded = name && configured && same(askedNonce, identity[NONCE]) && same(askedRoot, identity[ROOT])
            && same(askedGeneration, identity[GENERATION]);
    if (recorded) {
        if (answerCount == ANSWERS) {
            free(answers[0].group);
            memmove(answers, answers + 1, sizeof answers[0] * (ANSWERS - 1));
            answerCount--;
        }
        answers[answerCount].group = name;
        answers[answerCount].id = id;
        answers[answerCount].accepted = accepted == JNI_TRUE;
        answerCount++;
        name = NULL;
    }
    pthread_mutex_unlock(&lock);
    free(name);
    free(askedNonce);
    free(askedRoot);
    free(askedGeneration);
    return recorded ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_com_soltelix_metin2_progressive_PublicNativeMount_nativeResourceState(
        JNIEnv *env, jclass type, jstring key, jstring path, jstring sha256, jstring size) {
    char out[64] = "NONE";
    char *group = text(env, key);
    pthread_mutex_lock(&lock);
    for (int i = answerCount - 1; i >= 0; i--) {
        if (same(group, answers[i].group)) {
            snprintf(out, sizeof out, "%s %lld", answers[i].accepted ? "ACCEPTED" : "REFUSED", answers[i].id);
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    free(group);
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jboolean JNICALL Java_com_soltelix_metin2_progressive_PublicNativeMount_nativeRequireResource(
        JNIEnv *env, jclass type, jstring key, jstring path, jstring sha256, jstring size) {
    char *name = text(env, path), *length = text(env, size), full[8400];
    struct stat info;
    pthread_mutex_lock(&lock);
    int present = configured && name && length && decimal(length) && strstr(name, "..") == NULL;
    if (present) {
        snprintf(full, sizeof full, "%s/%s", identity[ASSET], name);
        present = stat(full, &info) == 0 && S_ISREG(info.st_mode)
                && (long long) info.st_size == strtoll(length, NULL, 10);
    }
    pthread_mutex_unlock(&lock);
    free(name);
    free(length);
    return present ? JNI_TRUE : JNI_FALSE;
}
