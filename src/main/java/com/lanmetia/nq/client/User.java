package com.lanmetia.nq.client;

/**
 * A session of one user on a server.
 */
public class User {
	private final Server server;
	final long uid;

	public User(Server server, long uid) {
		this.server = server;
		this.uid = uid;
	}

	public Server getServer() {
		return server;
	}
}
