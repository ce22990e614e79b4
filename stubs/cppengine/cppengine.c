/*
 * Stand-in for the native engine (libCPPEngine.so), which is not part of this project.
 * It implements the natives of TBLib that the Java code calls: each call appends one line,
 * the method's name and its arguments, to the file named by CPPENGINE_LOG, and the edit box
 * keeps its text. It draws, plays and computes nothing else.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define JNI(name) JNIEXPORT void JNICALL Java_com_fx_cppengine_TBLib_##name

static char editBox[4096];

static void logCall(const char *fmt, ...) {
	const char *path = getenv("CPPENGINE_LOG");
	char line[8192];
	va_list args;
	FILE *f;
	if (path == NULL || (f = fopen(path, "a")) == NULL)
		return;
	va_start(args, fmt);
	vsnprintf(line, sizeof(line), fmt, args);
	va_end(args);
	fprintf(f, "%s\n", line);
	fclose(f);
}

/* Copies a Java string into buf as UTF-8; null gives "null". */
static const char *str(JNIEnv *env, jstring s, char *buf, size_t size) {
	if (s == NULL)
		return "null";
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(buf, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return buf;
}

JNI(nativeInitJavaEnv)(JNIEnv *env, jclass c, jobject assets, jobject activity, jstring libPath, jint apiLevel, jint bitsPerPixel) {
	char b[1024];
	logCall("nativeInitJavaEnv %s %s %s %d %d", assets ? "assets" : "null", activity ? "activity" : "null",
			str(env, libPath, b, sizeof(b)), apiLevel, bitsPerPixel);
}

JNI(nativeInitApp)(JNIEnv *env, jclass c, jint width, jint height, jstring dataPath, jstring libPath) {
	char b1[1024], b2[1024];
	logCall("nativeInitApp %d %d %s %s", width, height, str(env, dataPath, b1, sizeof(b1)), str(env, libPath, b2, sizeof(b2)));
}

JNI(nativeShutDownApp)(JNIEnv *env, jclass c) { logCall("nativeShutDownApp"); }
JNI(nativeOnPauseApp)(JNIEnv *env, jclass c) { logCall("nativeOnPauseApp"); }
JNI(nativeOnResumeApp)(JNIEnv *env, jclass c) { logCall("nativeOnResumeApp"); }
JNI(nativeRunSlice)(JNIEnv *env, jclass c) { logCall("nativeRunSlice"); }
JNI(nativeOnContextRestored)(JNIEnv *env, jclass c) { logCall("nativeOnContextRestored"); }
JNI(nativeOnContextLost)(JNIEnv *env, jclass c) { logCall("nativeOnContextLost"); }
JNI(nativeOnSurfaceResized)(JNIEnv *env, jclass c, jint width, jint height) { logCall("nativeOnSurfaceResized %d %d", width, height); }
JNI(nativeRunNewThread)(JNIEnv *env, jclass c, jint type, jint id) { logCall("nativeRunNewThread %d %d", type, id); }
JNI(nativeOnTimerSchedule)(JNIEnv *env, jclass c, jint index) { logCall("nativeOnTimerSchedule %d", index); }
JNI(nativeOnInterstitialAdReceiv)(JNIEnv *env, jclass c, jint result) { logCall("nativeOnInterstitialAdReceiv %d", result); }
JNI(nativeOnBannerAdReceiv)(JNIEnv *env, jclass c, jint result) { logCall("nativeOnBannerAdReceiv %d", result); }

JNI(nativeTouchEvent)(JNIEnv *env, jclass c, jint action, jint pointerId, jfloat x, jfloat y) {
	logCall("nativeTouchEvent %d %d %.1f %.1f", action, pointerId, x, y);
}

JNI(nativeOnTransferred)(JNIEnv *env, jclass c, jint type, jint id, jint total, jint time) {
	logCall("nativeOnTransferred %d %d %d %d", type, id, total, time);
}

JNI(nativeOnWriteToFileEnd)(JNIEnv *env, jclass c, jint type, jint id, jstring path) {
	char b[1024];
	logCall("nativeOnWriteToFileEnd %d %d %s", type, id, str(env, path, b, sizeof(b)));
}

JNI(nativeOnResponseData)(JNIEnv *env, jclass c, jint type, jint id, jint code, jbyteArray data) {
	char body[4096] = "null";
	if (data != NULL) {
		jsize n = (*env)->GetArrayLength(env, data);
		if (n >= (jsize) sizeof(body))
			n = sizeof(body) - 1;
		(*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *) body);
		body[n] = '\0';
	}
	logCall("nativeOnResponseData %d %d %d %s", type, id, code, body);
}

JNIEXPORT jstring JNICALL Java_com_fx_cppengine_TBLib_nativeEditBoxGetText(JNIEnv *env, jclass c) {
	logCall("nativeEditBoxGetText");
	return (*env)->NewStringUTF(env, editBox);
}

JNI(nativeEditBoxClear)(JNIEnv *env, jclass c) {
	editBox[0] = '\0';
	logCall("nativeEditBoxClear");
}

JNI(nativeEditBoxInsertChar)(JNIEnv *env, jclass c, jstring text) {
	char b[1024];
	const char *s = str(env, text, b, sizeof(b));
	if (text != NULL)
		strncat(editBox, s, sizeof(editBox) - strlen(editBox) - 1);
	logCall("nativeEditBoxInsertChar %s", s);
}

/* Removes the last character, with the continuation bytes of a multi-byte one. */
JNI(nativeEditBoxDeletChar)(JNIEnv *env, jclass c) {
	size_t n = strlen(editBox);
	while (n > 0 && (editBox[--n] & 0xC0) == 0x80)
		;
	editBox[n] = '\0';
	logCall("nativeEditBoxDeletChar");
}
