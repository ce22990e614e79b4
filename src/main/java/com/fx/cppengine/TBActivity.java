/*
 * Hosts the native engine's GL view and answers the engine's requests to the platform. onCreate
 * stores the instance in sActivity, adds a TBGLSurfaceView to the layout, links it to the input
 * field, and passes the engine the assets, the native library folder, the SDK level and the
 * display's bits per pixel. Pause and resume are handed on to the view. Most static helpers go
 * through sActivity, so they must not run before onCreate. Downloads and ads report their results
 * later through TBLib's native callbacks.
 */
package com.fx.cppengine;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fx.stubs.AdNetwork;
import com.fx.stubs.Analytics;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

/**
 * The app's only activity: shows the engine's GL view and serves the static calls that TBLib and
 * TBGLSurfaceView forward to it, always for the running activity.
 */
public class TBActivity extends Activity {
	/**
	 * Set on every onCreate and never cleared, so the static helpers use whichever instance was
	 * created last.
	 */
	private static TBActivity sActivity;
	/**
	 * The latest interstitial dialog, kept so the close and is-open calls can reach it; null until
	 * the first openInterstitialAd.
	 */
	private static Dialog sInterstitialAd;
	private TBGLSurfaceView mTBGLSurfaceView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sActivity = this;
		setContentView(R.layout.layout_main_window);

		// The view gets the default locale's country code, for example "US", or an empty string
		// when the locale has none.
		mTBGLSurfaceView = new TBGLSurfaceView(this, Locale.getDefault().getCountry());
		((ViewGroup) findViewById(R.id.layout_for_native_app)).addView(mTBGLSurfaceView);
		mTBGLSurfaceView.setTBEditText(findViewById(R.id.edit_text_for_input));
		TBTimerTask.initHandler();

