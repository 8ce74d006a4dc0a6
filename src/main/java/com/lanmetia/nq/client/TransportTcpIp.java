/*
 * Connects by trying each address in turn with a plain TCP connect and an openSession hook per
 * address. On the first success it stores the socket, marks itself connected, records the server
 * and starts the transport.
 */
package com.lanmetia.nq.client;

import com.lanmetia.nq.common.TraceLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * SMB directly over TCP (port 445 unless another is given).
 */
class TransportTcpIp extends TransportTcp {

	protected int defaultPort() {
		return 445;
	}

	/** Runs on the new socket before the transport starts; false gives up this address. */
	protected boolean openSession(Socket tcpSocket, String serverName) throws IOException {
		return true;
	}

	@Override
	public boolean connect(InetAddress[] ips, String serverName, ClientSmb smb, Server server, boolean temporaryFlag, byte[] captureHdr, int port, MountParams mountParams) {
		for (InetAddress ip : ips) {
			Socket s = new Socket();
			try {
				// A port of -1 picks defaultPort; the connect timeout is the server's SMB timeout
				// in milliseconds.
				s.connect(new InetSocketAddress(ip, -1 == port ? defaultPort() : port), (int) server.getSmbTimeout());
				if (!openSession(s, serverName)) {
					s.close();
					continue;
				}
				tcpSocket = s;
				socket = new JnqSocket(s);
				connected = true;
				this.server = server;
				initTransport();
				start();
				return true;
			} catch (IOException e) {
				// An IOException on this address is logged and its socket closed, then the next
				// address is tried.
				TraceLog.get().error("Unable to connect to " + ip + ": ", e, 300);
				try {
					s.close();
				} catch (IOException e2) {
					TraceLog.get().caught(e2);
				}
			}
		}
		// Reached when no address connects, including when the array is empty.
		return false;
	}

	@Override
	public Transport copy() {
		return new TransportTcpIp();
	}
}
