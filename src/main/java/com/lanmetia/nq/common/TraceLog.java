package com.lanmetia.nq.common;

/**
 * Trace output to stderr. A line is printed when its level is at or below the system property
 * jnq.trace.level (default 10). The level is the last int argument; an error's last two ints are
 * its level and its error code. Without one, errors are level 10 and the rest 2000.
 */
public class TraceLog {
	private static final TraceLog instance = new TraceLog();

	public static TraceLog get() {
		return instance;
	}

	public boolean canLog(int level) {
		return level <= Integer.getInteger("jnq.trace.level", 10);
	}

	private void print(String kind, int defaultLevel, Object... args) {
		int n = args.length;
		int trailing = 0;
		while (trailing < n && (n - trailing - 1 > 0 || n == 1) && args[n - trailing - 1] instanceof Integer)
			trailing++;
		int used = kind.equals("error") ? Math.min(trailing, 2) : Math.min(trailing, 1);
		int level = used == 0 ? defaultLevel : (Integer) args[n - used];
		if (!canLog(level))
			return;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n - used; i++)
			sb.append(args[i]);
		System.err.println("[jnq " + kind + "] " + Thread.currentThread().getName() + ": " + sb);
	}

	public void enter(Object... args) {
		print("enter", 2000, args);
	}

	public void exit(Object... args) {
		print("exit", 2000, args);
	}

	public void message(Object... args) {
		print("message", 2000, args);
	}

	public void error(Object... args) {
		print("error", 10, args);
	}

	public void caught(Throwable t) {
		print("caught", 10, t);
	}
}
