/*
 * Pairs one java.util.Timer with one TBTimerTask so that a single delayed callback for a
 * timerIndex can be scheduled and cancelled.
 */
package com.fx.cppengine;

import java.util.Timer;
import java.util.TimerTask;

public class TBTimer {
	private Timer mTimer = null;
	private TBTimerTask mTBTimerTask = null;
	
	public TBTimer(int timerIndex) {
		mTimer = new Timer();
		mTBTimerTask = new TBTimerTask(timerIndex);
	}
	
	public void schedule(long delay) {
		if (mTimer != null && mTBTimerTask != null) {
			TimerTask obj = mTBTimerTask.getTimerTaskObject();
			// A TimerTask can be scheduled only once, and a cancelled Timer accepts no tasks; in
			// either case this call throws IllegalStateException.
			if (obj != null)
				mTimer.schedule(obj, delay);
		}
	}
	
	public boolean cancel() {
		if (mTimer != null) {
			mTimer.cancel();
		}
		if (mTBTimerTask != null) {
			return mTBTimerTask.cancel();
		}
		return false;
	}
}
