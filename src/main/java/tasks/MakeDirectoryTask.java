/*
 * Creates a directory at the destPath target for each item matching sourceFilter and passes the
 * input items on unchanged. With no input, a placeholder item built from destPath still yields one
 * directory and is dropped from the output afterwards. One client stays open while consecutive
 * targets share protocol, user, password, host and port, and it is logged out when that root
 * changes or the loop ends.
 */
package tasks;

import CrushTask.Start;

import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;
import com.crushftp.client.S3CrushClient;
import com.crushftp.client.VRL;

import java.util.Properties;
import java.util.Vector;

public class MakeDirectoryTask extends Task {

	public MakeDirectoryTask(Properties prefs, Vector items, Properties info,
			Vector threads) {
		super(prefs, items, info, threads);
	}

	/**
	 * Holds each VRL string created successfully, so a repeated target is skipped with no log
	 * entry or stat, for as long as this task object lives.
	 */
	Properties prior_creates = new Properties();

	public void run() {
		Properties fake_item = null;
		try {
			newItems = (Vector) items.clone();
			if (items.size() == 0) {
				// must create a fake source item, so we can generate an extra mkdir from the user varibles
				String destPath = replace_vars_line(prefs.getProperty("destPath"), info, info);
				fake_item = new Properties();
				fake_item.put("url", destPath);
				fake_item.put("name", "fake empty name");
				fake_item.put("the_file_name", "fake empty name");
				fake_item.put("the_file_path", new VRL(destPath).getPath());
				items.addElement(fake_item);
			}
			GenericClient c = null;
			String last_root = "";
			try {
				for (int x = 0; x < items.size(); x++) {
					Start.checkStatus(tracker, this);
					Properties item = (Properties) items.elementAt(x);
					lastItem = item;
					String url = item.getProperty("url");
					if (Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(url), false, 0)) {
						Start.checkStatus(tracker, this);
						String destUrl = replace_vars_line(prefs.getProperty("destPath"), item, info);
						destUrl = Common.dots(destUrl);
						// VRL's can't handle urls that start form other then the path ://
						if (destUrl.indexOf(":////") < 0) {
							destUrl = Common.replace_str(destUrl, "\\", "/");
							destUrl = Common.replace_str(destUrl, "://", ":\\\\");
							destUrl = Common.replace_str(destUrl, "//", "/");
							destUrl = Common.replace_str(destUrl, ":\\\\", "://");
						}
						VRL vrl = new VRL(destUrl);
	
						if (!prior_creates.containsKey("" + vrl)) {
							msg("MakeDirectory:" + vrl.safe());
	
							Properties tempPrefs = GenericClient.copyConnectionItems(item);
							
							String new_root = vrl.getProtocol()+":"+vrl.getUsername()+":"+vrl.getPassword()+":"+vrl.getHost()+":"+vrl.getPort();
							if (c == null || !last_root.equals(new_root)) {
								if (c != null) {
									c.logout();
								}
								this.drainLog();
								c = Common.getClientReplication(vrl.toString(), "CrushTask7", null, prefs.getProperty("name", ""));
								c.setupConfig(tempPrefs, item);
								setClientConfig(prefs, c, vrl);
								if (c instanceof S3CrushClient) {
									c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
								} else {
									c.login(vrl.getUsername(), vrl.getPassword(), "MakeDirectory");
								}
								last_root = new_root;
							}
	
							Start.checkStatus(tracker, this);
							try {
								c.makedirs(vrl.getPath());
								prior_creates.put("" + vrl, "");
							} catch (Exception e) {
								// An error whose text contains "exists" is ignored, but that path
								// is then not added to prior_creates.
								if (("" + e).toLowerCase().indexOf("exists") < 0)
									throw e;
							}
							log(true, "true", item);
							addStat(item, true);
							if (prefs.getProperty("process_first", "false")
									.equals("true")) {
								break;
							}
						}
					}
				}
			} finally {
				// try and close down the client, even on an exception
				if (c != null) c.logout();
				this.drainLog();
			}
		} catch (Exception e) {
			error = e;
			this.drainLog(true);
			msg(e);
			log(false, e.toString(), null);
			// On failure the item being handled is added to the output if it is not already there.
			if (newItems.indexOf(lastItem) < 0)
				newItems.addElement(lastItem);
		}
		if (fake_item != null)
			newItems.remove(fake_item);
	}
}
