package com.lanmetia.nq.client;

import com.lanmetia.nq.common.NqException;
import com.lanmetia.nq.netbios.NetbiosException;

import java.io.IOException;
import java.net.InetAddress;

/**
 * A network transport carrying SMB messages to one server.
 */
public interface Transport {

	/** Told when the connection breaks. */
	interface ConnectionBrokenCallback {
		void connectionBroken(Transport transport);
	}

	/** Connects to the first of ips that answers; true when connected and started. */
	boolean connect(InetAddress[] ips, String serverName, ClientSmb smb, Server server, boolean temporaryFlag, byte[] captureHdr, int port, MountParams mountParams);

	/** A new, unconnected transport of the same kind. */
	Transport copy();

	void initTransport();

	void start();

	/** Queues one SMB message for the spooler to send. */
	void send(byte[] message) throws NqException;

	void setDoReceive(boolean doReceive);

	boolean isConnected();

	void setIsConnected(boolean isConnected);

	boolean disconnect() throws NetbiosException;

	void hardDisconnect() throws IOException, ClientException;

	void hardDisconnect(boolean isDisconnect) throws IOException, ClientException;

	boolean isSocketAlive();

	String getSourceIp();

	String getDestinationIp();

	boolean supportsSigning();

	boolean supportsEncryption();
}
