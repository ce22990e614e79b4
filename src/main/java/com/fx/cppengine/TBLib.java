/*
 * Gathers the Java side of the bridge to the native engine in one class. A static initializer
 * loads the native libraries when the class is first used. The native* declarations are entry
 * points implemented in that native code, which Java code calls for lifecycle, frame, input,
 * timer, sensor, ad and transfer events. The plain static methods forward to static methods of
 * TBActivity or TBGLSurfaceView. sInitiated is shared with TBRenderer, which uses it to run
 * nativeInitApp once and to decide when context and resize events are passed on.
 */
package com.fx.cppengine;

import android.app.Activity;
import android.content.res.AssetManager;

public class TBLib
{
	/**
	 * TBRenderer.onSurfaceChanged sets this to true just before its first nativeInitApp call.
	 * While it is false, TBRenderer passes on no context-restore or resize events. Being static,
	 * it keeps its value for the life of the process.
	 */
	static boolean sInitiated = false;
	static {
		// The libraries load in the listed order when TBLib is first initialized, and CPPEngine
		// loads last, so the others are already in the process when it loads. If any one is
		// missing, System.loadLibrary throws UnsatisfiedLinkError, class initialization fails, and
		// no member of TBLib can be used.
		System.loadLibrary("LocalZlib");
		System.loadLibrary("LocalFreeType");
		System.loadLibrary("LocalJpg");
		System.loadLibrary("LocalLua");
		System.loadLibrary("LocalP7zip");
		System.loadLibrary("LocalPng");
		System.loadLibrary("LocalPugiXml");
		System.loadLibrary("LocalPixman");
		System.loadLibrary("LocalCairo");
		System.loadLibrary("LocalSonivox");
		System.loadLibrary("LocalMathomatic");
		System.loadLibrary("LocalTCC");
		System.loadLibrary("LocalPdfium");
		System.loadLibrary("LocalYacas");
		
		System.loadLibrary("CPPEngine");
	}

	//////////////////////////////////////////////////
	// OpenGL Event
	//////////////////////////////////////////////////	
	public static native void nativeInitApp(int surfaceWidth, int surfaceHeight, String dataPath, String libPath);
	public static native void nativeInitJavaEnv(AssetManager assetManager, Activity activity, String externalLibPath, int apiLevel, int windowBitsPerPixel);
	public static native void nativeShutDownApp();
	public static native void nativeOnPauseApp();
	public static native void nativeOnResumeApp();
	/**
	 * TBRenderer.onDrawFrame calls this once per frame on the GL thread.
	 */
	public static native void nativeRunSlice();
	/**
	 * TBRenderer calls this only after initialization, and only when the width or height differs
	 * from the last size it recorded.
	 */
	public static native void nativeOnSurfaceResized(int surfaceWidth, int surfaceHeight);
	/**
	 * motionAction takes the AMOTION_EVENT_ACTION_* values defined at the end of this class.
	 */
	public static native void nativeTouchEvent(int motionAction, int pointerID, float touchX, float touchY);
	public static native void nativeOpenFile(int request_code, String pathFileName);
	public static native void nativeRunNewThread(int type, int id);
	public static native void nativeOnResponseData(int type, int id, int code, byte[] data);
	/**
	 * TBRenderer.onSurfaceCreated calls this only while sInitiated is true. The first surface
	 * creation in a process comes before the first onSurfaceChanged, so it does not trigger this
	 * call.
	 */
	public static native void nativeOnContextRestored();
	public static native void nativeOnContextLost();
	public static native void nativeOnTransferred(int type, int id, int total, int time);
	public static native void nativeOnWriteToFileEnd(int type, int id, String fullPathName);
	/**
	 * Reached through TBTimerTask's handler, with the timerIndex given when the TBTimer was
	 * created, on the thread whose looper the handler is bound to.
	 */
	public static native void nativeOnTimerSchedule(int timerIndex);
	public static native void nativeSetSensorValues(float accelerometX, float accelerometY, float accelerometZ, float gyroscopeX, float gyroscopeY, float gyroscopeZ, float orientationAzimuth, float orientationPitch, float orientationRoll, int sensorType, int accuracy);
	/**
	 * This is a non-native keyboard request among the native events. All five ints, including the
	 * isMultiline flag, pass unchanged to TBGLSurfaceView.ShowKeyboard.
	 */
	public static void ShowKeyboard(int visibility, int editType, int isMultiline, int editTextX, int editTextY) {
		TBGLSurfaceView.ShowKeyboard(visibility, editType, isMultiline, editTextX, editTextY);
	}
	public static native void nativeOnInterstitialAdReceiv(int result);
	public static native void nativeOnBannerAdReceiv(int result);
	public static native String nativeGetGDTstring(int id);
	public static native int nativeOnBackKey();
	public static native int nativeOnMenuKey();
	public static void SetPlatformEditBoxCaretPos(int globalPos) {
		TBGLSurfaceView.SetPlatformEditBoxCaretPos(globalPos);
	}


