package com.lanmetia.nq.common;

/**
 * Monitor that a thread notifies to wake the threads waiting on it.
 */
public class SyncObject {
	public synchronized void syncNotify() {
		notifyAll();
	}
}
