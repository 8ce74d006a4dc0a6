/*
 * Turns an SmbException into an IOException whose message starts with the status name and its hex
 * value, keeping the original exception as the cause.
 */
package com.lanmetia.nq.common;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps an NT status to an exception that names it.
 */
public class SmbExceptionMapper {
	private static final Map<Integer, String> NAMES = new HashMap<Integer, String>();
	static {
		// These hex literals exceed Integer.MAX_VALUE, so they are negative ints, matching the int
		// error code used as the lookup key.
		NAMES.put(0xC0000008, "STATUS_INVALID_HANDLE");
		NAMES.put(0xC0000022, "STATUS_ACCESS_DENIED");
		NAMES.put(0xC0000128, "STATUS_FILE_CLOSED");
		NAMES.put(0xC00000C9, "STATUS_NETWORK_NAME_DELETED");
		NAMES.put(0xC0000203, "STATUS_USER_SESSION_DELETED");
	}

	public static IOException mapSmbException(SmbException e) {
		String name = NAMES.getOrDefault(e.getErrCode(), "STATUS_UNKNOWN");
		// Example: 0xC0000022 gives "STATUS_ACCESS_DENIED (0xC0000022): " followed by the message;
		// an unlisted code is named STATUS_UNKNOWN.
		return new IOException(name + String.format(" (0x%08X): ", e.getErrCode()) + e.getMessage(), e);
	}
}
