package com.torlelin.utils.executor;

import com.torlelin.utils.NamedThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

/**
 * One shared pool for tasks that run in the background; a task's failure is logged with its name.
 */
public class BackgroundExecutor {

	private static Logger _log = Logger.getLogger(BackgroundExecutor.class);
	private static final BackgroundExecutor instance = new BackgroundExecutor();

	private final ExecutorService executor = Executors.newCachedThreadPool(new NamedThreadFactory("BackgroundExecutor-"));

	public static BackgroundExecutor getInstance() {
		return instance;
	}

	public Future<?> submit(String name, Runnable task) {
		return executor.submit(() -> {
			try {
				task.run();
			} catch (RuntimeException e) {
				_log.error("Background task failed: " + name, e);
			}
		});
	}
}
