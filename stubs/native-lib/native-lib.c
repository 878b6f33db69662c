/* Stand-in for the app's native library "native-lib" (App and LoginActivity `external fun`s).
 * The real library hides the API addresses, API keys and cipher parameters; this one holds none:
 * each function returns the value of a setting (environment variable), read when it is called.
 *   EVNOVIA_API_URL, EVNOVIA_API_TEST_URL   LoginActivity.api() / apiTest()
 *   EVNOVIA_API_KEY, EVNOVIA_API_KEY_TEST   App.keyProd() / keyTest()
 *   EVNOVIA_AES_SALT, EVNOVIA_AES_IV        App.salt() / iv()
 *   EVNOVIA_AES_ITERATIONS, EVNOVIA_AES_KEY_LENGTH   App.iterationCount() / keyLength()
 */
#include <jni.h>
#include <stdlib.h>

static jstring setting(JNIEnv *env, const char *name) {
    const char *value = getenv(name);
    return (*env)->NewStringUTF(env, value ? value : "");
}

static jint number(const char *name) {
    const char *value = getenv(name);
    return value ? (jint) atoi(value) : 0;
}

JNIEXPORT jstring JNICALL Java_tr_gov_evnovia_ui_login_LoginActivity_api(JNIEnv *env, jobject self) {
    return setting(env, "EVNOVIA_API_URL");
}

JNIEXPORT jstring JNICALL Java_tr_gov_evnovia_ui_login_LoginActivity_apiTest(JNIEnv *env, jobject self) {
    return setting(env, "EVNOVIA_API_TEST_URL");
}

JNIEXPORT jstring JNICALL Java_tr_gov_evnovia_App_keyProd(JNIEnv *env, jobject self) {
    return setting(env, "EVNOVIA_API_KEY");
}

JNIEXPORT jstring JNICALL Java_tr_gov_evnovia_App_keyTest(JNIEnv *env, jobject self) {
    return setting(env, "EVNOVIA_API_KEY_TEST");
}

JNIEXPORT jstring JNICALL Java_tr_gov_evnovia_App_salt(JNIEnv *env, jobject self) {
    return setting(env, "EVNOVIA_AES_SALT");
}

JNIEXPORT jstring JNICALL Java_tr_gov_evnovia_App_iv(JNIEnv *env, jobject self) {
    return setting(env, "EVNOVIA_AES_IV");
}

JNIEXPORT jint JNICALL Java_tr_gov_evnovia_App_iterationCount(JNIEnv *env, jobject self) {
    return number("EVNOVIA_AES_ITERATIONS");
}

JNIEXPORT jint JNICALL Java_tr_gov_evnovia_App_keyLength(JNIEnv *env, jobject self) {
    return number("EVNOVIA_AES_KEY_LENGTH");
}
