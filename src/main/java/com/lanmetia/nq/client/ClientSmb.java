package com.lanmetia.nq.client;

import com.lanmetia.nq.common.NqException;
import com.lanmetia.nq.common.SmbException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

/**
 * The SMB2 client side (MS-SMB2): builds requests with the 64-byte header, sends them through the
 * server's transport and hands each answer to the request waiting for its message id.
 */
public class ClientSmb {
	static final short SMB2_TREE_DISCONNECT = 0x0004;
	static final short SMB2_CLOSE = 0x0006;
	private long nextMessageId = 1;
	private final Map<Long, Request> pending = new HashMap<Long, Request>();

	private static class Request {
		final Transport transport;
		byte[] answer;
		boolean broken;

		Request(Transport transport) {
			this.transport = transport;
		}
	}

	/** Takes the message the transport received and wakes the request with its message id. */
	public void response(Transport transport) {
		byte[] message = ((TransportBase) transport).takeReceived();
		if (null == message || message.length < 64)
			return;
		long messageId = ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN).getLong(24);
		synchronized (pending) {
			Request request = pending.get(messageId);
			if (null != request) {
				request.answer = message;
				pending.notifyAll();
			}
		}
	}

	/** Wakes every request waiting on this transport: its connection is gone. */
	public void signalAllMatch(Transport transport) {
		synchronized (pending) {
			for (Request request : pending.values())
				if (request.transport == transport)
					request.broken = true;
			pending.notifyAll();
		}
	}

	/** Sends one SMB2 request on the share's tree and session; gives the answer, or throws its error status. */
	byte[] exchange(Share share, short command, byte[] body) throws NqException {
		Server server = share.getUser().getServer();
		Transport transport = server.transport;
		if (null == transport || !transport.isConnected())
			throw new ClientException("Not connected to " + server.getName());
		Request request = new Request(transport);
		long messageId;
		synchronized (pending) {
			messageId = nextMessageId++;
			pending.put(messageId, request);
		}
		ByteBuffer message = ByteBuffer.allocate(64 + body.length).order(ByteOrder.LITTLE_ENDIAN);
		message.put(new byte[] { (byte) 0xFE, 'S', 'M', 'B' }).putShort(4, (short) 64).putShort(12, command).putShort(14, (short) 1);
		message.putLong(24, messageId).putInt(36, share.treeId).putLong(40, share.getUser().uid);
		message.position(64);
		message.put(body);
		try {
			transport.send(message.array());
			long deadline = System.currentTimeMillis() + 5 * server.getSmbTimeout();
			synchronized (pending) {
				while (null == request.answer && !request.broken && System.currentTimeMillis() < deadline)
					pending.wait(Math.max(1, deadline - System.currentTimeMillis()));
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			synchronized (pending) {
				pending.remove(messageId);
			}
		}
		if (null == request.answer)
			throw new ClientException(request.broken ? "Connection to " + server.getName() + " broken" : "No answer from " + server.getName());
		int status = ByteBuffer.wrap(request.answer).order(ByteOrder.LITTLE_ENDIAN).getInt(8);
		if (0 != status)
			throw new SmbException("SMB2 command " + command + " failed", status);
		return request.answer;
	}

	/** SMB2 CLOSE of a file id. */
	public int cleanDoClose(Share share, byte[] fid) throws NqException {
		ByteBuffer body = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 24);
		body.position(8);
		body.put(fid, 0, 16);
		exchange(share, SMB2_CLOSE, body.array());
		return 0;
	}

	/** Closes a search: its context is the directory's file id. */
	public int findClose(Object searchContext, Share share) throws NqException {
		return cleanDoClose(share, (byte[]) searchContext);
	}
}
