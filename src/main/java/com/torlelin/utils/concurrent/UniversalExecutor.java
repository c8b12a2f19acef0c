package com.torlelin.utils.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Runs named background tasks on daemon threads; the thread carries the task's name while it runs.
 */
public class UniversalExecutor {
	private static final Logger LOG = Logger.getLogger(UniversalExecutor.class);
	private static final UniversalExecutor INSTANCE = new UniversalExecutor();
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r);
		t.setDaemon(true);
		return t;
	});

	public static UniversalExecutor getInstance() {
		return INSTANCE;
	}

	public void submit(String name, Runnable task) {
		pool.execute(() -> {
			Thread.currentThread().setName(name);
			try {
				task.run();
			} catch (RuntimeException e) {
				LOG.debug(Thread.currentThread().getName() + " ended: " + e.getMessage());
			}
		});
	}

	/**
	 * Runs the task after initialDelay, then again delay after each run ends, until a run throws.
	 */
	public void scheduleWithFixedDelay(String name, Runnable task, long initialDelay, long delay, TimeUnit unit) {
		submit(name, () -> {
			try {
				unit.sleep(initialDelay);
				while (true) {
					task.run();
					unit.sleep(delay);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
	}
}
