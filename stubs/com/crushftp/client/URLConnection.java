// Stand-in for the host program's HTTP connection, handing on to java.net.http.HttpClient. The
// system property redirect.<host> (e.g. redirect.graph.microsoft.com=http://127.0.0.1:8123)
// sends requests for that host to another server, such as a local stand-in.
package com.crushftp.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Properties;

public class URLConnection {
	static final HttpClient client = HttpClient.newHttpClient();
	String url;
	String method = "GET";
	HttpRequest.Builder request;
	ByteArrayOutputStream body = new ByteArrayOutputStream();
	HttpResponse<byte[]> response;
	boolean doOutput;
	long length = -1;

	URLConnection(String url) {
		this.url = url;
		request = HttpRequest.newBuilder();
	}

	public static URLConnection openConnection(VRL vrl, Properties config) {
		String url = vrl.toString();
		String redirect = System.getProperty("redirect." + vrl.getHost());
		if (redirect != null)
			url = redirect + url.substring(url.indexOf('/', url.indexOf("//") + 2));
		return new URLConnection(url.replace("\"", "%22").replace(" ", "%20"));
	}

	public void setRequestMethod(String method) {
		this.method = method;
	}

	public void setRequestProperty(String key, String value) {
		if (!key.equalsIgnoreCase("Content-Length"))
			request.header(key, value);
	}

	public void setDoOutput(boolean doOutput) {
		this.doOutput = doOutput;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public OutputStream getOutputStream() throws Exception {
		if (!doOutput)
			throw new java.net.ProtocolException("Output not enabled: setDoOutput(true) first.");
		return body;
	}

	public int getResponseCode() throws Exception {
		if (response == null) {
			HttpRequest.BodyPublisher publisher = body.size() > 0 ? HttpRequest.BodyPublishers.ofByteArray(body.toByteArray(), 0, length < 0 ? body.size() : (int) length) : HttpRequest.BodyPublishers.noBody();
			response = client.send(request.uri(URI.create(url)).method(method, publisher).build(), HttpResponse.BodyHandlers.ofByteArray());
		}
		return response.statusCode();
	}

	public InputStream getInputStream() throws Exception {
		getResponseCode();
		return new ByteArrayInputStream(response.body());
	}

	public void disconnect() {
		response = null;
	}

	public static String consumeResponse(InputStream in) throws Exception {
		return Common.consumeResponse(in);
	}
}
