package com.fx.stubs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for the ad network's SDK, which is not part of this project: every ad is a plain
 * placeholder, one solid box with the word "AD", that "loads" at once; the banner and the
 * interstitial tell their listener it was received. It fetches nothing and has no ad logic; isTest
 * and type are taken as they come.
 */
public class AdNetwork {
	public interface Listener {
		void onReceived();
	}

	private static View placeholder(Context context, int height) {
		TextView view = new TextView(context);
		view.setText("AD");
		view.setTextColor(Color.WHITE);
		view.setBackgroundColor(Color.rgb(200, 120, 0));
		view.setGravity(Gravity.CENTER);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				(int) (height * context.getResources().getDisplayMetrics().density)));
		return view;
	}

	public static View banner(Context context, int isTest, Listener listener) {
		View view = placeholder(context, 50);
		listener.onReceived();
		return view;
	}

	public static View nativeExpress(Context context) {
		return placeholder(context, 250);
	}

	/** A dialog the user closes with back or a touch outside it. */
	public static Dialog interstitial(Context context, int isTest, int type, Listener listener) {
		Dialog dialog = new Dialog(context);
		dialog.setContentView(placeholder(context, 300));
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		listener.onReceived();
		return dialog;
	}
}
