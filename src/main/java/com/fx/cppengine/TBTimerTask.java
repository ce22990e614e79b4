/*
 * Turns a timer firing on the Timer's background thread into a message posted to sHandler. The
 * handler's handleMessage then calls nativeOnTimerSchedule with the task's timerIndex. initHandler
 * must run before any task fires; otherwise run() uses a null sHandler.
 */
package com.fx.cppengine;

import android.os.Handler;
import android.os.Message;

import java.util.TimerTask;

public class TBTimerTask {
	private static final int HANDLER_ON_NATIVE_TIMER_SCHEDULE = 1;
	private static Handler	sHandler = null;

	private TimerTask mTimerTask = null;
	private int	mTimerIndex = 0;
	
	public TBTimerTask(int timerIndex) {
		mTimerIndex = timerIndex;
		mTimerTask = new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
	            message.what	= HANDLER_ON_NATIVE_TIMER_SCHEDULE;
	            message.arg1	= mTimerIndex;
	            sHandler.sendMessage(message);
			}
		};
	}
	
	public boolean cancel() {
		if (mTimerTask != null) {
			return mTimerTask.cancel();
		}
		return false;
	}
	
	public TimerTask getTimerTaskObject() {
		return mTimerTask;
	}
	
	public static void initHandler() {
		if (sHandler == null) {
			// The no-argument Handler binds to the looper of the thread that calls initHandler, so
			// nativeOnTimerSchedule runs on that thread, and that thread must have a Looper.
			sHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch(msg.what) {
						case HANDLER_ON_NATIVE_TIMER_SCHEDULE: {
							TBLib.nativeOnTimerSchedule(msg.arg1);
							break;
						}
	                }//switch
				}
			};
		}
	}
}
