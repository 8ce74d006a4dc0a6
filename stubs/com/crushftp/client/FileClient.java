// Stand-in for the host program's client of file: URLs, on the local disk.
package com.crushftp.client;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.Vector;

public class FileClient extends GenericClient {

	public FileClient(String url, Vector logQueue) {
		super(url, logQueue);
	}

	public String login(String username, String password, String clientInfo) {
		log("Connected:" + url + " (" + clientInfo + ")");
		return "";
	}

	public void logout() {
		log("Logged out:" + url);
	}

	public boolean makedirs(String path) throws Exception {
		File_U f = new File_U(path);
		if (!f.mkdirs() && !f.isDirectory())
			throw new Exception("Unable to create folder:" + path);
		return true;
	}

	public Properties stat(String path) {
		File_U f = new File_U(path);
		if (!f.exists())
			return null;
		String p = f.getAbsolutePath().replace('\\', '/') + (f.isDirectory() ? "/" : "");
		Properties item = new Properties();
		item.put("url", "file:/" + p.replaceFirst("^/+", ""));
		item.put("name", f.getName());
		item.put("path", Common.all_but_last(p));
		item.put("size", String.valueOf(f.length()));
		item.put("modified", String.valueOf(f.lastModified()));
		item.put("type", f.isDirectory() ? "DIR" : "FILE");
		return item;
	}

	public InputStream download(String path, long startPos, long endPos, boolean binary) throws Exception {
		FileInputStream in = new FileInputStream(path);
		in.skip(startPos);
		return in;
	}

	public OutputStream upload(String path, long startPos, boolean truncate, boolean binary) throws Exception {
		if (truncate || startPos == 0)
			return new FileOutputStream(path);
		RandomAccessFile raf = new RandomAccessFile(path, "rw");
		raf.seek(startPos);
		return new FileOutputStream(raf.getFD()) {
			public void close() throws java.io.IOException {
				raf.close();
			}
		};
	}

	public boolean delete(String path) {
		return new File_U(path).delete();
	}

	public boolean rename(String from, String to, boolean overwrite) throws Exception {
		if (overwrite)
			Files.move(new File_U(from).toPath(), new File_U(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
		else
			Files.move(new File_U(from).toPath(), new File_U(to).toPath());
		return true;
	}

	public String doCommand(String command) {
		log("Command:" + command);
		return "";
	}
}
