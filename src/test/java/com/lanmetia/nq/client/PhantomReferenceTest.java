package com.lanmetia.nq.client;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.ref.ReferenceQueue;
import java.net.InetAddress;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import smbpeer.SmbPeer;

/**
 * Checks the cleanup that phantom references run for files and directory searches. Before each
 * test a fake SMB peer gets session 9 with tree 4, and a transport is connected to it over
 * loopback. clean() therefore sends real close requests, and the peer's state shows what happened.
 */
class PhantomReferenceTest {
	SmbPeer peer;
	Server server = new Server("PEER");
	Share share;
	ReferenceQueue<Object> queue = new ReferenceQueue<Object>();
	byte[] fid1 = fid(1), fid2 = fid(2), dirFid = fid(3);

	/**
	 * A 16-byte file id whose first byte is n and last byte 0x7f, so the three ids differ.
	 */
	static byte[] fid(int n) {
		byte[] fid = new byte[16];
		fid[0] = (byte) n;
		fid[15] = (byte) 0x7f;
		return fid;
	}

	@BeforeEach
	void connect() throws Exception {
		peer = new SmbPeer("PEER");
		peer.openSession(9);
		peer.openTree(9, 4);
		MountParams mp = new MountParams();
		mp.port = peer.getPort();
		assertNotNull(TransportManager.connect(new InetAddress[] { InetAddress.getLoopbackAddress() }, "PEER", server.smb, server, false, null, mp));
		share = new Share(new User(server, 9), 4);
	}

	@AfterEach
	void stop() throws Exception {
		server.transport.disconnect();
		peer.close();
	}

	@Test
	void leakedFilesAreClosedThenTheTreeDisconnects() throws Exception {
		peer.openFile(fid1);
		peer.openFile(fid2);
		Mount mount = new Mount("m");
		FilePhantomReference first = new FilePhantomReference(new File(share, mount, fid1), queue);
		FilePhantomReference second = new FilePhantomReference(new File(share, mount, fid2), queue);
		// Closing the first file keeps the tree, because the share still holds the second.
		first.clean();
		assertFalse(peer.isOpen(fid1));
		assertEquals(1, share.files.size());
		assertTrue(peer.hasTree(9, 4)); // fid2 is still open on it
		second.clean();
		assertFalse(peer.isOpen(fid2));
		assertTrue(share.files.isEmpty());
		// Once the share holds no files, the tree is disconnected on the peer.
		assertFalse(peer.hasTree(9, 4));
	}

	@Test
	void anErrorStatusLeavesFilesAndTree() throws Exception {
		new FilePhantomReference(new File(share, new Mount("m"), fid1), queue).clean(); // never opened on the peer
		// The failed close leaves the id recorded in the share and the tree connected.
		assertTrue(share.files.contains(fid1));
		assertTrue(peer.hasTree(9, 4));
	}

	@Test
	void searchesAreClosedAndTheirNamesCleared() throws Exception {
		peer.openFile(dirFid);
		Directory dir = new Directory(share, dirFid);
		dir.firstNames.add("a.txt");
		new DirectoryPhantomReference(dir, queue).clean();
		assertFalse(peer.isOpen(dirFid));
		assertTrue(dir.firstNames.isEmpty());
		dir.firstNames.add("b.txt");
		new DirectoryPhantomReference(dir, queue).clean(); // already closed: the peer answers an error
		// The names are cleared even when the close fails.
		assertTrue(dir.firstNames.isEmpty());
	}
}
