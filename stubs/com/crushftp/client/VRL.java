// Stand-in for the host program's URL class (the server that loads the task plug-in).
// A plain path (no protocol) counts as a file: URL.
package com.crushftp.client;

import java.util.Properties;

public class VRL {
	String url;
	String protocol = "";
	String username = "";
	String password = "";
	String host = "";
	int port = -1;
	String path = "/";
	Properties config = new Properties();

	public VRL(String url) {
		this.url = url;
		int colon = url.startsWith("/") ? -1 : url.indexOf(':');
		protocol = colon < 0 ? "FILE" : url.substring(0, colon).toUpperCase();
		String rest = url.substring(colon + 1);
		if (protocol.equals("FILE")) {
			path = "/" + rest.replaceFirst("^/+", "");
			return;
		}
		rest = rest.replaceFirst("^//", "");
		int query = rest.indexOf('?');
		if (query >= 0) {
			for (String pair : rest.substring(query + 1).split("&"))
				if (pair.indexOf('=') > 0)
					config.put(Common.url_decode(pair.substring(0, pair.indexOf('='))), Common.url_decode(pair.substring(pair.indexOf('=') + 1)));
			rest = rest.substring(0, query);
		}
		int slash = rest.indexOf('/');
		String authority = slash < 0 ? rest : rest.substring(0, slash);
		path = slash < 0 ? "/" : rest.substring(slash);
		int at = authority.lastIndexOf('@');
		if (at >= 0) {
			String userInfo = authority.substring(0, at);
			authority = authority.substring(at + 1);
			int sep = userInfo.indexOf(':');
			username = Common.url_decode(sep < 0 ? userInfo : userInfo.substring(0, sep));
			password = sep < 0 ? "" : Common.url_decode(userInfo.substring(sep + 1));
		}
		int portSep = authority.lastIndexOf(':');
		host = portSep < 0 ? authority : authority.substring(0, portSep);
		if (portSep >= 0)
			port = Integer.parseInt(authority.substring(portSep + 1));
	}

	public String getProtocol() {
		return protocol;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getPath() {
		return path;
	}

	public Properties getConfig() {
		return config;
	}

	public String toString() {
		return url;
	}

	public String safe() {
		return password.equals("") ? url : url.replace(":" + password + "@", ":********@");
	}

	public static String safe(Properties item) {
		return new VRL(item.getProperty("url", "file:/")).safe();
	}
}
