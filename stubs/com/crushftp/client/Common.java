// Stand-in for the host program's shared helpers (the server that loads the task plug-in).
package com.crushftp.client;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.mail.Folder;
import javax.mail.Session;
import javax.mail.Store;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Only a FILE URL gets a client in this stub, and any other protocol throws, whereas the host
 * program also hands out clients for its other protocols, such as S3.
 */
public class Common {
	public static Properties System2 = new Properties();
	public static ClassLoader common_classLoader = Common.class.getClassLoader();

	public static boolean do_search(String pattern, String text, boolean unused, int depth) {
		if (pattern == null || pattern.equals(""))
			return true;
		StringBuilder regex = new StringBuilder();
		for (char ch : pattern.toCharArray())
			regex.append(ch == '*' ? ".*" : ch == '?' ? "." : Pattern.quote(String.valueOf(ch)));
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(text == null ? "" : text).matches();
	}

	public static String url_decode(String s) {
		try {
			return URLDecoder.decode(replace_str(s, "+", "%2B"), "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	public static String url_encode(String s, String keep) {
		String out = URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
		for (char ch : keep.toCharArray())
			out = replace_str(out, URLEncoder.encode(String.valueOf(ch), StandardCharsets.UTF_8), String.valueOf(ch));
		return out;
	}

	public static String replace_str(String s, String find, String replace) {
		return s.replace(find, replace);
	}

	public static String dots(String s) {
		while (s.contains("/../") || s.contains("\\..\\"))
			s = s.replace("/../", "/").replace("\\..\\", "\\");
		return s.endsWith("/..") ? s.substring(0, s.length() - 2) : s;
	}

	public static String all_but_last(String s) {
		String trimmed = s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
		return trimmed.substring(0, trimmed.lastIndexOf('/') + 1);
	}

	public static String last(String s) {
		String trimmed = s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
		return trimmed.substring(trimmed.lastIndexOf('/') + 1);
	}

	public static GenericClient getClientReplication(String url, String header, Vector logVector, String name) throws Exception {
		if (new VRL(url).getProtocol().equals("FILE"))
			return new FileClient(url, logVector);
		throw new Exception("Unsupported protocol here: " + new VRL(url).getProtocol());
	}

	public static String encryptDecrypt(String s, boolean encrypt) {
		if (encrypt)
			return "ENC:" + Base64.encodeBytes(s.getBytes(StandardCharsets.UTF_8));
		return s.startsWith("ENC:") ? new String(Base64.decode(s.substring(4)), StandardCharsets.UTF_8) : s;
	}

	public static String makeBoundary(int len) {
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		SecureRandom random = new SecureRandom();
		StringBuilder sb = new StringBuilder();
		for (int x = 0; x < len; x++)
			sb.append(chars.charAt(random.nextInt(chars.length())));
		return sb.toString();
	}

	public static String consumeResponse(InputStream in) throws Exception {
		try (InputStream body = in) {
			return new String(body.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	public static Object readXMLObject(InputStream in) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return fromElement(factory.newDocumentBuilder().parse(in).getDocumentElement());
	}

	private static Object fromElement(Element e) {
		String type = e.getAttribute("type");
		if (!type.equals("properties") && !type.equals("vector"))
			return e.getTextContent();
		Properties p = new Properties();
		Vector v = new Vector();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element))
				continue;
			if (type.equals("vector"))
				v.addElement(fromElement((Element) n));
			else
				p.put(n.getNodeName(), fromElement((Element) n));
		}
		return type.equals("vector") ? v : p;
	}

	public static void writeXMLObject(String path, Object o, String rootName) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		doc.appendChild(toElement(doc, rootName, o));
		javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		try (OutputStream out = new FileOutputStream(path)) {
			t.transform(new DOMSource(doc), new StreamResult(out));
		}
	}

	private static Element toElement(Document doc, String name, Object o) {
		Element e = doc.createElement(name);
		if (o instanceof Properties) {
			e.setAttribute("type", "properties");
			Enumeration keys = ((Properties) o).keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement().toString();
				e.appendChild(toElement(doc, key, ((Properties) o).get(key)));
			}
		} else if (o instanceof Vector) {
			e.setAttribute("type", "vector");
			for (Object child : (Vector) o)
				e.appendChild(toElement(doc, name + "_subitem", child));
		} else {
			e.setTextContent(String.valueOf(o));
		}
		return e;
	}

	public static Properties connectIMAP(String host, int port, String protocol, String user, String pass, String inbox, boolean debug, boolean start_tls, boolean partialfetch, int fetchsize, Vector log, boolean readOnly) throws Exception {
		Properties props = new Properties();
		props.put("mail." + protocol + ".host", host);
		props.put("mail." + protocol + ".port", String.valueOf(port));
		props.put("mail." + protocol + ".starttls.enable", String.valueOf(start_tls));
		props.put("mail." + protocol + ".partialfetch", String.valueOf(partialfetch));
		props.put("mail." + protocol + ".fetchsize", String.valueOf(fetchsize));
		Session session = Session.getInstance(props);
		session.setDebug(debug);
		log.addElement("Connecting to " + protocol + "://" + host + ":" + port + " as " + user);
		Store store = session.getStore(protocol);
		store.connect(host, port, user, encryptDecrypt(pass, false));
		log.addElement("Connected, opening folder " + inbox);
		Folder folder = store.getFolder(inbox);
		folder.open(readOnly ? Folder.READ_ONLY : Folder.READ_WRITE);
		Properties result = new Properties();
		result.put("srcMailFolder", folder);
		result.put("mailStore", store);
		return result;
	}

	public static Properties ms_client_credential_grant_token(String clientId, String secret, String tenant, String scope) throws Exception {
		URLConnection urlc = URLConnection.openConnection(new VRL("https://login.microsoftonline.com/" + tenant + "/oauth2/v2.0/token"), new Properties());
		urlc.setRequestMethod("POST");
		urlc.setDoOutput(true);
		urlc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		byte[] form = ("client_id=" + url_encode(clientId, "") + "&client_secret=" + url_encode(secret, "") + "&scope=" + scope + "&grant_type=client_credentials").getBytes(StandardCharsets.UTF_8);
		urlc.setLength(form.length);
		urlc.getOutputStream().write(form);
		int code = urlc.getResponseCode();
		String result = consumeResponse(urlc.getInputStream());
		urlc.disconnect();
		if (code != 200)
			throw new Exception("Token request failed: " + code + " " + result);
		JSONObject obj = (JSONObject) JSONValue.parse(result);
		Properties token = new Properties();
		token.put("access_token", "" + obj.get("access_token"));
		token.put("expires_in", "" + obj.get("expires_in"));
		token.put("token_start", String.valueOf(System.currentTimeMillis()));
		return token;
	}
}
