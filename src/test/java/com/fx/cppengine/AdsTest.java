/*
 * Drives the ad and analytics calls through TBLib and runs the main looper after each one. It then
 * checks the ad layouts, the dialog state, the log and the engine callbacks.
 */
package com.fx.cppengine;

import static org.junit.Assert.assertEquals;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fx.stubs.Analytics;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

/** Ads and analytics events, with the stand-ins of the ad network and the analytics service. */
public class AdsTest extends AppTest {

	@Test
	public void bannerOpensAtTheBottomOrTopAndCloses() throws Exception {
		View layout = activity.findViewById(R.id.layout_for_ad);
		assertEquals(0, TBLib.bannerAdIsOpen());
		// The arguments are test mode and bottom placement; the later open with 0 must move the
		// same layout to the top.
		TBLib.openBannerAd(1, 1);
		idle();
		assertEquals(1, TBLib.bannerAdIsOpen());
		assertEquals(50, TBLib.getBannerAdLayoutHeight());
		assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) layout.getLayoutParams()).gravity);
		// Receiving the banner reaches the engine as a single callback with 1.
		assertEquals(Arrays.asList("nativeOnBannerAdReceiv 1"), engineCalls());

		TBLib.openBannerAd(1, 0);
		idle();
		assertEquals(Gravity.TOP, ((FrameLayout.LayoutParams) layout.getLayoutParams()).gravity);
		TBLib.closeBannerAd();
		idle();
		assertEquals(0, TBLib.bannerAdIsOpen());
		assertEquals(0, TBLib.getBannerAdLayoutHeight());
	}

	@Test
	public void nativeExpressAdShows() {
		TBLib.openNativeExpressAd();
		idle();
		ViewGroup layout = (ViewGroup) activity.findViewById(R.id.layout_for_ad_native);
		assertEquals(View.VISIBLE, layout.getVisibility());
		assertEquals("AD", ((TextView) layout.getChildAt(0)).getText().toString());
	}

	@Test
	public void interstitialOpensAndClosesByCallOrUser() throws Exception {
		TBLib.openInterstitialAd(1, 2);
		idle();
		assertEquals(1, TBLib.interstitialAdIsOpen());
		assertEquals(Arrays.asList("nativeOnInterstitialAdReceiv 1"), engineCalls());
		TBLib.closeInterstitialAd();
		idle();
		assertEquals(0, TBLib.interstitialAdIsOpen());

		TBLib.openInterstitialAd(1, 2);
		idle();
		// Pressing back on the dialog dismisses it without closeInterstitialAd, so is-open has to
		// follow the dialog itself.
		ShadowDialog.getLatestDialog().onBackPressed();
		idle();
		assertEquals(0, TBLib.interstitialAdIsOpen());
	}

	@Test
	public void eventReachesTheAnalytics() {
		TBLib.onUMEvent("level_done");
		idle();
		// The event id is read back from the first log line under Analytics.TAG.
		assertEquals("level_done", ShadowLog.getLogsForTag(Analytics.TAG).get(0).msg);
	}
}
