/*
 * Wraps either a TCP Socket or a QuicSocket behind one set of calls, with the kind chosen at
 * construction. Each constructor sets exactly one socket field and records which one in
 * socketType. Every accessor switches on that type and forwards to the matching socket. For a type
 * matching neither case, the methods fall back to fixed answers: a null address, port -1, closed
 * and shut down true, connected false, and a close that does nothing.
 */
package com.lanmetia.nq.client;

import com.lanmetia.nq.common.TraceLog;
import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Wrapper class holding either QuicSocket or regular socket.
 *
 */

@Corporate
@Standalone
@Iot
@Lite
public class JnqSocket
{
	enum SocketType {
		TCPSOCKET,
		QUICSOCKET
	}
	/**
	 * Null unless the object was built from a QuicSocket. Likewise tcpSocket is null unless it was
	 * built from a Socket, so each getter returns null for the other kind.
	 */
	QuicSocket quicSocket;
	Socket tcpSocket;
	/**
	 * Selects the branch in every switch below. It is set once by whichever constructor ran and is
	 * not reassigned within this class.
	 */
	SocketType socketType;
	
	public JnqSocket(Socket tcpsocket)
	{
		tcpSocket = tcpsocket;
		socketType = SocketType.TCPSOCKET;
	}
	
	public JnqSocket(QuicSocket quicsocket)
	{
		quicSocket = quicsocket;
		socketType = SocketType.QUICSOCKET;
	}
	
	public Socket getTcpSocket() {
		return tcpSocket;
	}


	public QuicSocket getQuicSocket() {
		return quicSocket;
	}

	public InetAddress getInetAddress()
	{
		switch (socketType) {
		case TCPSOCKET:
			return tcpSocket.getInetAddress();
		case QUICSOCKET:
			return quicSocket.getInetAddress();
		default:
			TraceLog.get().error("Invalid socket type = ", this, 10);
		}
		return null;
	}
	
	public int getPort()
	{
		switch (socketType) {
		case TCPSOCKET:
			return tcpSocket.getPort();
		case QUICSOCKET:
			return quicSocket.getPort();
		default:
			TraceLog.get().error("Invalid socket type = ", this, 10);
		}
		// Returned for an unhandled type, the same sentinel getLocalPort uses. It lies outside the
		// valid port range of 0 to 65535.
		return -1;
	}

	public InetAddress getLocalAddress()
	{
		switch (socketType) {
		case TCPSOCKET:
			return tcpSocket.getLocalAddress();
		case QUICSOCKET:
			return quicSocket.getLocalAddress();
		default:
			TraceLog.get().error("Invalid socket type = ", this, 10);
		}
		return null;
	}
	
	public int getLocalPort()
	{
		switch (socketType) {
		case TCPSOCKET:
			return tcpSocket.getLocalPort();
		case QUICSOCKET:
			return quicSocket.getLocalPort();
		default:
			TraceLog.get().error("Invalid socket type = ", this, 10);
		}
		return -1;
	}
	
	public void close() throws IOException
	{
		switch (socketType) {
		case TCPSOCKET:
			tcpSocket.close();
			break;
		case QUICSOCKET:
			quicSocket.close();
			break;
		default:
			break;
		}
	}
	
	public boolean isClosed()
	{
		switch (socketType) {
		case TCPSOCKET:
			return tcpSocket.isClosed();
		case QUICSOCKET:
			return quicSocket.isClosed();
		default:
			break;
		}
        // An unhandled type counts as closed, consistent with the true fallbacks of both shutdown
        // checks and the false fallback of isConnected.
        return true;
	}
	
	public boolean isInputShutdown()
	{		
		switch (socketType) {
		case TCPSOCKET:
			return tcpSocket.isInputShutdown();
		case QUICSOCKET:
			// For QUIC, input shutdown is judged by binding alone, so an unbound socket counts as
			// shut down. isOutputShutdown applies the same test, so the two directions always
			// agree for QUIC.
			return !quicSocket.isBound();
		default:
			break;
		}
		return true;
	}
	

	public boolean isOutputShutdown()
	{		
		switch (socketType) {
		case TCPSOCKET:
			return tcpSocket.isOutputShutdown();
		case QUICSOCKET:
			return !quicSocket.isBound();
		default:
			break;
		}
		return true;
	}
	
	public boolean isConnected() {		
		switch (socketType) {
		case TCPSOCKET:
			return tcpSocket.isConnected();
		case QUICSOCKET:
			return quicSocket.isConnected();
		default:
			break;
		}
		return false;
	}
	
	@Override
	public String toString() {
		// Prints both socket fields, one of which is null for any instance built by these
		// constructors.
		return "JnqSocket [QUICSOCKET=" + quicSocket + ", tcpSocket=" + tcpSocket + ", socketType=" + socketType + "]";
	}

}
