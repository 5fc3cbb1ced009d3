/*
 * Thread with preset delays and a sleep helper that returns true when the sleep is cut short by an
 * interrupt.
 */
package com.elrelia.component.general;

public class InterruptableThread extends Thread {
	public static final int TIME_LONG = 1200;
	protected static final int TIME_SHORT = 600;
	protected static final int TIME_VERY_SHORT = 200;
	
	public boolean waitForInterrupt(int l) {
		try {
			sleep(l);
		}
		catch (InterruptedException e) {
			return true;
		}
		return isInterrupted();
	}
}
