package com.lanmetia.nq.client;

import com.lanmetia.nq.common.NqException;

import java.util.concurrent.locks.ReentrantLock;

/**
 * One SMB server this client talks to, through one transport.
 */
public class Server {
	private final String name;
	private final ReentrantLock lock = new ReentrantLock();
	private int ttl = 60;
	public final ClientSmb smb = new ClientSmb();
	public Transport transport;
	public boolean isReconnecting = false;
	public boolean connectionBroke = false;

	public Server(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** Milliseconds to wait for the server: a socket read, a connect or an answer. */
	public long getSmbTimeout() {
		return 1000;
	}

	public int getTtl() {
		return ttl;
	}

	public boolean isFindable() {
		return true;
	}

	public void setTransport(Transport transport) {
		this.transport = transport;
	}

	public static void lock(Server server) {
		server.lock.lock();
	}

	public static void releaseLock(Server server) {
		server.lock.unlock();
	}

	/** Ends the connection to the server. */
	public void disconnect(Object caller, boolean reconnect, boolean force) throws NqException {
		if (null != transport)
			transport.disconnect();
	}

	@Override
	public String toString() {
		return "Server [name=" + name + "]";
	}
}