		// Fills pixelFormat from the display's format, and only its bitsPerPixel reaches the
		// engine; for example, RGBA_8888 gives 32.
		PixelFormat pixelFormat = new PixelFormat();
		PixelFormat.getPixelFormatInfo(getWindowManager().getDefaultDisplay().getPixelFormat(), pixelFormat);
		TBLib.nativeInitJavaEnv(getAssets(), this, getApplicationInfo().nativeLibraryDir, Build.VERSION.SDK_INT,
				pixelFormat.bitsPerPixel);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mTBGLSurfaceView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mTBGLSurfaceView.onResume();
	}

	/**
	 * Lists only volumes that are mounted and have a directory, each path followed by a newline,
	 * for example "/storage/emulated/0\n"; the result is empty when no volume qualifies.
	 */
	public static String getMountedVolumePaths() {
		StorageManager storageManager = (StorageManager) sActivity.getSystemService(STORAGE_SERVICE);
		StringBuilder paths = new StringBuilder();
		for (StorageVolume volume : storageManager.getStorageVolumes()) {
			if (Environment.MEDIA_MOUNTED.equals(volume.getState()) && volume.getDirectory() != null) {
				paths.append(volume.getDirectory().getPath()).append('\n');
			}
		}
		return paths.toString();
	}

	public static int getVersionCode() {
		try {
			// Returns 0 when the package can't be found.
			return sActivity.getPackageManager().getPackageInfo(sActivity.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public static String getMetaData(String name) {
		try {
			Bundle metaData = sActivity.getPackageManager()
					.getApplicationInfo(sActivity.getPackageName(), PackageManager.GET_META_DATA).metaData;
			// Returns null when the app has no meta-data bundle, or when the key is absent or not
			// a string.
			return metaData == null ? null : metaData.getString(name);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static String getCacheAbsolutePath() {
		return sActivity.getCacheDir().getAbsolutePath();
	}

	public static boolean networkIsConnetion() {
		ConnectivityManager cm = (ConnectivityManager) sActivity.getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network the info is null, which reads as disconnected.
		return info != null && info.isConnected();
	}

	public static String getDeviceInfos() {
		return Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.RELEASE + " " + Build.VERSION.SDK_INT;
	}

	/**
	 * Each call builds its own TBFileScan for the given action id.
	 */
	public static void updateFiles(int id, String[] pathNames) {
		new TBFileScan(sActivity, id).updateFiles(pathNames);
	}

	public static void updateFolders(int id, String[] folderPaths) {
		new TBFileScan(sActivity, id).updateFolders(folderPaths);
	}

	public static void renameFolder(int id, String oldPathName, String newPathName) {
		new TBFileScan(sActivity, id).renameFolder(oldPathName, newPathName);
	}

	private static ClipboardManager clipboard() {
		return (ClipboardManager) sActivity.getSystemService(CLIPBOARD_SERVICE);
	}

	/** The primary clip's text, null when there is none. */
	private static CharSequence clipboardText() {
		ClipData clip = clipboard().getPrimaryClip();
		// Only the first item of the primary clip is read.
		return (clip != null && clip.getItemCount() > 0) ? clip.getItemAt(0).getText() : null;
	}

	public static boolean ClipboardHasText() {
		return clipboardText() != null;
	}

	public static String ClipboardGetText() {
		CharSequence text = clipboardText();
		// Missing text comes back as "" rather than null.
		return (text != null) ? text.toString() : "";
	}

	public static boolean ClipboardSetText(String text) {
		// A null label is allowed; once the clip is set the call returns true.
		clipboard().setPrimaryClip(ClipData.newPlainText(null, text));
		return true;
	}

	/**
	 * mode is the MIME type. With a downloadPath the file is copied into that folder first, where
	 * other apps can read it, and the copy is shared.
	 */
	public static void ShareFile(String mode, String downloadPath, String fullPathName, String message) {
		File file = new File(fullPathName);
		// A null or empty downloadPath shares the original file unchanged.
		if (downloadPath != null && downloadPath.length() > 0) {
			File copy = new File(downloadPath, file.getName());
			try {
				// The target folder is created first; if the copy fails, the error is printed and
				// nothing is shared.
				copy.getParentFile().mkdirs();
				Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			file = copy;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(mode);
		intent.putExtra(Intent.EXTRA_STREAM,
				FileProvider.getUriForFile(sActivity, sActivity.getPackageName() + ".fileprovider", file));
		intent.putExtra(Intent.EXTRA_TEXT, message);
		// Lets the app chosen in the chooser read the content URI.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		sActivity.startActivity(Intent.createChooser(intent, null));
	}

	public static void downloadFileUseDM(final int type, final int id, String[] url_pathFileName) {
		// url_pathFileName holds the URL at index 0 and the target file path at index 1.
		final String pathFileName = url_pathFileName[1];
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url_pathFileName[0]));
		request.setDestinationUri(Uri.fromFile(new File(pathFileName)));
		// This id picks out this download among all completion broadcasts.
		final long downloadId = ((DownloadManager) sActivity.getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
		// Each download gets its own receiver. It ignores other downloads' completions and
		// unregisters itself after its own, so the engine hears each download's end once.
		sActivity.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == downloadId) {
					context.unregisterReceiver(this);
					TBLib.nativeOnWriteToFileEnd(type, id, pathFileName);
				}
			}
		}, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), RECEIVER_EXPORTED);
	}

	public static void launchURL(String url) {
		sActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static void openBannerAD(int isTest, int isBottom) {
		FrameLayout layout = sActivity.findViewById(R.id.layout_for_ad);
		// Clearing the layout first makes a repeated open replace the banner rather than stack a
		// second one.
		layout.removeAllViews();
		layout.addView(AdNetwork.banner(sActivity, isTest, new AdNetwork.Listener() {
			@Override
			public void onReceived() {
				TBLib.nativeOnBannerAdReceiv(1);
			}
		}));
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layout.getLayoutParams();
		// An isBottom of 1 pins the ad area to the bottom; any other value pins it to the top.
		params.gravity = (isBottom == 1) ? Gravity.BOTTOM : Gravity.TOP;
		layout.setLayoutParams(params);
		layout.setVisibility(View.VISIBLE);
	}

	public static void closeBannerAD() {
		ViewGroup layout = sActivity.findViewById(R.id.layout_for_ad);
		layout.removeAllViews();
		// GONE makes bannerAdIsOpen return 0 and the reported height 0.
		layout.setVisibility(View.GONE);
	}

	public static int bannerAdIsOpen() {
		return (sActivity.findViewById(R.id.layout_for_ad).getVisibility() == View.VISIBLE) ? 1 : 0;
	}

	public static int getBannerAdLayoutHeight() {
		// A hidden area reports 0 rather than its last laid-out height.
		return (bannerAdIsOpen() == 1) ? sActivity.findViewById(R.id.layout_for_ad).getHeight() : 0;
	}

	public static void openNativeExpressAd() {
		ViewGroup layout = sActivity.findViewById(R.id.layout_for_ad_native);
		layout.removeAllViews();
		layout.addView(AdNetwork.nativeExpress(sActivity));
		layout.setVisibility(View.VISIBLE);
	}

	public static void openInterstitialAd(int isTest, int type) {
		// Each open replaces the reference, so close and is-open act only on the newest dialog.
		sInterstitialAd = AdNetwork.interstitial(sActivity, isTest, type, new AdNetwork.Listener() {
			@Override
			public void onReceived() {
				TBLib.nativeOnInterstitialAdReceiv(1);
			}
		});
	}

	public static void closeInterstitialAd() {
		if (sInterstitialAd != null) {
			sInterstitialAd.dismiss();
		}
	}

	public static int interstitialAdIsOpen() {
		// Returns 1 only while the dialog is showing, so a dialog the user dismissed also reads 0.
		return (sInterstitialAd != null && sInterstitialAd.isShowing()) ? 1 : 0;
	}

	public static void onUMEvent(String eventId) {
		Analytics.onEvent(eventId);
	}
}
