package com.lanmetia.nq.client;

/**
 * Settings of one mount: a transport list for it alone (the TRANSPORT setting's form) and a port
 * for the TCP transport (-1: the transport's own).
 */
public class MountParams {
	public String transports;
	public int port = -1;
}
