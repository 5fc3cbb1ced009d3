/*
 * Abstract base for tasks run on ThreadExecutor's pool; all instances compare equal, and the pool
 * is stored just before queuing.
 */
package com.elrelia.component.Threading;

import java.util.concurrent.ThreadPoolExecutor;

public abstract class ThreadRunnable implements Runnable, Comparable<Object> {
	private ThreadPoolExecutor threadPoolExecutor;
	
	protected ThreadPoolExecutor getThreadPoolExecutor() {
		return threadPoolExecutor;
	}

	@Override
	public int compareTo(Object another) {		
		return 0;
	}
	
	public void setThreadPoolExecutor(ThreadPoolExecutor tpe) {
		threadPoolExecutor = tpe;
	}
	
}
