package com.lanmetia.nq.client;

import com.lanmetia.nq.common.NqException;
import com.lanmetia.nq.common.TraceLog;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A tree connected on a server for one user, with the file ids open on it.
 */
public class Share {
	private final User user;
	final int treeId;
	public final Set<byte[]> files = Collections.synchronizedSet(new HashSet<byte[]>());

	public Share(User user, int treeId) {
		this.user = user;
		this.treeId = treeId;
	}

	public User getUser() {
		return user;
	}

	/** SMB2 TREE_DISCONNECT of the share, once it has no open files left. */
	public static void disconnectShareInternally(Mount mount, Server server, Share share) throws NqException {
		if (!share.files.isEmpty())
			return;
		TraceLog.get().message("Disconnecting tree " + share.treeId + " of " + mount, 2000);
		server.smb.exchange(share, ClientSmb.SMB2_TREE_DISCONNECT, new byte[] { 4, 0, 0, 0 });
	}
}
