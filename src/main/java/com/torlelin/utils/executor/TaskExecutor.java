package com.torlelin.utils.executor;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs tasks on a shared pool of daemon threads; a thread takes the task's name while it runs it.
 */
public class TaskExecutor {

	private static final TaskExecutor instance = new TaskExecutor();

	private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
		Thread thread = new Thread(r);
		thread.setDaemon(true);
		return thread;
	});

	public static TaskExecutor getInstance() {
		return instance;
	}

	public <T> Future<T> submit(String name, Callable<T> task) {
		return executor.submit(() -> {
			Thread thread = Thread.currentThread();
			String old = thread.getName();
			thread.setName(name);
			try {
				return task.call();
			} finally {
				thread.setName(old);
			}
		});
	}
}
