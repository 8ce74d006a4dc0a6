package com.lanmetia.nq.client;

import com.lanmetia.nq.common.NqException;
import com.lanmetia.nq.common.TraceLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.LinkedList;

/**
 * What the socket transports share: the server, the socket, the queue of framed messages that the
 * spooler thread sends, and the reading of one framed message (a 4-byte header: type 0 and a
 * 24-bit length, as direct TCP and NetBIOS session messages both have it).
 */
abstract class TransportBase implements Transport {
	protected Server server;
	protected JnqSocket socket;
	protected final LinkedList<byte[]> queue = new LinkedList<byte[]>();
	protected byte[] recvHeaderdata = new byte[4];
	private volatile boolean doReceive;
	private volatile boolean receiving;
	private byte[] received;

	public Server getServer() {
		return server;
	}

	public JnqSocket getSocket() {
		return socket;
	}

	public boolean getDoReceive() {
		return doReceive;
	}

	@Override
	public void setDoReceive(boolean doReceive) {
		this.doReceive = doReceive;
	}

	protected void setReceiving(boolean receiving) {
		this.receiving = receiving;
	}

	@Override
	public void send(byte[] message) throws NqException {
		byte[] framed = new byte[message.length + 4];
		framed[1] = (byte) (message.length >>> 16);
		framed[2] = (byte) (message.length >>> 8);
		framed[3] = (byte) message.length;
		System.arraycopy(message, 0, framed, 4, message.length);
		synchronized (queue) {
			queue.add(framed);
			queue.notify();
		}
	}

	/** The message that receivePacketLength read, once; null when there is none. */
	synchronized byte[] takeReceived() {
		byte[] message = received;
		received = null;
		return message;
	}

	/**
	 * Reads one framed message whole and returns its length; 0 while receiving is off or for a
	 * session packet that carries no message. A read timeout throws NqException -505.
	 */
	protected long receivePacketLength() throws NqException {
		if (!doReceive) {
			java.util.concurrent.locks.LockSupport.parkNanos(10000000L);
			return 0;
		}
		try {
			InputStream in = socket.getTcpSocket().getInputStream();
			int type = in.read();
			if (type < 0)
				throw new NqException("Connection closed by peer", -1);
			receiving = true;
			readFully(in, recvHeaderdata, 1, 3);
			recvHeaderdata[0] = (byte) type;
			int length = ((recvHeaderdata[1] & 0xff) << 16) | ((recvHeaderdata[2] & 0xff) << 8) | (recvHeaderdata[3] & 0xff);
			byte[] message = new byte[length];
			readFully(in, message, 0, length);
			if (0 != type || 0 == length)
				return 0;
			synchronized (this) {
				received = message;
			}
			return length;
		} catch (SocketTimeoutException e) {
			throw new NqException("Read timed out", -505);
		} catch (IOException e) {
			throw new NqException("Socket read failed: " + e.getMessage(), -1);
		}
	}

	static void readFully(InputStream in, byte[] buf, int offset, int length) throws IOException {
		while (length > 0) {
			int n = in.read(buf, offset, length);
			if (n < 0)
				throw new IOException("Connection closed by peer");
			offset += n;
			length -= n;
		}
	}

	/** Sends the queued messages in order until told to exit. */
	class Spooler implements Runnable {
		private volatile boolean spoolerThreadExit = false;

		public void setSpoolerThreadExit(boolean spoolerThreadExit) {
			this.spoolerThreadExit = spoolerThreadExit;
		}

		@Override
		public void run() {
			while (!spoolerThreadExit) {
				byte[] packet;
				synchronized (queue) {
					while (queue.isEmpty() && !spoolerThreadExit) {
						try {
							queue.wait();
						} catch (InterruptedException e) {
							return;
						}
					}
					packet = queue.poll();
				}
				if (null == packet)
					continue;
				try {
					OutputStream out = socket.getTcpSocket().getOutputStream();
					out.write(packet);
					out.flush();
				} catch (IOException e) {
					TraceLog.get().error("Spooler could not send: ", e, 10);
				}
			}
		}
	}
}
