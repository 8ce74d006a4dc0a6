package com.lanmetia.nq.client;

/**
 * A share mounted under a local name.
 */
public class Mount {
	private final String name;

	public Mount(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return "Mount [name=" + name + "]";
	}
}
