/*
 * Logs elapsed wall time between successive countTime calls, sharing one static timestamp across
 * all callers.
 */
package com.elrelia.component.general;

import android.os.SystemClock;
import android.util.Log;

public class Debugging {
	static final private boolean DEBUG_ENABLED = true;
	static long lastTime = 0;

	static public void countTime(String info) {
		if (!DEBUG_ENABLED) {
			return;
		}

		long diff = SystemClock.elapsedRealtime() - lastTime;
		// The first call (lastTime 0) or an empty label only resets the mark without logging.
		if (lastTime != 0 && !info.equals("")) {
			Log.d("Profiling: " + info, diff + " ms");
		}
		lastTime = SystemClock.elapsedRealtime();
	}
}
