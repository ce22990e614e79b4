/*
 * Exercises TBActivity and the engine bridge on a Robolectric device. It covers start-up, the
 * renderer life cycle, touches, keys, the soft keyboard, toasts, threads, timers, APK install, the
 * media library, device facts, the clipboard, sharing, system downloads and URLs. Each test
 * triggers the Java side directly or through TBLib, then checks the engine log, the shadowed
 * system services or the started intents. MediaProvider answers MediaStore calls in memory, so
 * media scans can be checked as a set of paths.
 */
package com.fx.cppengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

public class TBActivityTest extends AppTest {

	@Test
	public void startShowsTheGLViewAndInitsTheEngine() throws Exception {
		// The activity must hand the layout's input field to the GL view.
		assertSame(activity.findViewById(R.id.edit_text_for_input), glView.getTBEditText());
		String init = engineLog().get(0);
		assertTrue(init, init.startsWith("nativeInitJavaEnv assets activity "));
		// The last two arguments of nativeInitJavaEnv are the SDK level and the display's bits per
		// pixel, here 35 and 32.
		assertTrue(init, init.endsWith(" 35 32"));
	}

	@Test
	public void rendererInitsOnceThenResizesDrawsAndRestores() throws Exception {
		Field field = TBGLSurfaceView.class.getDeclaredField("mTBRenderer");
		field.setAccessible(true);
		TBRenderer renderer = (TBRenderer) field.get(glView);
		// Clearing the flag lets this surface sequence go through first initialisation again, as
		// the expected nativeInitApp shows.
		TBLib.sInitiated = false;
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 480, 800);
		renderer.onDrawFrame(null);
		// Repeating the 480x800 size must produce no second resize; only the change to 800x480
		// does.
		renderer.onSurfaceChanged(null, 480, 800);
		renderer.onSurfaceChanged(null, 800, 480);
		// A second surface creation must count as a restored context, and the destroyed surface as
		// a lost one.
		renderer.onSurfaceCreated(null, null);
		glView.surfaceDestroyed(glView.getHolder());
		awaitCalls("nativeInitApp 480 800  ", "nativeOnSurfaceResized 480 800", "nativeRunSlice",
				"nativeOnSurfaceResized 800 480", "nativeOnContextRestored", "nativeOnContextLost");
	}

	@Test
	public void pauseAndResumeReachTheEngine() throws Exception {
		controller.pause();
		awaitLog("nativeOnPauseApp");
		controller.resume();
		awaitCalls("nativeOnPauseApp", "nativeOnResumeApp");
	}

	private static MotionEvent touch(int action, int pointers) {
		// Builds an event whose pointers have ids 0 to pointers-1 at (10,20), (30,40) and so on.
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
		for (int i = 0; i < pointers; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 10 + 20 * i;
			coords[i].y = 20 + 20 * i;
		}
		return MotionEvent.obtain(0, 0, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesReachTheEnginePerPointer() throws Exception {
		// The pointer index sits in the action's high bits. 1 shifted by
		// ACTION_POINTER_INDEX_SHIFT (8) is 256, so POINTER_DOWN (5) for the second pointer is
		// 261.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		glView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1));
		glView.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, 2));
		glView.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 2));
		glView.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, 2));
		glView.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1));
		// The engine gets action, pointer id and position. The pointer actions 5 and 6 arrive only
		// for pointer 1, and the move arrives once per pointer.
		awaitCalls("nativeTouchEvent 0 0 10.0 20.0", "nativeTouchEvent 5 1 30.0 40.0", "nativeTouchEvent 2 0 10.0 20.0",
				"nativeTouchEvent 2 1 30.0 40.0", "nativeTouchEvent 6 1 30.0 40.0", "nativeTouchEvent 1 0 10.0 20.0");
	}

	@Test
	public void backAndMenuShutDownAndBackLeavesTheEditText() throws Exception {
		glView.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		glView.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		// Back and menu on the GL view both shut the app down.
		awaitCalls("nativeShutDownApp", "nativeShutDownApp");
		TBEditText editText = glView.getTBEditText();
		editText.requestFocus();
		editText.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back in the edit text must hand focus back to the GL view.
		assertTrue(glView.isFocused());
	}

	@Test
	public void keyboardShowsTheEngineTextAndMirrorsTyping() throws Exception {
		TBLib.nativeEditBoxClear();
		TBLib.nativeEditBoxInsertChar("ab");
		// The field must show the engine's text "ab", sit at x 10 and y 20, take focus and raise
		// the soft keyboard.
		TBLib.ShowKeyboard(1, TBLib.IMEInfo.EDIT_TYPE_TEXT, 1, 10, 20);
		idle();
		TBEditText editText = glView.getTBEditText();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		assertEquals("ab", editText.getText().toString());
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, editText.getInputType());
		assertEquals(10f, editText.getX(), 0);
		assertEquals(20f, editText.getY(), 0);
		assertTrue(editText.isFocused() && shadowOf(imm).isSoftInputVisible());

		// Replacing "b" in "ab" with "xy" must send only the inserted "xy", which leaves the
		// engine's text as "axy".
		editText.getText().replace(1, 2, "xy");
		awaitLog("nativeEditBoxInsertChar xy");
		assertEquals("axy", TBLib.nativeEditBoxGetText());
		// Caret position 1 puts the selection just after "a".
		TBLib.SetPlatformEditBoxCaretPos(1);
		idle();
		assertEquals(1, editText.getSelectionStart());

		TBLib.ShowKeyboard(1, TBLib.IMEInfo.EDIT_TYPE_PASSWORD, 0, 0, 0);
		idle();
		assertTrue(editText.getTransformationMethod() instanceof PasswordTransformationMethod);

		// A zero show flag hides the keyboard and returns focus to the GL view.
		TBLib.ShowKeyboard(0, 0, 0, 0, 0);
		idle();
		assertFalse(shadowOf(imm).isSoftInputVisible());
		assertTrue(glView.isFocused());
	}

	@Test
	public void toastShowsTheTextAndIgnoresNull() {
		// A null toast must be dropped, so only one toast is counted.
		TBLib.ShowToast(null);
		TBLib.ShowToast("saved");
		idle();
		assertEquals(1, ShadowToast.shownToastCount());
		android.view.ViewGroup view = (android.view.ViewGroup) ShadowToast.getLatestToast().getView();
		assertEquals("saved", ((android.widget.TextView) view.getChildAt(0)).getText().toString());
	}

	@Test
	public void workerThreadRunsTheEngine() throws Exception {
		TBLib.RunNewThread(3, 4);
		awaitLog("nativeRunNewThread 3 4");
	}

	@Test
	public void timerFiresAndCancelledTimerDoesNot() throws Exception {
		Object fired = TBTimerManage.newTimer(7);
		Object cancelled = TBTimerManage.newTimer(8);
		// The 100 ms timer is cancelled before it fires, and the 200 ms wait afterwards shows that
		// it never reaches the engine.
		TBTimerManage.schedule(fired, 10);
		TBTimerManage.schedule(cancelled, 100);
		assertTrue(TBTimerManage.cancel(cancelled));
		awaitLog("nativeOnTimerSchedule 7");
		Thread.sleep(200);
		idle();
		assertEquals(Arrays.asList("nativeOnTimerSchedule 7"), engineCalls());
	}

	@Test
	public void installApkAsksForPermissionThenInstalls() throws Exception {
		File apk = new File(activity.getCacheDir(), "update.apk");
		apk.createNewFile();
		// Without the install permission, InstallApk must open the unknown-sources settings for
		// this package and show a toast.
		shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
		TBLib.InstallApk(apk.getPath());
		idle();
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
		assertEquals("package:com.fx.cppengine", settings.getDataString());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("允許安裝未知應用"));

		ComponentName installer = new ComponentName("android", "Installer");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addDataType("application/vnd.android.package-archive");
		// Registers an activity for the APK MIME type so the view intent can resolve, then grants
		// the permission.
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(installer);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(installer, filter);
		shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
		TBLib.InstallApk(apk.getPath());
		idle();
		Intent install = shadowOf(activity).getNextStartedActivity();
		// The APK in the cache folder is offered through the FileProvider's cache root.
		assertEquals("content://com.fx.cppengine.fileprovider/cache/update.apk", install.getDataString());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	/** MediaStore's rows, for Robolectric has no media provider. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Paths recorded by media scans, kept sorted and locked on every access, because awaitRows
		 * reads them while scans may still be writing.
		 */
		static final Set<String> rows = new TreeSet<String>();

		/**
		 * Records the call's arg as a row.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			synchronized (rows) {
				rows.add(arg);
			}
			return new Bundle();
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			synchronized (rows) {
				// Removes the row named by the first selection argument and reports 1 or 0 rows
				// deleted.
				return rows.remove(selectionArgs[0]) ? 1 : 0;
			}
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(projection);
			// Reads the first selection argument as a LIKE prefix: backslash escapes are undone
			// and a trailing % is dropped. So "/x/my\_dir/%" matches rows that start with
			// "/x/my_dir/".
			String prefix = selectionArgs[0].replaceAll("\\\\(.)", "$1").replaceAll("%$", "");
			synchronized (rows) {
				for (String row : rows)
					if (row.startsWith(prefix))
						cursor.addRow(new Object[] { row });
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/**
	 * Polls for up to five seconds (250 times 20 ms) without running the looper, then compares the
	 * row set exactly.
	 */
	private static void awaitRows(String... expected) throws Exception {
		Set<String> want = new TreeSet<String>(Arrays.asList(expected));
		for (int i = 0; i < 250 && !want.equals(MediaProvider.rows); i++)
			Thread.sleep(20);
		assertEquals(want, MediaProvider.rows);
	}

	@Test
	public void mediaLibraryAddsDeletesAndRenames() throws Exception {
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		MediaProvider.rows.clear();
		File dir = new File(activity.getFilesDir(), "music");
		File renamed = new File(activity.getFilesDir(), "songs");
		dir.mkdirs();
		new File(dir, "a.mp3").createNewFile();
		new File(dir, "b.mp3").createNewFile();
		// Rows hold canonical paths, so the expected values are canonical too.
		String a = new File(dir, "a.mp3").getCanonicalPath();
		String b = new File(dir, "b.mp3").getCanonicalPath();

		// Adding one file scans only that file; adding the folder afterwards brings in its other
		// file.
		TBLib.updateFiles(TBFileScan.ACTION_ADD, new String[] { a });
		awaitRows(a);
		TBLib.updateFolders(TBFileScan.ACTION_ADD, new String[] { dir.getPath() });
		awaitRows(a, b);
		// The folder is moved on disk before renameFolder, which must replace both rows with paths
		// under the new name.
		assertTrue(dir.renameTo(renamed));
		TBLib.renameFolder(TBFileScan.ACTION_RENAME, dir.getCanonicalPath(), renamed.getPath());
		awaitRows(renamed.getCanonicalPath() + "/a.mp3", renamed.getCanonicalPath() + "/b.mp3");
		// Deleting the folder must remove every row under it.
		TBLib.updateFolders(TBFileScan.ACTION_DELETE, new String[] { renamed.getCanonicalPath() });
		awaitRows();
		// A delete queues no scan, yet it still lets the scanner go.
		TBFileScan delete = new TBFileScan(activity, TBFileScan.ACTION_DELETE);
		delete.updateFiles(new String[] { a });
		Field connection = TBFileScan.class.getDeclaredField("mediaScanConn");
		connection.setAccessible(true);
		assertFalse(((MediaScannerConnection) connection.get(delete)).isConnected());
	}

	@Test
	public void deviceAndAppFactsComeFromAndroid() throws Exception {
		File sdcard = new File(activity.getFilesDir(), "sdcard");
		shadowOf(activity.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
				"sd", sdcard, "SD", Process.myUserHandle(), Environment.MEDIA_MOUNTED).build());
		shadowOf(activity.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
				"usb", new File("/mnt/usb"), "USB", Process.myUserHandle(), Environment.MEDIA_UNMOUNTED).build());
		// Only the mounted volume is listed, followed by a newline; the unmounted one is skipped.
		assertEquals(sdcard.getPath() + "\n", TBLib.GetMountedVolumePaths());
		assertEquals(1, TBLib.GetVersionCode());
		// With no CHANNEL entry in the meta-data, the lookup gives null.
		assertNull(TBLib.GetMetaData("CHANNEL"));
		assertEquals(activity.getCacheDir().getAbsolutePath(), TBLib.GetCacheAbsolutePath());
		// The device string ends with the SDK level.
		assertTrue(TBLib.GetDeviceInfos().endsWith(" 35"));
		assertTrue(TBLib.NetworkIsConnetion());
		// No active network must read as disconnected.
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertFalse(TBLib.NetworkIsConnetion());
	}

	@Test
	public void clipboardRoundTrip() {
		// An empty clipboard reads as having no text and returns "", not null.
		assertFalse(TBLib.ClipboardHasText());
		assertEquals("", TBLib.ClipboardGetText());
		assertTrue(TBLib.ClipboardSetText("copied"));
		assertTrue(TBLib.ClipboardHasText());
		assertEquals("copied", TBLib.ClipboardGetText());
	}

	@Test
	public void shareFileCopiesItAndSendsThroughAChooser() throws Exception {
		File file = new File(activity.getFilesDir(), "photo.png");
		Files.write(file.toPath(), new byte[] { 1, 2, 3 });
		File shared = new File(activity.getCacheDir(), "share");
		// Sharing through the cache/share folder copies the file there first.
		TBLib.ShareFile("image/png", shared.getPath(), file.getPath(), "look");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("image/png", send.getType());
		assertEquals("look", send.getStringExtra(Intent.EXTRA_TEXT));
		// The copy, not the original, is shared through the provider's cache root.
		assertEquals(Uri.parse("content://com.fx.cppengine.fileprovider/cache/share/photo.png"),
				send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(Arrays.equals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(shared, "photo.png").toPath())));
	}

	@Test
	public void systemDownloadEndsWithItsFile() throws Exception {
		String path = new File(activity.getCacheDir(), "big.zip").getPath();
		// The request is only queued and inspected, so the URL is never fetched.
		TBLib.DownloadFileUseDM(2, 9, new String[] { "http://127.0.0.1:1/big.zip", path });
		idle();
		DownloadManager dm = activity.getSystemService(DownloadManager.class);
		assertEquals(1, shadowOf(dm).getRequestCount());
		assertEquals(Uri.fromFile(new File(path)), shadowOf(shadowOf(dm).getRequest(0)).getDestination());
		// A completion for another id (5) must be ignored, while the one for this download's id
		// (0) reaches the engine exactly once.
		for (long id : new long[] { 5, 0 }) {
			activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
			idle();
		}
		assertEquals(Arrays.asList("nativeOnWriteToFileEnd 2 9 " + path), engineCalls());
	}

	@Test
	public void launchUrlOpensAView() {
		// The URL must reach a VIEW intent unchanged.
		TBLib.launchURL("https://example.org/help");
		idle();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.org/help", view.getDataString());
	}
}
