// Stand-in for the host program's file class.
package com.crushftp.client;

public class File_U extends java.io.File {
	public File_U(String path) {
		super(path);
	}
}
