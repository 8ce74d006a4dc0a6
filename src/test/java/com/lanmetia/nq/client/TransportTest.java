package com.lanmetia.nq.client;

import static org.junit.jupiter.api.Assertions.*;

import com.lanmetia.nq.config.Config;

import java.net.InetAddress;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import smbpeer.SmbPeer;

/**
 * Checks transport selection and connection. It covers parsing the TRANSPORT setting into a
 * priority map, following changes made through Config, and connecting to a fake SMB peer over
 * plain TCP and NetBIOS. It also checks that a large reply is read whole and that pending requests
 * fail quickly when the connection breaks. Each test starts a peer with session 1 and tree 5.
 */
class TransportTest {
	static final InetAddress[] LOOPBACK = { InetAddress.getLoopbackAddress() };
	SmbPeer peer;
	Server server = new Server("PEER");

	@BeforeEach
	void start() throws Exception {
		peer = new SmbPeer("PEER");
		peer.openSession(1);
		peer.openTree(1, 5);
	}

	@AfterEach
	void stop() throws Exception {
		if (null != server.transport)
			server.transport.disconnect();
		peer.close();
	}

	/**
	 * Renders the map as priority:class:port entries sorted by priority, e.g.
	 * "10:TransportTcpIp:-1 20:TransportTcpNetbios:139", so whole maps compare as strings.
	 */
	static String describe(Map<Integer, LinkedList<TransportManager.TransportItem>> map) {
		StringBuilder sb = new StringBuilder();
		map.keySet().stream().sorted().forEach(k -> map.get(k).forEach(i -> sb.append(k + ":" + i.transport.getClass().getSimpleName() + ":" + i.port + " ")));
		return sb.toString().trim();
	}

	MountParams params(String transports, int port) {
		MountParams mp = new MountParams();
		mp.transports = transports;
		mp.port = port;
		return mp;
	}

	@Test
	void transportSettingIsParsedAndFollowsConfig() throws Exception {
		// An empty setting gives TCP at priority 10 with port -1. NetBIOS takes priority 20
		// whatever its place in the list. Unknown or unsupported entries end in the same TCP-only
		// map.
		assertEquals("10:TransportTcpIp:-1", describe(TransportManager.parseTransport("")));
		assertEquals("10:TransportTcpIp:-1 20:TransportTcpNetbios:139", describe(TransportManager.parseTransport("TRANSPORTSMBOVERNETBIOS:139,TRANSPORTSMBOVERTCP")));
		assertEquals("10:TransportTcpIp:-1", describe(TransportManager.parseTransport("BOGUS,transportsmbovertcp:x")));
		assertEquals("10:TransportTcpIp:-1", describe(TransportManager.parseTransport("BOGUS")));
		assertEquals("10:TransportTcpIp:-1", describe(TransportManager.parseTransport("TRANSPORTSMBOVERQUIC")));
		try {
			// A value set through Config reaches TransportManager, whose map then lists only
			// NetBIOS. The finally block restores "" so later tests see the TCP default.
			Config.jnq.set("TRANSPORT", "TRANSPORTSMBOVERNETBIOS");
			assertEquals("TRANSPORTSMBOVERNETBIOS", TransportManager.getProperties().getProperty("TRANSPORT"));
			assertEquals("20:TransportTcpNetbios:-1", describe(TransportManager.getTransportMap()));
		} finally {
			Config.jnq.set("TRANSPORT", "");
		}
		assertEquals("10:TransportTcpIp:-1", describe(TransportManager.getTransportMap()));
		TransportManager.setProperty("TRANSPORT", null); // as when no TRANSPORT was ever set
		// Setting null removes the key.
		assertNull(TransportManager.getProperties().getProperty("TRANSPORT"));
	}

	@Test
	void connectsOverTcpAndNetbios() throws Exception {
		Transport tcp = TransportManager.connect(LOOPBACK, "PEER", server.smb, server, false, null, params(null, peer.getPort()));
		assertSame(server.transport, tcp);
		assertInstanceOf(TransportTcpIp.class, tcp);
		assertTrue(tcp.isConnected());
		// The first disconnect reports true; a second finds nothing to close and reports false.
		assertTrue(tcp.disconnect());
		assertFalse(tcp.disconnect());

		String netbios = "TRANSPORTSMBOVERNETBIOS:" + peer.getPort();
		// The NetBIOS port comes from the setting, because the mount port is -1.
		Transport nb = TransportManager.connect(LOOPBACK, "PEER", server.smb, server, false, null, params(netbios, -1));
		assertInstanceOf(TransportTcpNetbios.class, nb);
		// The tree-disconnect reply is 68 bytes: a 64-byte SMB2 header and a 4-byte body.
		assertEquals(68, server.smb.exchange(new Share(new User(server, 1), 5), ClientSmb.SMB2_TREE_DISCONNECT, new byte[] { 4, 0, 0, 0 }).length);
		assertFalse(peer.hasTree(1, 5));
		nb.hardDisconnect();
		assertFalse(nb.isConnected());
		// a name the peer does not answer to is refused, and nothing else is left to try
		assertNull(TransportManager.connect(LOOPBACK, "WRONG", server.smb, new Server("WRONG"), false, null, params(netbios, -1)));
		assertNull(TransportManager.connect(LOOPBACK, "PEER", server.smb, new Server("GONE"), false, null, params(null, 1))); // nothing listens on port 1
		assertInstanceOf(TransportTcpNetbios.class, TransportManager.reInitTransport(nb));
		// Each reinit builds a new transport of the same class.
		assertNotSame(nb, TransportManager.reInitTransport(nb));
	}

	@Test
	void messageOf128KiBOrMoreIsReadWhole() throws Exception {
		TransportManager.connect(LOOPBACK, "PEER", server.smb, server, false, null, params(null, peer.getPort()));
		// 135000 is above 131072 bytes (128 KiB); the close must still return 0.
		peer.sendBefore = 135000;
		byte[] fid = new byte[16];
		fid[0] = 7;
		peer.openFile(fid);
		assertEquals(0, server.smb.cleanDoClose(new Share(new User(server, 1), 5), fid));
		assertFalse(peer.isOpen(fid));
	}

	@Test
	void brokenConnectionCallsBackAndWakesWaiters() throws Exception {
		TransportTcp tcp = (TransportTcp) TransportManager.connect(LOOPBACK, "PEER", server.smb, server, false, null, params(null, peer.getPort()));
		CountDownLatch broken = new CountDownLatch(1);
		tcp.connectionBrokenCallback = t -> broken.countDown();
		// With the peer silent, the close can only end when the other thread drops the connection
		// after 300 ms. The 4-second bound shows the waiter is woken by the break.
		peer.answer = false;
		new Thread(() -> {
			try {
				Thread.sleep(300);
				peer.dropConnections();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
		long start = System.currentTimeMillis();
		ClientException e = assertThrows(ClientException.class, () -> server.smb.exchange(new Share(new User(server, 1), 5), ClientSmb.SMB2_CLOSE, new byte[24]));
		assertTrue(e.getMessage().contains("broken"));
		assertTrue(System.currentTimeMillis() - start < 4000);
		assertTrue(broken.await(5, TimeUnit.SECONDS));
		// The break is also recorded on the server.
		assertTrue(server.connectionBroke);
	}
}
