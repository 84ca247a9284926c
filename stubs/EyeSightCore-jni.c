/*
 * Stand-in for the TV's native gesture engine and its camera (libEyeSightCore-jni): not the
 * engine, only what lets EyeSightCore's callers run. Frames come from the script that the
 * environment variable EYESIGHT_FRAMES names, one line a frame:
 *   nActionState nX nY nSpeed nType nInProcess   (fields a line leaves out stay -1)
 *   null                                         (the core gives no result)
 * Past the script's end, or with no script, a frame reports no action. Every call but
 * ProcessFrame prints one line on stderr. The key argument is taken as it comes.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static FILE *script;
static int createdFps, fps;
static long long lastFrameMs;

static long long nowMs(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

#define SAY(...) (fprintf(stderr, "EyeSightCore stand-in: " __VA_ARGS__), fflush(stderr))

JNIEXPORT void JNICALL Java_eyesight_hisense_EyeSightCore_CreateEyeSightCore(
        JNIEnv *env, jobject self, jint engineType, jint width, jint height, jint nFps, jint key) {
    const char *path = getenv("EYESIGHT_FRAMES");
    SAY("CreateEyeSightCore(%d, %d, %d, %d, %d)\n", engineType, width, height, nFps, key);
    pthread_mutex_lock(&lock);
    if (script) fclose(script);
    script = path ? fopen(path, "r") : NULL;
    createdFps = fps = nFps;
    lastFrameMs = nowMs();
    pthread_mutex_unlock(&lock);
    if (path && !script)
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"),
                         "EYESIGHT_FRAMES names no readable file");
}

JNIEXPORT void JNICALL Java_eyesight_hisense_EyeSightCore_DestroyEyeSightCore(JNIEnv *env, jobject self) {
    SAY("DestroyEyeSightCore()\n");
    pthread_mutex_lock(&lock);
    if (script) fclose(script);
    script = NULL;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jobject JNICALL Java_eyesight_hisense_EyeSightCore_ProcessFrame(JNIEnv *env, jobject self, jbyteArray data) {
    static const char *names[] = {"nActionState", "nX", "nY", "nSpeed", "nType", "nInProcess"};
    char line[256];
    int values[6], count = 0, i;
    pthread_mutex_lock(&lock);
    if (!data && fps > 0) {
        /* HDemo's loop calls without data: wait for this frame's turn at the current rate. */
        long long wait = lastFrameMs + 1000 / fps - nowMs();
        if (wait > 0) {
            struct timespec ts = {wait / 1000, (wait % 1000) * 1000000};
            pthread_mutex_unlock(&lock); /* as on the device, other calls don't wait for a frame */
            nanosleep(&ts, NULL);
            pthread_mutex_lock(&lock);
        }
    }
    lastFrameMs = nowMs();
    if (script && fgets(line, sizeof line, script)) {
        if (strncmp(line, "null", 4) == 0) {
            pthread_mutex_unlock(&lock);
            return NULL;
        }
        count = sscanf(line, "%d %d %d %d %d %d", &values[0], &values[1], &values[2],
                       &values[3], &values[4], &values[5]);
    } else {
        values[0] = 0;
        count = 1;
    }
    pthread_mutex_unlock(&lock);

    jclass cls = (*env)->FindClass(env, "eyesight/hisense/EyeCanOutputJNI");
    jobject out = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    for (i = 0; i < count; i++)
        (*env)->SetIntField(env, out, (*env)->GetFieldID(env, cls, names[i], "I"), values[i]);
    return out;
}

JNIEXPORT void JNICALL Java_eyesight_hisense_EyeSightCore_RecordEsmFile(JNIEnv *env, jobject self, jint frames) {
    SAY("RecordEsmFile(%d)\n", frames);
}

JNIEXPORT void JNICALL Java_eyesight_hisense_EyeSightCore_UpdateFrameFps(JNIEnv *env, jobject self, jint newFps) {
    pthread_mutex_lock(&lock);
    fps = newFps == -1 ? createdFps : newFps;
    pthread_mutex_unlock(&lock);
    SAY("UpdateFrameFps(%d)\n", newFps);
}
