/*
 * Before the SMB traffic starts, sends a NetBIOS session request naming the server (suffix 0x20)
 * as called and JNQCLIENT as calling. It reads the whole answer and accepts the connection only on
 * a positive response. Otherwise the inherited connect closes the socket and moves to the next
 * address.
 */
package com.lanmetia.nq.client;

import com.lanmetia.nq.common.TraceLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * SMB over a NetBIOS session (port 139 unless another is given): a session request for the
 * server's name comes first (RFC 1002 section 4.3.2).
 */
class TransportTcpNetbios extends TransportTcpIp {

	@Override
	protected int defaultPort() {
		return 139;
	}

	@Override
	protected boolean openSession(Socket tcpSocket, String serverName) throws IOException {
		byte[] called = encodeName(serverName, (byte) 0x20);
		byte[] calling = encodeName("JNQCLIENT", (byte) 0x00);
		byte[] request = new byte[4 + called.length + calling.length];
		request[0] = (byte) 0x81;
		// Each encoded name is 34 bytes, so the payload length of 68 fits in the low length byte.
		request[3] = (byte) (called.length + calling.length);
		System.arraycopy(called, 0, request, 4, called.length);
		System.arraycopy(calling, 0, request, 4 + called.length, calling.length);
		OutputStream out = tcpSocket.getOutputStream();
		out.write(request);
		out.flush();
		tcpSocket.setSoTimeout(5000);
		InputStream in = tcpSocket.getInputStream();
		byte[] header = new byte[4];
		readFully(in, header, 0, 4);
		// Reads and discards the answer body, whose length is in header bytes 2 and 3, so the
		// stream is left at the first SMB frame.
		readFully(in, new byte[((header[2] & 0xff) << 8) | (header[3] & 0xff)], 0, ((header[2] & 0xff) << 8) | (header[3] & 0xff));
		// 0x82 is the positive session response; any other type, such as a negative response 0x83,
		// refuses.
		if ((byte) 0x82 == header[0])
			return true;
		TraceLog.get().error("NetBIOS session refused by " + serverName + ", answer type " + (header[0] & 0xff), 300);
		return false;
	}

	/** First-level encoding of a NetBIOS name: 16 bytes padded with spaces, each as two letters. */
	static byte[] encodeName(String name, byte suffix) {
		byte[] raw = new byte[16];
		java.util.Arrays.fill(raw, (byte) ' ');
		byte[] given = name.toUpperCase().getBytes(StandardCharsets.US_ASCII);
		// Only the first 15 characters fit, because the 16th byte is the suffix.
		System.arraycopy(given, 0, raw, 0, Math.min(15, given.length));
		raw[15] = suffix;
		byte[] encoded = new byte[34];
		// The leading 32 is the label length of the 32 letters that follow.
		encoded[0] = 32;
		for (int i = 0; i < 16; i++) {
			// Each byte becomes two letters, from its high and low nibble: 'P' (0x50) gives FA,
			// and a space padding byte (0x20) gives CA.
			encoded[1 + 2 * i] = (byte) ('A' + ((raw[i] & 0xff) >>> 4));
			encoded[2 + 2 * i] = (byte) ('A' + (raw[i] & 0x0f));
		}
		return encoded;
	}

	@Override
	public Transport copy() {
		return new TransportTcpNetbios();
	}
}
