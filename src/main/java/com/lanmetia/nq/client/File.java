package com.lanmetia.nq.client;

/**
 * A file open on a share; its id stays in the share's files until it is closed.
 */
public class File {
	final Share share;
	final Mount mount;
	final byte[] fid;

	public File(Share share, Mount mount, byte[] fid) {
		this.share = share;
		this.mount = mount;
		this.fid = fid;
		share.files.add(fid);
	}

	public Server getServer() {
		return share.getUser().getServer();
	}
}
