package com.lanmetia.nq.common;

/**
 * Library error carrying a numeric error code.
 */
public class NqException extends Exception {
	private static final long serialVersionUID = 1L;
	private final int errCode;

	public NqException(String message, int errCode) {
		super(message);
		this.errCode = errCode;
	}

	public int getErrCode() {
		return errCode;
	}
}
