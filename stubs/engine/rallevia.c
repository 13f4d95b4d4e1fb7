/*
 * Stand-in for the game engine: the native library "rallevia" that SurfaceActivity loads. The
 * engine itself is not rebuilt here. Each native method that the Java layer calls is forwarded to
 * the same-named static method of net.rallevia.standin.Engine, which records the call and
 * answers a plain value.
 */
#include <jni.h>

#define ENGINE(name, signature) \
    jclass engine = (*env)->FindClass(env, "net/rallevia/standin/Engine"); \
    jmethodID method = (*env)->GetStaticMethodID(env, engine, name, signature)

JNIEXPORT void JNICALL Java_net_rallevia_SurfaceActivity_nativeInitialize(JNIEnv *env, jclass cls) {
    ENGINE("nativeInitialize", "()V");
    (*env)->CallStaticVoidMethod(env, engine, method);
}

JNIEXPORT jstring JNICALL Java_net_rallevia_SurfaceActivity_nativeStartup(JNIEnv *env, jclass cls) {
    ENGINE("nativeStartup", "()Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, engine, method);
}

JNIEXPORT void JNICALL Java_net_rallevia_SurfaceActivity_nativeShutdown(JNIEnv *env, jclass cls) {
    ENGINE("nativeShutdown", "()V");
    (*env)->CallStaticVoidMethod(env, engine, method);
}

JNIEXPORT jstring JNICALL Java_net_rallevia_SurfaceActivity_getNativeError(JNIEnv *env, jclass cls) {
    ENGINE("getNativeError", "()Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, engine, method);
}

JNIEXPORT void JNICALL Java_net_rallevia_SurfaceActivity_setPurchaseEnabled(JNIEnv *env, jclass cls, jboolean enabled) {
    ENGINE("setPurchaseEnabled", "(Z)V");
    (*env)->CallStaticVoidMethod(env, engine, method, enabled);
}

JNIEXPORT void JNICALL Java_net_rallevia_SurfaceActivity_setPurchaseProduct(JNIEnv *env, jclass cls, jstring productDetailsJson) {
    ENGINE("setPurchaseProduct", "(Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, engine, method, productDetailsJson);
}

JNIEXPORT void JNICALL Java_net_rallevia_SurfaceActivity_setGooglePlayReceipt(JNIEnv *env, jclass cls, jstring signature, jstring signedData) {
    ENGINE("setGooglePlayReceipt", "(Ljava/lang/String;Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, engine, method, signature, signedData);
}

JNIEXPORT void JNICALL Java_net_rallevia_SurfaceAdapterView_setSize(JNIEnv *env, jclass cls, jint width, jint height) {
    ENGINE("setSize", "(II)V");
    (*env)->CallStaticVoidMethod(env, engine, method, width, height);
}

JNIEXPORT void JNICALL Java_net_rallevia_SurfaceAdapterView_renderFrame(JNIEnv *env, jclass cls) {
    ENGINE("renderFrame", "()V");
    (*env)->CallStaticVoidMethod(env, engine, method);
}

JNIEXPORT void JNICALL Java_net_rallevia_HttpService_finishDownload(JNIEnv *env, jclass cls, jlong cookie, jbyteArray data) {
    ENGINE("finishDownload", "(J[B)V");
    (*env)->CallStaticVoidMethod(env, engine, method, cookie, data);
}

JNIEXPORT jstring JNICALL Java_net_rallevia_HeadupView_getInstrumentationKey(JNIEnv *env, jclass cls, jstring version) {
    ENGINE("getInstrumentationKey", "(Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, engine, method, version);
}

JNIEXPORT void JNICALL Java_net_rallevia_async_Strand_dispatchTimeout(JNIEnv *env, jclass cls, jlong cookie) {
    ENGINE("dispatchTimeout", "(J)V");
    (*env)->CallStaticVoidMethod(env, engine, method, cookie);
}

JNIEXPORT jboolean JNICALL Java_net_rallevia_async_Strand_dispatchInterval(JNIEnv *env, jclass cls, jlong cookie) {
    ENGINE("dispatchInterval", "(J)Z");
    return (*env)->CallStaticBooleanMethod(env, engine, method, cookie);
}

JNIEXPORT void JNICALL Java_net_rallevia_async_Strand_dispatchImmediate(JNIEnv *env, jclass cls, jlong cookie) {
    ENGINE("dispatchImmediate", "(J)V");
    (*env)->CallStaticVoidMethod(env, engine, method, cookie);
}
