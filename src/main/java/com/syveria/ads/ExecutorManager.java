/*
 * Runs tasks on one lazily created shared thread pool. Both the static submit and the singleton's
 * execute hand work to the same executor.
 */
package com.syveria.ads;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class ExecutorManager {

	private static ExecutorManager instance;
	private static final ThreadFactory threadFactory = new ThreadFactory() {
		private final AtomicInteger threadCount = new AtomicInteger(1);

		@Override
		public final Thread newThread(Runnable r) {
			return new Thread(r, "TooboxThread #" + this.threadCount.getAndIncrement());
		}
	};
	private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(200);
	/**
	 * Five core threads run tasks first. With the queue capped at 200, extra threads up to 50
	 * start only once the queue is full, and a further task is then rejected by the default
	 * policy.
	 */
	private ThreadPoolExecutor executor = new ThreadPoolExecutor(5, 50, 1L, TimeUnit.SECONDS, workQueue, threadFactory);

	private ExecutorManager() {
	}

	/**
	 * Synchronized, so concurrent first calls cannot create two instances.
	 */
	public static synchronized ExecutorManager getInstance() {
		if (instance == null) {
			instance = new ExecutorManager();
		}
		return instance;
	}

	public final void execute(Runnable r) {
		executor.execute(r);
	}

	public static void submit(Runnable r) {
		getInstance().execute(r);
	}
}
