package com.lanmetia.nq.client;

import java.io.IOException;
import java.net.InetAddress;

/**
 * A QUIC connection as JnqSocket uses it; implemented by the optional QUIC transport.
 */
public interface QuicSocket {
	InetAddress getInetAddress();

	int getPort();

	InetAddress getLocalAddress();

	int getLocalPort();

	void close() throws IOException;

	boolean isClosed();

	boolean isBound();

	boolean isConnected();
}
