/*
 * Stand-in for the SDK's native engine library AfpSyncIdentifierJNI, which can't be had here.
 * Mechanical JNI glue: every native method of com.ellenia.syncnowafp.AfpSyncIdentifierNative is
 * forwarded to the static method of the same name in the Java class standin.AfpEngine (stubs/java),
 * which holds the logic. Instance methods pass the calling object first.
 */
#include <jni.h>

#define FN(name) JNICALL Java_com_ellenia_syncnowafp_AfpSyncIdentifierNative_##name

static jclass engine(JNIEnv *env, const char *name, const char *sig, jmethodID *method)
{
    jclass cls = (*env)->FindClass(env, "standin/AfpEngine");
    if (cls != NULL) {
        *method = (*env)->GetStaticMethodID(env, cls, name, sig);
    }
    return (cls != NULL && *method != NULL) ? cls : NULL;
}

/* CALL(Type, name, signature, args...) returns the forwarded call's result, or 0 on a lookup failure */
#define CALL(type, name, sig, ...) \
    jmethodID m; jclass c = engine(env, name, sig, &m); \
    if (c == NULL) return 0; \
    return (*env)->CallStatic##type##Method(env, c, m, __VA_ARGS__)

#define CALL_VOID(name, sig, ...) \
    jmethodID m; jclass c = engine(env, name, sig, &m); \
    if (c != NULL) (*env)->CallStaticVoidMethod(env, c, m, __VA_ARGS__)

#define O "Ljava/lang/Object;"
#define S "Ljava/lang/String;"

JNIEXPORT jstring FN(GetVersion)(JNIEnv *env, jclass cls)
{ CALL(Object, "GetVersion", "()" S, NULL); }

JNIEXPORT jlong FN(initAfpSyncIdentifier)(JNIEnv *env, jobject self, jstring info, jstring code, jobject latency, jstring config)
{ CALL(Long, "initAfpSyncIdentifier", "(" O S S O S ")J", self, info, code, latency, config); }

JNIEXPORT void FN(releaseNative)(JNIEnv *env, jobject self)
{ CALL_VOID("releaseNative", "(" O ")V", self); }

JNIEXPORT void FN(process)(JNIEnv *env, jobject self, jbyteArray data)
{ CALL_VOID("process", "(" O "[B)V", self, data); }

JNIEXPORT void FN(resetInputStream)(JNIEnv *env, jobject self)
{ CALL_VOID("resetInputStream", "(" O ")V", self); }

JNIEXPORT jboolean FN(setRecorderFilename)(JNIEnv *env, jobject self, jstring name)
{ CALL(Boolean, "setRecorderFilename", "(" O S ")Z", self, name); }

JNIEXPORT void FN(startLocalIndexing)(JNIEnv *env, jobject self)
{ CALL_VOID("startLocalIndexing", "(" O ")V", self); }

JNIEXPORT jboolean FN(waitForLocalIndexReady)(JNIEnv *env, jobject self, jint ms)
{ CALL(Boolean, "waitForLocalIndexReady", "(" O "I)Z", self, ms); }

JNIEXPORT void FN(setDetectionIntervalDuty)(JNIEnv *env, jobject self, jlong ms)
{ CALL_VOID("setDetectionIntervalDuty", "(" O "J)V", self, ms); }

JNIEXPORT void FN(localIngest)(JNIEnv *env, jobject self, jstring id, jbyteArray data, jstring comment)
{ CALL_VOID("localIngest", "(" O S "[B" S ")V", self, id, data, comment); }

JNIEXPORT void FN(startLocalIdentification)(JNIEnv *env, jobject self)
{ CALL_VOID("startLocalIdentification", "(" O ")V", self); }

JNIEXPORT void FN(stopLocalIdentification)(JNIEnv *env, jobject self)
{ CALL_VOID("stopLocalIdentification", "(" O ")V", self); }

JNIEXPORT void FN(startRemoteIdentification)(JNIEnv *env, jobject self)
{ CALL_VOID("startRemoteIdentification", "(" O ")V", self); }

JNIEXPORT void FN(stopRemoteIdentification)(JNIEnv *env, jobject self)
{ CALL_VOID("stopRemoteIdentification", "(" O ")V", self); }

JNIEXPORT void FN(startRemoteSingleShotIdentification)(JNIEnv *env, jobject self)
{ CALL_VOID("startRemoteSingleShotIdentification", "(" O ")V", self); }

JNIEXPORT void FN(setAudio)(JNIEnv *env, jobject self, jobject setting)
{ CALL_VOID("setAudio", "(" O O ")V", self, setting); }

JNIEXPORT jobject FN(getAudio)(JNIEnv *env, jobject self)
{ CALL(Object, "getAudio", "(" O ")" O, self); }

JNIEXPORT void FN(setCurrentRemoteHostName)(JNIEnv *env, jobject self, jstring value)
{ CALL_VOID("setCurrentRemoteHostName", "(" O S ")V", self, value); }

JNIEXPORT jstring FN(getCurrentRemoteHostName)(JNIEnv *env, jobject self)
{ CALL(Object, "getCurrentRemoteHostName", "(" O ")" S, self); }

JNIEXPORT void FN(setCurrentRemoteUserName)(JNIEnv *env, jobject self, jstring value)
{ CALL_VOID("setCurrentRemoteUserName", "(" O S ")V", self, value); }

JNIEXPORT jstring FN(getCurrentRemoteUserName)(JNIEnv *env, jobject self)
{ CALL(Object, "getCurrentRemoteUserName", "(" O ")" S, self); }

JNIEXPORT void FN(setCurrentRemotePassword)(JNIEnv *env, jobject self, jstring value)
{ CALL_VOID("setCurrentRemotePassword", "(" O S ")V", self, value); }

JNIEXPORT jstring FN(getCurrentRemoteCredentials)(JNIEnv *env, jobject self)
{ CALL(Object, "getCurrentRemoteCredentials", "(" O ")" S, self); }

JNIEXPORT jobject FN(getLatency)(JNIEnv *env, jobject self)
{ CALL(Object, "getLatency", "(" O ")" O, self); }

JNIEXPORT jboolean FN(getDemographicsEnabled)(JNIEnv *env, jobject self)
{ CALL(Boolean, "getDemographicsEnabled", "(" O ")Z", self); }

JNIEXPORT void FN(onRemoteIdentificationReply)(JNIEnv *env, jobject self, jlong token, jstring reply)
{ CALL_VOID("onRemoteIdentificationReply", "(" O "J" S ")V", self, token, reply); }

JNIEXPORT void FN(onRemoteIdentificationReplyError)(JNIEnv *env, jobject self, jlong token, jstring error)
{ CALL_VOID("onRemoteIdentificationReplyError", "(" O "J" S ")V", self, token, error); }
