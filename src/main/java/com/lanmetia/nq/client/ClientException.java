package com.lanmetia.nq.client;

import com.lanmetia.nq.common.NqException;

/**
 * An error of the client itself, not of the server.
 */
public class ClientException extends NqException {
	private static final long serialVersionUID = 1L;

	public ClientException(String message) {
		super(message, -1);
	}
}
