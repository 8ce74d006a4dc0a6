package com.lanmetia.nq.client;

import java.util.ArrayList;

/**
 * A search open on a share: its context is the directory's file id, firstNames the names it has
 * read ahead.
 */
public class Directory {
	private final Share share;
	final Object context;
	final ArrayList<String> firstNames = new ArrayList<String>();

	public Directory(Share share, byte[] searchHandle) {
		this.share = share;
		this.context = searchHandle;
	}

	public Share getShare() {
		return share;
	}
}
