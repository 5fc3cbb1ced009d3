package com.elrelia.component.Threading;

/**
 * Work queued in a ThreadExecutor for a list position; ordered in its priority queue.
 */
public interface AdapterRunnable extends Runnable, Comparable<Object> {
	/**
	 * Called by the executor before queueing: its submission number.
	 */
	public abstract void setPosition(ThreadExecutor executor, int position);
}
