package com.elrelia.component.Threading;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * ThreadExecutor is the basic class for a comfortable multithreading environment
 */
public class ThreadExecutor {
	/**
	 * Replaced by cancelAll, so never cache this reference.
	 */
	private ThreadPoolExecutor service;
	private final int numberThreads;
	private final int priority;
	private int pos = 0;

	public final static int THREAD_NUMBER_NETWORK = 1; 
	public final static int THREAD_NUMBER_GALLERY = 4; 
	
	public static int DEFAULT_THREAD_NUMBER = 2;

	/**
	 * Creates a new ThreadExecutor
	 * @param threadNumber The number of threads
	 * @param priority The priority
	 */
	public ThreadExecutor(int threadNumber, int priority) {
		this.numberThreads = threadNumber;
		this.priority  = priority;

		this.service = getNewExecutor();
	}
	
	private ThreadPoolExecutor getNewExecutor() {
		ThreadFactory factory = new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r);
				// Must lie between Thread.MIN_PRIORITY and Thread.MAX_PRIORITY, or setPriority
				// throws IllegalArgumentException.
				t.setPriority(priority);
				return t;
			}
		};

		// Core and maximum size are equal, so there are never more than numberThreads threads.
		// Tasks beyond them wait in a PriorityBlockingQueue, which orders its elements by
		// compareTo, so every queued runnable must be Comparable.
		ThreadPoolExecutor service = new ThreadPoolExecutor(numberThreads, numberThreads, 5000L, TimeUnit.MILLISECONDS, new PriorityBlockingQueue());
		service.setThreadFactory(factory);
		return service;
	}

	/**
	 * Adds an AdapterRunnable to the queue
	 * @param runnable The runnable
	 */
	public void execute(AdapterRunnable runnable) {
		// The counter only grows; cancelAll keeps it, so AdapterTask priorities keep rising across
		// cancellations.
		runnable.setPosition(this, pos++);
		this.service.execute(runnable);
	}

	/**
	 * Adds a ThreadRunnable to the queue
	 * @param runnable The runnable
	 */
	public void execute(ThreadRunnable runnable)  {
		// The runnable keeps the pool that is current now; cancelAll swaps in a new one
		// afterwards.
		runnable.setThreadPoolExecutor(this.service);
		this.service.execute(runnable);
	}
	
	/**
	 * Deletes the whole queue and kills all threads
	 */
	public void cancelAll() {
		// Interrupts running tasks and drops queued ones. A fresh pool follows so that execute
		// keeps working.
		this.service.shutdownNow();
		this.service = getNewExecutor();
	}
	
	/**
	 * Gets the current position in the list
	 * @return The position
	 */
	public int getMaxPos() {
		return pos;
	}

	/**
	 * Gets the count of active threads
	 * @return The count of active threads
	 */
	public int getActiveCount() {
		return service.getActiveCount();
	}
}
