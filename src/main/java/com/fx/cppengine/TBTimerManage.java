/*
 * Exposes TBTimer through static calls that take Object. A null or non-TBTimer argument, or any
 * exception thrown while scheduling or cancelling, is swallowed, and cancel then returns false.
 */
package com.fx.cppengine;

public class TBTimerManage {
	public static Object newTimer(int timerIndex) {
		return new TBTimer(timerIndex);
	}
	public static void schedule(Object objTimer, long delay) {
		if (objTimer != null) {
			try {
				TBTimer obj = (TBTimer)objTimer;
				obj.schedule(delay);
			} catch (Exception e) {
				
			}
		}
	}
	public static boolean cancel(Object objTimer) {
		if (objTimer != null) {
			try {
				TBTimer obj = (TBTimer)objTimer;
				return obj.cancel();
			} catch (Exception e) {
				
			}
		}
		return false;
	}
}
