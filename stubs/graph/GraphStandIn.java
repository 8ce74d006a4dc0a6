// Stand-in for the Microsoft Graph mail service and its sign-in, which can't be had here: an HTTP
// server on loopback serving a mailbox read from a JSON file, and writing each change back to it.
// It issues client-credential tokens (POST /<tenant>/oauth2/v2.0/token) to the client_id and
// client_secret the file names, and answers Graph calls under /v1.0/ that carry such a token:
// users, mailFolders and childFolders (hidden ones with includeHiddenFolders=true), messages
// ($top, $skip, $search, $filter isRead eq true|false, @odata.nextLink), attachments ($select,
// $value), PATCH isRead, POST copy and DELETE. Point the task at it with
// -Dredirect.graph.microsoft.com=http://127.0.0.1:<port> and the same for login.microsoftonline.com.
// Usage: GraphStandIn <port> <mailbox.json>
package graph;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class GraphStandIn {
	private final Path file;
	private final JSONObject mailbox;
	private final HttpServer server;
	private final Set<String> tokens = new HashSet<String>();
	private int nextId = 1;

	public GraphStandIn(int port, Path mailboxFile) throws IOException {
		file = mailboxFile;
		mailbox = (JSONObject) JSONValue.parse(Files.readString(mailboxFile));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		GraphStandIn s = new GraphStandIn(Integer.parseInt(args[0]), Path.of(args[1]));
		System.out.println("Graph stand-in on http://127.0.0.1:" + s.getPort() + " serving " + args[1]);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private static class Reply extends Exception {
		final int code;

		Reply(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		int code = 200;
		byte[] body;
		try {
			List<String> path = new ArrayList<String>();
			for (String segment : ex.getRequestURI().getPath().split("/"))
				if (!segment.isEmpty())
					path.add(segment);
			Map<String, String> query = new HashMap<String, String>();
			if (ex.getRequestURI().getRawQuery() != null)
				for (String pair : ex.getRequestURI().getRawQuery().split("&"))
					query.put(URLDecoder.decode(pair.split("=", 2)[0], StandardCharsets.UTF_8), pair.contains("=") ? URLDecoder.decode(pair.split("=", 2)[1], StandardCharsets.UTF_8) : "");
			String request = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Object result;
			if (path.size() == 4 && path.get(1).equals("oauth2") && path.get(3).equals("token"))
				result = token(request);
			else if (path.size() > 1 && path.get(0).equals("v1.0") && path.get(1).equals("users")) {
				if (!tokens.contains(("" + ex.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", "")))
					throw new Reply(401, "InvalidAuthenticationToken");
				result = graph(ex.getRequestMethod(), path.subList(2, path.size()), query, request, ex.getRequestURI().toString());
			} else
				throw new Reply(404, "No such resource");
			if (result instanceof byte[]) {
				body = (byte[]) result;
			} else {
				code = result == null ? 204 : ex.getRequestMethod().equals("POST") && !path.contains("oauth2") ? 201 : 200;
				body = result == null ? new byte[0] : JSONValue.toJSONString(result).getBytes(StandardCharsets.UTF_8);
			}
		} catch (Reply r) {
			code = r.code;
			// Errors here carry only a code, where Graph's error object also carries a message.
			body = ("{\"error\":{\"code\":" + JSONValue.toJSONString(r.getMessage()) + "}}").getBytes(StandardCharsets.UTF_8);
		} catch (RuntimeException e) {
			code = 400;
			body = ("{\"error\":{\"code\":" + JSONValue.toJSONString("" + e) + "}}").getBytes(StandardCharsets.UTF_8);
		}
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private JSONObject token(String form) throws Reply {
		Map<String, String> p = new HashMap<String, String>();
		for (String pair : form.split("&"))
			p.put(pair.split("=", 2)[0], URLDecoder.decode(pair.contains("=") ? pair.split("=", 2)[1] : "", StandardCharsets.UTF_8));
		// The scope is never checked and a token never expires here, though expires_in says 3600
		// seconds; the real sign-in service requires a scope and stops accepting a token once it
		// has expired.
		if (!"client_credentials".equals(p.get("grant_type")) || !("" + mailbox.get("client_id")).equals(p.get("client_id")) || !("" + mailbox.get("client_secret")).equals(p.get("client_secret")))
			throw new Reply(401, "invalid_client");
		String token = UUID.randomUUID().toString();
		tokens.add(token);
		JSONObject o = new JSONObject();
		o.put("token_type", "Bearer");
		o.put("expires_in", 3600L);
		o.put("access_token", token);
		return o;
	}

	private static JSONObject find(Object list, String key, String value) throws Reply {
		if (list instanceof JSONArray)
			for (Object o : (JSONArray) list)
				if (value.equals(((JSONObject) o).get(key)))
					return (JSONObject) o;
		throw new Reply(404, "ErrorItemNotFound");
	}

	private static JSONObject listing(List<?> values) {
		JSONObject o = new JSONObject();
		o.put("value", values);
		return o;
	}

	private static JSONArray array(JSONObject o, String key) {
		if (!(o.get(key) instanceof JSONArray))
			o.put(key, new JSONArray());
		return (JSONArray) o.get(key);
	}

	private Object graph(String method, List<String> path, Map<String, String> query, String request, String uri) throws Reply, IOException {
		JSONArray users = array(mailbox, "users");
		if (path.isEmpty())
			return listing(users);
		JSONObject user;
		try {
			user = find(users, "id", path.get(0));
		} catch (Reply r) {
			user = find(users, "userPrincipalName", path.get(0));
		}
		if (path.size() == 1)
			return user;
		if (!path.get(1).equals("mailFolders"))
			throw new Reply(404, "No such resource");
		JSONArray folders = array(user, "mailFolders");
		JSONObject folder = null;
		int i = 2;
		while (i < path.size() && (folder == null || path.get(i).equals("childFolders"))) {
			if (folder != null) {
				folders = array(folder, "childFolders");
				i++;
			}
			if (i == path.size())
				break;
			// Folders, here and as a copy's destinationId, are found by id only, so a well-known
			// name such as inbox works only if the mailbox file uses it as an id, while Graph
			// accepts well-known names in place of ids.
			folder = find(folders, "id", path.get(i++));
		}
		if (i == path.size()) {
			if (folder != null && !path.get(i - 1).equals("childFolders"))
				return folder;
			List<Object> shown = new ArrayList<Object>();
			for (Object f : folders)
				if (!Boolean.TRUE.equals(((JSONObject) f).get("isHidden")) || "true".equals(query.get("includeHiddenFolders")))
					shown.add(f);
			return listing(shown);
		}
		if (folder == null || !path.get(i).equals("messages"))
			throw new Reply(404, "No such resource");
		JSONArray messages = array(folder, "messages");
		if (i + 1 == path.size())
			return messages(folder, messages, query, uri);
		JSONObject message = find(messages, "id", path.get(i + 1));
		List<String> rest = path.subList(i + 2, path.size());
		if (rest.isEmpty()) {
			if (method.equals("DELETE")) {
				messages.remove(message);
				save();
				return null;
			}
			if (method.equals("PATCH")) {
				// Any property in the request body is merged into the message here, not only the
				// ones Graph lets a client update.
				message.putAll((JSONObject) JSONValue.parse(request));
				save();
			}
			return view(message, folder);
		}
		if (rest.get(0).equals("copy") && method.equals("POST")) {
			JSONObject target = findFolder(array(user, "mailFolders"), "" + ((JSONObject) JSONValue.parse(request)).get("destinationId"));
			JSONObject copy = (JSONObject) JSONValue.parse(message.toJSONString());
			copy.put("id", message.get("id") + "-copy" + nextId++);
			array(target, "messages").add(copy);
			save();
			return view(copy, target);
		}
		if (rest.get(0).equals("attachments")) {
			JSONArray attachments = array(message, "attachments");
			if (rest.size() == 1) {
				List<Object> shown = new ArrayList<Object>();
				// contentBytes is always left out of this listing, while Graph includes it for
				// file attachments unless $select leaves it out.
				for (Object a : attachments) {
					JSONObject view = new JSONObject();
					for (Object key : ((JSONObject) a).keySet())
						if (!key.equals("contentBytes"))
							view.put(key, ((JSONObject) a).get(key));
					view.put("size", (long) Base64.getDecoder().decode("" + ((JSONObject) a).get("contentBytes")).length);
					if (query.containsKey("$select"))
						view.keySet().retainAll(List.of(query.get("$select").split(",")));
					shown.add(view);
				}
				return listing(shown);
			}
			JSONObject attachment = find(attachments, "id", rest.get(1));
			if (rest.size() == 3 && rest.get(2).equals("$value"))
				return Base64.getDecoder().decode("" + attachment.get("contentBytes"));
		}
		throw new Reply(404, "No such resource");
	}

	private JSONObject findFolder(JSONArray folders, String id) throws Reply {
		for (Object o : folders) {
			JSONObject f = (JSONObject) o;
			if (id.equals(f.get("id")))
				return f;
			try {
				return findFolder(array(f, "childFolders"), id);
			} catch (Reply r) {
				// not under this folder
			}
		}
		throw new Reply(404, "ErrorInvalidIdMalformed");
	}

	private static JSONObject view(JSONObject message, JSONObject folder) {
		JSONObject view = new JSONObject();
		view.putAll(message);
		view.remove("attachments");
		view.put("parentFolderId", folder.get("id"));
		view.put("hasAttachments", message.get("attachments") instanceof JSONArray && !((JSONArray) message.get("attachments")).isEmpty());
		return view;
	}

	private JSONObject messages(JSONObject folder, JSONArray messages, Map<String, String> query, String uri) {
		String search = query.getOrDefault("$search", "").replace("\"", "").toLowerCase();
		// A $filter other than isRead eq true or false is ignored and lets every message through,
		// and $search matches only subject and body text, whereas Graph applies or rejects other
		// filters and also searches the sender.
		String filter = query.getOrDefault("$filter", "").replace(" ", "");
		List<Object> matching = new ArrayList<Object>();
		for (Object o : messages) {
			JSONObject m = (JSONObject) o;
			String text = (m.get("subject") + " " + ((JSONObject) m.getOrDefault("body", new JSONObject())).get("content")).toLowerCase();
			if (!text.contains(search) || filter.startsWith("isReadeq") && !filter.equals("isReadeq" + Boolean.TRUE.equals(m.get("isRead"))))
				continue;
			matching.add(view(m, folder));
		}
		int top = Integer.parseInt(query.getOrDefault("$top", "10"));
		int skip = Integer.parseInt(query.getOrDefault("$skip", "0"));
		JSONObject page = listing(new ArrayList<Object>(matching.subList(Math.min(skip, matching.size()), Math.min(skip + top, matching.size()))));
		if (skip + top < matching.size()) {
			String base = uri.replaceAll("[?&]\\$skip=\\d+", "");
			page.put("@odata.nextLink", "https://graph.microsoft.com" + base + (base.contains("?") ? "&" : "?") + "$skip=" + (skip + top));
		}
		return page;
	}

	private void save() throws IOException {
		Files.writeString(file, mailbox.toJSONString());
	}
}
