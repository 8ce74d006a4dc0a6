// Stand-in for the host program's S3 client: it exists for the tasks' instanceof checks; no S3
// client is rebuilt here, and Common.getClientReplication never hands one out.
package com.crushftp.client;

public abstract class S3CrushClient extends GenericClient {
	protected S3CrushClient(String url) {
		super(url, null);
	}
}
