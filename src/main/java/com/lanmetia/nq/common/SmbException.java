package com.lanmetia.nq.common;

/**
 * An error status answered by an SMB server; the error code is the NT status.
 */
public class SmbException extends NqException {
	private static final long serialVersionUID = 1L;

	public SmbException(String message, int ntStatus) {
		super(message, ntStatus);
	}
}
