package com.lanmetia.nq.client;

import com.lanmetia.nq.common.NqException;
import com.lanmetia.nq.common.SyncObject;
import com.lanmetia.nq.common.TraceLog;
import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;
import com.lanmetia.nq.netbios.NetbiosException;

import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;

/**
 *  This class represents module that provide TCP/IP connectivity.
 */
@Corporate
@Standalone
@Iot
@Lite
abstract class TransportTcp extends TransportBase {

	protected TransportTcp() {
		super();
	}

	protected Transport.ConnectionBrokenCallback connectionBrokenCallback;

	protected TransportBase.Spooler spooler;

	protected Thread spoolThread;
	protected ReceiveThreadBody receiveThreadBody;

	protected Thread receiveThread;

	/**
	 * Flag which indicate existence of connection
	 */
	boolean connected = false;


	/**
	 * TCP socket
	 */
	Socket tcpSocket = null;


	/**
	 * Lock for disconnect
	 */

	protected final Object connectionGuard = new Object();

	/**
	 * Creates the receive and spooler threads but does not start them; start() does that.
	 * getServer() must already be set, because its name goes into the thread names.
	 */
	@Override
	public void initTransport() {
		TraceLog.get().enter(700);

		TraceLog.get().message("Creating ReceiveThread and Spooler thread", 700);

		receiveThreadBody = new ReceiveThreadBody();
		receiveThread = new Thread(receiveThreadBody, "ReceiveThread-TCP-" + getServer().getName());

		spooler = new TransportBase.Spooler();
		spoolThread = new Thread(spooler, "SpoolerThread-TCP-" + getServer().getName());

		TraceLog.get().exit(700);
	}

	@Override
	public String getSourceIp() {
		// Returns null until the socket exists and is connected, since getInetAddress() is null on
		// an unconnected socket.
		if (null != tcpSocket && null != tcpSocket.getInetAddress())
			return tcpSocket.getLocalAddress().getHostAddress();
		else
			return null;
	}

	@Override
	public String getDestinationIp() {
		if (null != tcpSocket && null != tcpSocket.getInetAddress())
			return tcpSocket.getInetAddress().getHostAddress();
		else
			return null;
	}
	
	/**
	 * tcpSocket must be non-null here.
	 */
	public int getTransportPort() {
		return tcpSocket.getLocalPort();
	}

	static class TransportType {

		/** type of transport */
		protected int type;
		/** port to be used by the transport */
		protected int port;

		/**
		 * constructor
		 * 
		 * @param type
		 *            - network transport type
		 * @param port
		 *            - port number
		 */
		protected TransportType(int type, int port) {
			this.type = type;
			this.port = port;
		}
		

	}


	/**
	 * Set by the receive thread after a socket error, so that its next loop pass shuts down.
	 */
	protected boolean doDisconnect = false;

	/**
	 * When true, the receive thread notifies syncObj as it exits, so a waiting disconnect can
	 * proceed.
	 */
	protected boolean waitingDisconnect = false;

	/**
	 * Start all threads that are crucial for module
	 */
	@Override
	public void start() {
		TraceLog.get().enter(this, 700);

		// Daemon threads do not keep the JVM alive after the application ends.
		receiveThread.setDaemon(true);
		receiveThread.start();

		spoolThread.setDaemon(true);
		spoolThread.start();

		TraceLog.get().exit(700);
	}

	/**
	 * check if the transport is connected so we can send and receive
	 * 
	 * @return true if connected
	 */
	@Override
	public boolean isConnected() {
		// Both the flag and the socket state must agree, so a socket closed by the peer reads as
		// disconnected even before the flag is cleared.
		return connected && isSocketConnected();
	}



	@Override
	public void setIsConnected(boolean isConnected) {
		connected = isConnected;
	}



	class ReceiveThreadBody implements Runnable {
		private volatile boolean receiveThreadExit = false;

		public final SyncObject syncObj = new SyncObject();

		protected void setReceiveThreadExit(boolean receiveThreadExit) {
			this.receiveThreadExit = receiveThreadExit;
		}

		@Override
		public void run() {
			TraceLog.get().enter("Starting ReceiveThread with socket=", getSocket(), 700);
			TraceLog.get().message("receiveThread hashCode = ", Integer.valueOf(hashCode()), 2000);
			int len;
			// Cleared on entry, so only an exit request made while the loop runs stops it.
			receiveThreadExit = false;
			while (!receiveThreadExit) {
				try {
					// Each pass holds this body's monitor while it checks state, reads the length
					// and dispatches.
					synchronized (this) {

						// Shut down this component once the socket is gone or a disconnect was requested:
						if (!isSocketAlive() || doDisconnect) {
							// The callback runs before the socket is closed.
							if (null != connectionBrokenCallback) connectionBrokenCallback.connectionBroken(TransportTcp.this);

							try {
								if (connected) {
									getSocket().getTcpSocket().close();
									connected = false;
								}
							} catch (Exception e) {
								receiveThreadExit = true;
								TraceLog.get().exit("Caught exception = ", e, 10);
								return;
							}

							if (waitingDisconnect) {
								syncObj.syncNotify();
							}
							receiveThreadExit = true;
							TraceLog.get().exit("Terminating receiveThread for ", this, 700);
							return;
						}

						// We need to know if/when the first 4 bytes of the
						// packet has at best stabilized in receiveBuffer:
						try {
							// The timeout is reapplied every pass, so a blocked read returns and
							// the loop rechecks doDisconnect.
							getSocket().getTcpSocket().setSoTimeout((int) server.getSmbTimeout()); // so socket read doesn't wait too long
							len = (int) receivePacketLength();
							if (0 == len) {
								// Didn't read enough to know packet length; go
								// back to listening for more data
								setReceiving(false);
								continue;
							}
						} catch (Exception ex) {
							TraceLog.get().error("Exception caught while reading packet length; ex = ", ex, 700, 0);
							if (ex instanceof NetbiosException) {
								NetbiosException nbEx = (NetbiosException) ex;
								// Ignore a Netbios timeout
								if (-507 == nbEx.getErrCode())
									continue; // go back to the top of this loop to continue waiting:
							}
							else if (ex instanceof NqException) {
								NqException nqEx = (NqException) ex;
								// Ignore a read timeout - we probably did a SO_TIMEOUT due to socket configuration:
								if (-505 == nqEx.getErrCode())
									continue; // go back to the top of this loop to continue waiting:
							}
							// Errors are acted on only while connected. For a findable server that
							// is not reconnecting, waiters are woken and connectionBroke is set so
							// another connection sequence can begin.
							if (connected) {
								TraceLog.get().error("Socket error: ", ex, 10, 0);
								// Server disconnected socket abruptly

								doDisconnect = true;
								if (!getServer().isReconnecting && getServer().isFindable()) {
									// for findable servers force reset, so that some
									// other connection sequence may start.
									connected = false;	// streamline this transport instance
									getServer().smb.signalAllMatch(TransportTcp.this);
									getServer().connectionBroke = true;
								}
							}
						}

						Thread.yield();
						getServer().smb.response(TransportTcp.this);

					}
				}
				catch (Exception ex) {
					TraceLog.get().error(ex.getClass().getName() + ", ", ex);
				}
			}

			TraceLog.get().exit(700);
		}
	}



