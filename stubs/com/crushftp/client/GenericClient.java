// Stand-in for the host program's client base class: one file transfer client per protocol.
package com.crushftp.client;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

public abstract class GenericClient {
	protected String url;
	protected Vector logQueue;
	protected Properties config = new Properties();

	protected GenericClient(String url, Vector logQueue) {
		this.url = url;
		this.logQueue = logQueue;
	}

	public static Properties copyConnectionItems(Properties item) {
		Properties p = new Properties();
		if (item != null)
			p.putAll(item);
		return p;
	}

	public void setupConfig(Properties prefs, Properties item) {
		if (prefs != null)
			config.putAll(prefs);
	}

	public void setConfig(String key, Object value) {
		config.put(key, value);
	}

	protected void log(String s) {
		if (logQueue != null)
			logQueue.addElement(s);
	}

	public abstract String login(String username, String password, String clientInfo) throws Exception;

	public abstract void logout() throws Exception;

	public abstract boolean makedirs(String path) throws Exception;

	public abstract Properties stat(String path) throws Exception;

	public abstract InputStream download(String path, long startPos, long endPos, boolean binary) throws Exception;

	public abstract OutputStream upload(String path, long startPos, boolean truncate, boolean binary) throws Exception;

	public abstract boolean delete(String path) throws Exception;

	public abstract boolean rename(String from, String to, boolean overwrite) throws Exception;

	public abstract String doCommand(String command) throws Exception;
}
