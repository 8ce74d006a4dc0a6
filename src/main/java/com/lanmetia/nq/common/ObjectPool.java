/*
 * Creates max objects up front and hands them out from a free deque. borrowObject blocks until one
 * is returned, and returnObject puts one back and wakes the waiters.
 */
package com.lanmetia.nq.common;

import java.util.ArrayDeque;

/**
 * A fixed pool of reusable objects, all created at construction.
 */
public abstract class ObjectPool<T> {
	private final ArrayDeque<T> free = new ArrayDeque<T>();

	public ObjectPool(int max) throws NqException {
		for (int i = 0; i < max; i++) {
			T object = createObject();
			// A null from createObject stops construction with error code -23.
			if (null == object)
				throw new NqException("Unable to create pool object", -23);
			free.add(object);
		}
	}

	protected abstract T createObject();

	public synchronized T borrowObject() {
		while (free.isEmpty()) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				// An interrupt keeps the interrupt flag set and returns a new object made outside
				// the pool's count.
				return createObject();
			}
		}
		return free.poll();
	}

	public synchronized void returnObject(T object) {
		free.add(object);
		notifyAll();
	}
}
