// Stand-in for the SMB server (the SMB library's host): a loopback TCP server that answers the
// NetBIOS session request (RFC 1002) and, in direct-TCP or NetBIOS framing, the SMB2 (MS-SMB2)
// CLOSE and TREE_DISCONNECT requests for the sessions, trees and file ids its creator opened.
// Any other command is answered STATUS_NOT_SUPPORTED.
package smbpeer;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Set;
import java.util.Vector;

public class SmbPeer implements Closeable {
	public static final int STATUS_FILE_CLOSED = 0xC0000128;
	public static final int STATUS_NETWORK_NAME_DELETED = 0xC00000C9;
	public static final int STATUS_USER_SESSION_DELETED = 0xC0000203;
	public static final int STATUS_NOT_SUPPORTED = 0xC00000BB;
	private final String name;
	private final ServerSocket listener;
	private final Set<Long> sessions = Collections.synchronizedSet(new HashSet<Long>());
	private final Set<String> trees = Collections.synchronizedSet(new HashSet<String>());
	private final Set<String> files = Collections.synchronizedSet(new HashSet<String>());
	private final Vector<Socket> connections = new Vector<Socket>();
	/** When false, requests are read but not answered. */
	public volatile boolean answer = true;
	/** When above 0, a message of this many bytes that answers nothing goes before each answer. */
	public volatile int sendBefore = 0;

	public SmbPeer(String name) throws IOException {
		this.name = name.toUpperCase();
		listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this::accept, "SmbPeer-" + name);
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return listener.getLocalPort();
	}

	public void openSession(long sessionId) {
		sessions.add(sessionId);
	}

	public void openTree(long sessionId, int treeId) {
		trees.add(sessionId + ":" + treeId);
	}

	public void openFile(byte[] fid) {
		files.add(HexFormat.of().formatHex(fid));
	}

	public boolean hasTree(long sessionId, int treeId) {
		return trees.contains(sessionId + ":" + treeId);
	}

	public boolean isOpen(byte[] fid) {
		return files.contains(HexFormat.of().formatHex(fid));
	}

	/** Closes every client connection, as a server going away would. */
	public void dropConnections() throws IOException {
		for (Socket s : connections.toArray(new Socket[0]))
			s.close();
	}

	@Override
	public void close() throws IOException {
		listener.close();
		dropConnections();
	}

	private void accept() {
		while (!listener.isClosed()) {
			try {
				Socket s = listener.accept();
				connections.add(s);
				Thread t = new Thread(() -> serve(s), "SmbPeer-connection");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket s) {
		try (Socket socket = s) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			while (true) {
				int type = in.readUnsignedByte();
				int length = (in.readUnsignedByte() << 16) | in.readUnsignedShort();
				byte[] body = new byte[length];
				in.readFully(body);
				if (type == 0x81) {
					String called = decodeName(body);
					if (called.equals(name) || called.equals("*SMBSERVER")) {
						out.write(new byte[] { (byte) 0x82, 0, 0, 0 });
					} else {
						out.write(new byte[] { (byte) 0x83, 0, 0, 1, (byte) 0x82 });
						return;
					}
				} else if (type == 0 && answer) {
					byte[] reply = answer(ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN));
					if (sendBefore > 0) {
						byte[] before = new byte[4 + sendBefore];
						Arrays.fill(before, (byte) 1);
						out.write(ByteBuffer.wrap(before).putInt(sendBefore).array());
					}
					out.write(new byte[] { 0, (byte) (reply.length >>> 16), (byte) (reply.length >>> 8), (byte) reply.length });
					out.write(reply);
				}
				out.flush();
			}
		} catch (IOException e) {
			connections.remove(s);
		}
	}

	private static String decodeName(byte[] body) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 15; i++)
			sb.append((char) (((body[1 + 2 * i] - 'A') << 4) | (body[2 + 2 * i] - 'A')));
		return sb.toString().trim();
	}

	private byte[] answer(ByteBuffer request) {
		int command = request.getShort(12);
		long sessionId = request.getLong(40);
		int treeId = request.getInt(36);
		int status = STATUS_NOT_SUPPORTED;
		byte[] body = null;
		if (command == 0x0006 || command == 0x0004) {
			if (!sessions.contains(sessionId))
				status = STATUS_USER_SESSION_DELETED;
			else if (!trees.contains(sessionId + ":" + treeId))
				status = STATUS_NETWORK_NAME_DELETED;
			else if (command == 0x0004) {
				// Removing the tree here leaves every file id opened under it still listed as
				// open, unlike an SMB2 server, which closes all opens of a tree on
				// TREE_DISCONNECT.
				trees.remove(sessionId + ":" + treeId);
				status = 0;
				body = new byte[] { 4, 0, 0, 0 };
			} else {
				byte[] fid = new byte[16];
				request.get(64 + 8, fid);
				status = files.remove(HexFormat.of().formatHex(fid)) ? 0 : STATUS_FILE_CLOSED;
				body = new byte[60];
				body[0] = 60;
			}
		}
		if (status != 0)
			body = new byte[] { 9, 0, 0, 0, 0, 0, 0, 0, 0 };
		ByteBuffer reply = ByteBuffer.allocate(64 + body.length).order(ByteOrder.LITTLE_ENDIAN);
		reply.put(request.array(), 0, 64);
		// Every reply grants exactly one credit, whatever the request asked for, whereas a real
		// SMB2 server chooses its own grant and may give more.
		reply.putInt(8, status).putShort(14, (short) 1).putInt(16, 0x1).put(64, body);
		return reply.array();
	}
}
