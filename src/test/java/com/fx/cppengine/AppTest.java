package com.fx.cppengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Starts the app as Android does, from the manifest's launcher, with the engine stand-in, whose
 * log tells what the engine received.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static final File ENGINE_LOG = new File(System.getenv("CPPENGINE_LOG"));
	ActivityController<? extends Activity> controller;
	TBActivity activity;
	TBGLSurfaceView glView;
	private int mStartLines;

	@Before
	public void startApp() throws Exception {
		new FileOutputStream(ENGINE_LOG).close();
		// FileProvider keeps its roots across tests, and each test has other app folders.
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.fx.cppengine");
		controller = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
		activity = (TBActivity) controller.get();
		glView = (TBGLSurfaceView) ((android.view.ViewGroup) activity.findViewById(R.id.layout_for_native_app)).getChildAt(0);
		awaitLog("nativeOnResumeApp");
		mStartLines = engineLog().size();
	}

	static List<String> engineLog() throws Exception {
		return Files.readAllLines(ENGINE_LOG.toPath());
	}

	/** What the engine received since the app had started. */
	List<String> engineCalls() throws Exception {
		List<String> lines = engineLog();
		return lines.subList(mStartLines, lines.size());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the engine's log holds the line, for five seconds at most. */
	static void awaitLog(String line) throws Exception {
		for (int i = 0; i < 250 && !engineLog().contains(line); i++) {
			idle();
			Thread.sleep(20);
		}
		assertTrue(line + " not in " + engineLog(), engineLog().contains(line));
	}

	/** Runs the main looper until the engine has received as many calls, then compares them. */
	void awaitCalls(String... expected) throws Exception {
		for (int i = 0; i < 250 && engineCalls().size() < expected.length; i++) {
			idle();
			Thread.sleep(20);
		}
		assertEquals(Arrays.asList(expected), engineCalls());
	}
}