	/**
	 * Asks both threads to exit and wakes any waiter on queue before closing the socket. Returns
	 * true only if the transport was connected. If close() fails, it throws NetbiosException -504
	 * and skips signalAllMatch.
	 */
	@Override
	public boolean disconnect() throws NetbiosException {
		TraceLog.get().enter(this, 700);

		boolean result = false;
		setDoReceive(false);
		if (null != receiveThreadBody)
			receiveThreadBody.setReceiveThreadExit(true);
		if (null != spooler)
			spooler.setSpoolerThreadExit(true);
		synchronized (queue) {
			queue.notify();
		}
		if (connected) {
			connected = false;
			try {
				tcpSocket.close();
			} catch (IOException e) {
				TraceLog.get().error("Invalid socket: ", e, 10, 0);
				TraceLog.get().exit(700);
				throw new NetbiosException("Invalid socket: " + e.getMessage(), -504);
			}
			if(null != getServer() && null != getServer().smb)
				getServer().smb.signalAllMatch(this);
			result = true;
		}
		else {
			if (null != getServer() && null != getServer().smb)
				getServer().smb.signalAllMatch(this);
		}

		TraceLog.get().exit(700);
		return result;
	}

		
	/**
	 * Any exception, including a null tcpSocket, counts as not alive.
	 */
	@Override
	public boolean isSocketAlive() {
		try {
			return !tcpSocket.isClosed() && !tcpSocket.isInputShutdown() && !tcpSocket.isOutputShutdown();
		} catch (Exception e) {
			return false;
		}
	}
	
	
	private boolean isSocketConnected() {
		return null != tcpSocket && tcpSocket.isConnected() && isSocketAlive();
	}

	
	/**
	 * Disconnect and destroy module.
	 */

	@Override
	public void hardDisconnect() throws IOException, ClientException {
		hardDisconnect(true);
	}
	
	/**
	 * Runs under the server lock, which is always released in finally. Errors from
	 * server.disconnect are logged and do not stop the socket close.
	 */
	@Override
	public void hardDisconnect(boolean isDisconnect) throws IOException, ClientException {
		TraceLog.get().enter("isDisconnect=", Boolean.valueOf(isDisconnect), 700);
		Server server = getServer();
		try {
			Server.lock(server);
			if (isDisconnect) {
				try {
					server.disconnect(null, false, true);
				}
				catch (NqException e) {
					TraceLog.get().error("Error disconnecting from server: ", e, 2000, e.getErrCode());
				}
			}
			connected = false;
			setDoReceive(false);

			// socket may be null in some cases
			if (null != socket)
				socket.close();
			else if (!this.equals(server.transport)) 
				TraceLog.get().error(
								"Socket = null, should never happen; this.ransport and server.transport are not the same; Transport: "
											+ this
											+ ", Server: "
											+ server
											+ ", Server transport: "
											+ server.transport);
			else
				TraceLog.get().error(
								"Socket = null, should never happen; Transport: "
											+ this
											+ ", Server: "
											+ server);
		}
		finally {
			Server.releaseLock(server);
		}
		TraceLog.get().exit(700);
	}



	/**
	 * Check if a transport supports signing or not.  TCP and NETBIOS versions will always return True.
	 */
	@Override
	public boolean supportsSigning() {
		return true;
	}



	/**
	 * Check if a transport supports encryption or not.  TCP and NETBIOS versions will always return True.
	 */
	@Override
	public boolean supportsEncryption() {
		return true;
	}



	@Override
	public String toString() {
		// server is null on a copy that has not connected yet.
		return 		"TransportTcp [class=" + this.getClass().getName() 
				+ ", connectionBrokenCallback=" + connectionBrokenCallback 
				+ ", server=" + server
				+ ", connected=" + connected 
				+ ", getTtl=" + (null == server ? "" : server.getTtl()) 
				+ ", doReceive=" + getDoReceive() 
				+ ", recvHeaderdata=" + Arrays.toString(recvHeaderdata)
				+ ", socket=" + tcpSocket 
				+ ", doDisconnect=" + doDisconnect + ", waitingDisconect=" + waitingDisconnect + "]";
	}

}