	//////////////////////////////////////////////////
	// Call Java Function
	//////////////////////////////////////////////////
	public static native String nativeEditBoxGetText();
	public static native int nativeEditBoxGetCaretGlobalOfs();
	public static native void nativeEditBoxClear();
	public static native void nativeEditBoxInsertChar(String insertstr);
	public static native void nativeEditBoxDeletChar();
	/**
	 * Plain holder of one edit box's state: its text, edit type, multi-line flag, caret offset and
	 * on-screen position. The constructor stores its arguments as given with no range checks, so
	 * mEditType can fall outside 0 to 6 and mText can be null.
	 */
	public static class IMEInfo {
		public static final int EDIT_TYPE_TEXT     = 0;
		public static final int EDIT_TYPE_SEARCH   = 1;
		public static final int EDIT_TYPE_PASSWORD = 2;
		public static final int EDIT_TYPE_EMAIL    = 3;
		public static final int EDIT_TYPE_PHONE    = 4;
		public static final int EDIT_TYPE_URL      = 5;
		public static final int EDIT_TYPE_NUMBER   = 6;
		
		public String mText = "";
		public int mEditType = 0;
		public boolean mIsMultiLine = false;
		public int mCaretGlobalOfs = 0;
		public int mEditTextX = 0;
		public int mEditTextY = 0;
		
		public IMEInfo(String text, int editType, boolean isMultiLine, int caretGlobalOfs, int editTextX, int editTextY) {
			mText = text;
			mEditType = editType;
			mIsMultiLine = isMultiLine;
			mCaretGlobalOfs = caretGlobalOfs;
			mEditTextX = editTextX;
			mEditTextY = editTextY;
		}
	}
	/**
	 * Each method from here down to launchURL forwards its arguments to the same-named static
	 * method of TBActivity or TBGLSurfaceView and returns that method's result. The first letter's
	 * case may differ between the two names. These methods add no checks, so null arguments are
	 * passed through.
	 */
	public static String GetMountedVolumePaths() {
		return TBActivity.getMountedVolumePaths();
	}
	public static int GetVersionCode() {
		return TBActivity.getVersionCode();
	}
	public static String GetMetaData(String name) {
		return TBActivity.getMetaData(name);
	}
	public static void updateFiles(int id, String[] pathNames) {
		TBActivity.updateFiles(id, pathNames);
	}
	public static void updateFolders(int id, String[] folderPaths) {
		TBActivity.updateFolders(id, folderPaths);
	}
	public static void renameFolder(int id, String oldPathName, String newPathName) {
		TBActivity.renameFolder(id, oldPathName, newPathName);
	}
	public static void ShowToast(String text) {
		TBGLSurfaceView.showToast(text);
	}
	public static void DownloadData(int type, int id, String[] urlAndConName) {
		TBGLSurfaceView.DownloadData(type, id, urlAndConName);
	}
	public static void RunNewThread(int type, int id) {
		TBGLSurfaceView.RunNewThread(type, id);
	}

