// Stand-in for the host program's worker pool.
package com.crushftp.client;

public class Worker {
	public static boolean startWorker(Runnable r) {
		Thread t = new Thread(r, "Worker");
		t.setDaemon(true);
		t.start();
		return true;
	}
}
