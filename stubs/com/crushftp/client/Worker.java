// Stand-in for the host program's worker pool: a thread a job, which the runner can wait for.
package com.crushftp.client;

import java.util.Vector;

public class Worker {
	private static final Vector<Thread> started = new Vector<Thread>();

	public static boolean startWorker(Runnable r) {
		Thread t = new Thread(r, "Worker");
		t.setDaemon(true);
		started.add(t);
		t.start();
		return true;
	}

	/** Waits until every worker started so far, and any they start, has ended. */
	public static void joinAll() throws InterruptedException {
		while (!started.isEmpty())
			started.remove(0).join();
	}
}
