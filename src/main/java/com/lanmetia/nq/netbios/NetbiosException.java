/*
 * Exception type for NetBIOS session failures, passing the message and an error code to
 * NqException.
 */
package com.lanmetia.nq.netbios;

import com.lanmetia.nq.common.NqException;

/**
 * A NetBIOS session error.
 */
public class NetbiosException extends NqException {
	private static final long serialVersionUID = 1L;

	public NetbiosException(String message, int errCode) {
		super(message, errCode);
	}
}