	public static String GetCacheAbsolutePath() {
		return TBActivity.getCacheAbsolutePath();
	}
	public static void DownloadFile (int type, int id, String [] urlAndPathFileName) {
		TBGLSurfaceView.DownloadFile(type, id, urlAndPathFileName);
	}
	public static void DownloadFileUseDM (int type, int id, String [] urlAndPathFileName) {
		TBGLSurfaceView.DownloadFileUseDM(type, id, urlAndPathFileName);
	}
	public static void InstallApk(String pathFileName) {
		TBGLSurfaceView.InstallApk(pathFileName);
	}
	public static boolean NetworkIsConnetion() {
		return TBActivity.networkIsConnetion();
	}
	public static String GetDeviceInfos() {
		return TBActivity.getDeviceInfos();
	}
	public static boolean ClipboardHasText() {
		return TBActivity.ClipboardHasText();
	}
	public static String ClipboardGetText() {
		return TBActivity.ClipboardGetText();
	}
	public static boolean ClipboardSetText(String text) {
		return TBActivity.ClipboardSetText(text);
	}
	public static void ShareFile(String mode, String downloadPath, String fullPathName, String message) {
		TBActivity.ShareFile(mode, downloadPath, fullPathName, message);
	}
	public static void openNativeExpressAd() {
		TBGLSurfaceView.openNativeExpressAd();
	}
	public static void openBannerAd(int isTest, int isBottom) {
		TBGLSurfaceView.openBannerAd(isTest, isBottom);
	}
	public static void closeBannerAd() {
		TBGLSurfaceView.closeBannerAd();
	}
	public static int bannerAdIsOpen() {
		return TBActivity.bannerAdIsOpen();
	}
	public static int getBannerAdLayoutHeight() {
		return TBActivity.getBannerAdLayoutHeight();
	}
	public static void openInterstitialAd(int isTest, int type) {
		TBGLSurfaceView.openInterstitialAd(isTest, type);
	}
	public static void closeInterstitialAd() {
		TBGLSurfaceView.closeInterstitialAd();
	}
	public static int interstitialAdIsOpen() {
		return TBActivity.interstitialAdIsOpen();
	}
	public static void onUMEvent(String eventName) {
		TBGLSurfaceView.onUMEvent(eventName);
	}
	public static void launchURL(String stringURL) {
		TBGLSurfaceView.launchURL(stringURL);
	}


	/**
	 * The sensor codes are distinct powers of two (1, 2, 4), so they can be OR-ed into one mask;
	 * for example, ACCELEROMETER | ORIENTATION = 5.
	 */
	public static final int SENSOR_ACCELEROMETER= 0x01; // 1
	public static final int SENSOR_GYROSCOPE    = 0x02; // 2
	public static final int SENSOR_ORIENTATION  = 0x04; // 4
	/**
	 * The external data types use the same bit layout, from 1 to 8; for example, FILE | TEXT = 12.
	 */
	public static final int EXT_DATA_TYPE_INTENT = 0x01; // 1
	public static final int EXT_DATA_TYPE_NEW_INTENT = 0x02; // 2
	public static final int EXT_DATA_TYPE_FILE = 0x04; // 4
	public static final int EXT_DATA_TYPE_TEXT = 0x08; // 8
	/**
	 * These values equal the Android MotionEvent ACTION_* codes of the same names. Codes 3 and 4
	 * have no constant here.
	 */
	public static final int AMOTION_EVENT_ACTION_DOWN = 0;
	public static final int AMOTION_EVENT_ACTION_UP = 1;
	public static final int AMOTION_EVENT_ACTION_MOVE = 2;
	public static final int AMOTION_EVENT_ACTION_POINTER_DOWN = 5;
	public static final int AMOTION_EVENT_ACTION_POINTER_UP = 6;
}
