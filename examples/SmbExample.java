/*
 * Runs the client library against a local SmbPeer: it connects a transport to the peer's port,
 * computes an HMAC-SHA256 signature over a bare SMB2 header, then cleans a phantom reference for a
 * directory and one for a file, and prints what the peer reports as still open. The peer's session
 * 7 and tree 3 match the User uid and Share treeId built later, so requests sent for that share
 * carry ids the peer knows.
 */
import com.lanmetia.nq.auth.SignatureManager;
import com.lanmetia.nq.client.Directory;
import com.lanmetia.nq.client.DirectoryPhantomReference;
import com.lanmetia.nq.client.File;
import com.lanmetia.nq.client.FilePhantomReference;
import com.lanmetia.nq.client.Mount;
import com.lanmetia.nq.client.MountParams;
import com.lanmetia.nq.client.Server;
import com.lanmetia.nq.client.Share;
import com.lanmetia.nq.client.Transport;
import com.lanmetia.nq.client.TransportManager;
import com.lanmetia.nq.client.User;

import java.lang.ref.ReferenceQueue;
import java.net.InetAddress;
import java.util.HexFormat;

import smbpeer.SmbPeer;

/**
 * The SMB library against the SMB peer stand-in: connect, sign a header, and close a leaked file
 * and a leaked search on the server.
 */
public class SmbExample {
	public static void main(String[] args) throws Exception {
		try (SmbPeer peer = new SmbPeer("PEER")) {
			// The first bytes 1 and 2 keep the two 16-byte ids distinct; the rest stay zero.
			byte[] fileId = new byte[16], searchId = new byte[16];
			fileId[0] = 1;
			searchId[0] = 2;
			peer.openSession(7);
			peer.openTree(7, 3);
			peer.openFile(fileId);
			peer.openFile(searchId);
			System.out.println("Peer listening on 127.0.0.1:" + peer.getPort());

			Server server = new Server("PEER");
			MountParams params = new MountParams();
			// MountParams.port defaults to -1, meaning the transport's own port; setting it points
			// the connection at the peer's port instead.
			params.port = peer.getPort();
			Transport transport = TransportManager.connect(new InetAddress[] { InetAddress.getLoopbackAddress() }, "PEER", server.smb, server, false, null, params);
			System.out.println("Connected: " + (transport != null && transport.isConnected()) + " over " + transport.getClass().getSimpleName());

			byte[] header = new byte[64];
			header[0] = (byte) 0xFE;
			// The key is 16 zero bytes, and there is no second buffer (null, with offset and size
			// 0).
			byte[] signature = SignatureManager.getInstance().getAlgorithmByName("HMAC-SHA256").getCipherInstance()
					.calculateMessageSignature(new byte[16], 16, header, 0, header.length, null, 0, 0);
			System.out.println("HMAC-SHA256 signature of the header: " + HexFormat.of().formatHex(signature));

			Share share = new Share(new User(server, 7), 3);
			ReferenceQueue<Object> queue = new ReferenceQueue<Object>();
			new DirectoryPhantomReference(new Directory(share, searchId), queue).clean();
			System.out.println("Leaked search closed on the peer: " + !peer.isOpen(searchId));
			// The File constructor adds fileId to share.files, and Share.disconnectShareInternally
			// sends TREE_DISCONNECT only when that set is empty, so the tree check on the next
			// line depends on this file's id leaving it.
			new FilePhantomReference(new File(share, new Mount("example"), fileId), queue).clean();
			System.out.println("Leaked file closed on the peer: " + !peer.isOpen(fileId) + "; tree disconnected: " + !peer.hasTree(7, 3));
			transport.disconnect();
		}
	}
}
