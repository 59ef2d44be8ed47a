package com.belberex.funtastic.core;

import java.util.ArrayList;

/**
 * Runs pushed jobs on their own threads, at most MAX_CONNECTIONS at once; a job reports
 * didComplete when it ends and the next waiting job starts.
 */
public class ConnectionManager {

	public static final int MAX_CONNECTIONS = 5;

	private static ConnectionManager instance;

	private ArrayList<Runnable> active = new ArrayList<Runnable>();
	private ArrayList<Runnable> queue = new ArrayList<Runnable>();

	public static synchronized ConnectionManager getInstance() {
		if (instance == null)
			instance = new ConnectionManager();
		return instance;
	}

	/**
	 * When all slots are taken, the job only waits in the queue; a later didComplete starts it.
	 */
	public synchronized void push(Runnable runnable) {
		queue.add(runnable);
		if (active.size() < MAX_CONNECTIONS)
			startNext();
	}

	/**
	 * Called only from the synchronized methods, so the lists are never changed without the lock.
	 * Jobs start in the order they were pushed.
	 */
	private void startNext() {
		if (!queue.isEmpty()) {
			Runnable next = queue.remove(0);
			active.add(next);
			new Thread(next).start();
		}
	}

	/**
	 * Each job must call this when it ends; otherwise its slot stays taken and at most
	 * MAX_CONNECTIONS - 1 jobs can run.
	 */
	public synchronized void didComplete(Runnable runnable) {
		active.remove(runnable);
		startNext();
	}
}
