/* libagora_fpa_service.so: joins FpaProxyServiceImpl's native methods to the proxy core (fpa_sdk.h),
 * and hands the core's events to its static handleOn* methods. */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include "fpa_sdk.h"

#define JNI(type, name) JNIEXPORT type JNICALL Java_io_agora_fpa_proxy_FpaProxyServiceImpl_##name
#define INFO_CLASS "Lio/agora/fpa/proxy/FpaProxyConnectionInfo;"

static JavaVM *vm;
static jclass impl_class, info_class, diagnosis_class;
static jmethodID info_init, diagnosis_init, handlers[4];
static jfieldID native_ptr;
/* The WeakReference given at start; events reach Java only while it is set. */
static jobject service_ref;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;

/* A malloc'd copy of a Java string, "" for null. */
static char *utf(JNIEnv *env, jstring s) {
    const char *chars = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    char *copy = strdup(chars ? chars : "");
    if (chars) (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

/* Reads field name of object o with Get<kind>Field. */
#define FIELD(kind, o, name, sig) \
    (*env)->Get##kind##Field(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, sig))
#define STRING_FIELD(o, name) utf(env, FIELD(Object, o, name, "Ljava/lang/String;"))

static void on_event(int event, const fpa_conn *c, int reason) {
    JNIEnv *env;
    pthread_mutex_lock(&mu);
    if (service_ref && (*vm)->AttachCurrentThread(vm, (void **)&env, NULL) == 0) {
        jobject info = (*env)->NewObject(env, info_class, info_init, (*env)->NewStringUTF(env, c->host),
                                         (*env)->NewStringUTF(env, c->type), (*env)->NewStringUTF(env, c->id),
                                         c->dst_port, c->local_port);
        (*env)->CallStaticVoidMethod(env, impl_class, handlers[event], service_ref, info, reason);
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
        (*vm)->DetachCurrentThread(vm);
    }
    pthread_mutex_unlock(&mu);
}

JNI(jint, nativeSetup)(JNIEnv *env, jobject self) {
    static const char *names[4] = {"handleOnConnected", "handleOnAccelerationSuccess", "handleOnConnectionFailed",
                                   "handleOnDisconnectedAndFallback"};
    (*env)->GetJavaVM(env, &vm);
    impl_class = (*env)->NewGlobalRef(env, (*env)->GetObjectClass(env, self));
    info_class = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "io/agora/fpa/proxy/FpaProxyConnectionInfo"));
    diagnosis_class = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "io/agora/fpa/proxy/FpaProxyServiceDiagnosisInfo"));
    if (!info_class || !diagnosis_class) goto fail;
    info_init = (*env)->GetMethodID(env, info_class, "<init>", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;II)V");
    diagnosis_init = (*env)->GetMethodID(env, diagnosis_class, "<init>", "(Ljava/lang/String;Ljava/lang/String;)V");
    native_ptr = (*env)->GetFieldID(env, impl_class, "mNativePtr", "J");
    for (int i = 0; i < 4; i++)
        if (!(handlers[i] = (*env)->GetStaticMethodID(env, impl_class, names[i], i < 2
                ? "(Ljava/lang/ref/WeakReference;" INFO_CLASS ")V" : "(Ljava/lang/ref/WeakReference;" INFO_CLASS "I)V")))
            goto fail;
    if (info_init && diagnosis_init && native_ptr) return 0;
fail:
    (*env)->ExceptionClear(env);
    return -1;
}

JNI(jint, nativeServiceStart)(JNIEnv *env, jobject self, jobject ref, jobject config) {
    char *app_id = STRING_FIELD(config, "appId"), *token = STRING_FIELD(config, "token");
    char *log_path = STRING_FIELD(config, "logFilePath");
    pthread_mutex_lock(&mu);
    if (service_ref) (*env)->DeleteGlobalRef(env, service_ref);
    service_ref = (*env)->NewGlobalRef(env, ref);
    pthread_mutex_unlock(&mu);
    int ret = fpa_start(app_id, token, FIELD(Int, config, "logLevel", "I"), log_path,
                        FIELD(Int, config, "fileSizeInKb", "I"), on_event);
    if (ret >= 0) (*env)->SetLongField(env, self, native_ptr, (jlong)(intptr_t)&service_ref);
    free(app_id), free(token), free(log_path);
    return ret;
}

JNI(jint, nativeStop)(JNIEnv *env, jobject self) {
    fpa_stop();
    pthread_mutex_lock(&mu);
    if (service_ref) (*env)->DeleteGlobalRef(env, service_ref);
    service_ref = NULL;
    pthread_mutex_unlock(&mu);
    return 0;
}

JNI(jint, nativeSetOrUpdateHttpProxyChainConfig)(JNIEnv *env, jobject self, jobject config) {
    jobjectArray array = FIELD(Object, config, "chainArray", "[Lio/agora/fpa/proxy/FpaChainInfo;");
    int n = (*env)->GetArrayLength(env, array);
    fpa_chain *chains = calloc(n, sizeof *chains);
    for (int i = 0; i < n; i++) {
        jobject info = (*env)->GetObjectArrayElement(env, array, i);
        chains[i] = (fpa_chain){FIELD(Int, info, "chainId", "I"), STRING_FIELD(info, "address"),
                                FIELD(Int, info, "port", "I"), FIELD(Boolean, info, "enableFallback", "Z")};
        (*env)->DeleteLocalRef(env, info);
    }
    int ret = fpa_set_chains(chains, n, FIELD(Boolean, config, "fallback_when_no_chain_available", "Z"));
    for (int i = 0; i < n; i++) free((char *)chains[i].address);
    free(chains);
    return ret;
}

JNI(jint, nativeSetParameters)(JNIEnv *env, jobject self, jstring params) {
    char *p = utf(env, params);
    int ret = fpa_set_parameters(p);
    free(p);
    return ret;
}

JNI(jint, nativeGetHttpProxyPort)(JNIEnv *env, jobject self) {
    return fpa_http_port();
}

JNI(jint, nativeGetTransparentProxyPort)(JNIEnv *env, jobject self, jint chain_id, jstring dst, jint port,
                                         jboolean fallback) {
    char *host = utf(env, dst);
    int ret = fpa_transparent_port(chain_id, host, port, fallback);
    free(host);
    return ret;
}

JNI(jobject, nativeGetDiagnosisInfo)(JNIEnv *env, jobject self) {
    return (*env)->NewObject(env, diagnosis_class, diagnosis_init, (*env)->NewStringUTF(env, fpa_install_id()),
                             (*env)->NewStringUTF(env, fpa_instance_id()));
}

JNI(jstring, nativeGetSDKBuildInfo)(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, fpa_build_info());
}

JNI(jstring, nativeGetSDKVersion)(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, fpa_version());
}
