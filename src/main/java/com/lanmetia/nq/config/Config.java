package com.lanmetia.nq.config;

import com.lanmetia.nq.common.TraceLog;

import java.util.Properties;

/**
 * The library's settings. A class registered for a setting is told of each change through its
 * static setProperty(String, Object).
 */
public class Config {
	public static final Config jnq = new Config();
	private final Properties values = new Properties();
	private final Properties callBacks = new Properties();

	public Object getNE(String name) {
		return values.get(name);
	}

	public void setCallBacks(String name, String className) {
		callBacks.put(name, className);
	}

	public void set(String name, Object value) throws Exception {
		values.put(name, value);
		String className = callBacks.getProperty(name);
		if (null != className) {
			TraceLog.get().message("Calling back " + className + " for " + name, 1000);
			Class.forName(className).getMethod("setProperty", String.class, Object.class).invoke(null, name, value);
		}
	}
}
