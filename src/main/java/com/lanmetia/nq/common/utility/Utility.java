package com.lanmetia.nq.common.utility;

import java.lang.reflect.Method;

/**
 * Looks up optional classes by name, so a build without them still runs.
 */
public class Utility {

	/** The class of that name, or null when this build does not hold it. */
	public static Class<?> isClassForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	public static class ClassInfo {
		private final Class<?> savedClass;

		public ClassInfo(String name) {
			savedClass = isClassForName(name);
		}

		public boolean isClassSupported() {
			return null != savedClass;
		}

		public Class<?> getSavedClass() {
			return savedClass;
		}
	}

	public static class MethodInfo {
		final Method method;

		public MethodInfo(ClassInfo classInfo, String name, Class<?>[] args) {
			Method found = null;
			try {
				if (classInfo.isClassSupported())
					found = classInfo.getSavedClass().getMethod(name, args);
			} catch (NoSuchMethodException e) {
				com.lanmetia.nq.common.TraceLog.get().error("No method " + name, e, 10);
			}
			method = found;
		}
	}
}
