/*
 * Loads or saves a cache, which is a serialized Vector kept at a URL built from the cache_folder
 * and cache_name prefs, with variables filled in from the first item. In read mode it downloads
 * the file, deserializes it through a class filter and stores the vector in info under "cache_"
 * plus the cache name. In any other mode it takes that vector back from info and writes it through
 * a temp file that is then renamed. When there are no items, a placeholder item is added so
 * variable replacement has something to use, and it is removed at the end.
 */
package tasks;

import CrushTask.Start;

import com.crushftp.client.Common;
import com.crushftp.client.File_U;
import com.crushftp.client.GenericClient;
import com.crushftp.client.S3CrushClient;
import com.crushftp.client.VRL;

import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Properties;
import java.util.Vector;

public class FindCacheTask extends Task {

	public FindCacheTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	/**
	 * Only primitives and classes from the bootstrap loader (getClassLoader() returns null) pass,
	 * with arrays unwrapped to their element type first. A Vector of JDK types is accepted, and
	 * any class loaded by an application loader is rejected. Checks that carry no class, such as
	 * depth or reference counts, are left UNDECIDED.
	 */
	private static ObjectInputFilter.Status checkCacheClass(ObjectInputFilter.FilterInfo filterInfo) {
		Class cl = filterInfo.serialClass();
		if (cl == null) return ObjectInputFilter.Status.UNDECIDED;
		while (cl.isArray()) cl = cl.getComponentType();
		if (cl.isPrimitive() || cl.getClassLoader() == null) return ObjectInputFilter.Status.ALLOWED;
		return ObjectInputFilter.Status.REJECTED;
	}

	@Override
	public void run() {
		Properties fake_item=null;
		try {
			// reset newItems to the passed in items for new tasks
			newItems = (Vector) items.clone();
			if (items.size() == 0 ) {
				fake_item = new Properties();
				fake_item.put("url", "virtual://nothing");// this is just a virtual local item, so don't bother calculating a URL
				fake_item.put("name", "fake empty name");// this is just a virtual local item, so don't bother calculating a name
				fake_item.put("the_file_name", "fake empty name");// this is just a virtual local item, so don't bother calculating a name
				fake_item.put("the_file_path", "/nothing/");// this is just a virtual local item, so don't bother calculating a name
				items.addElement(fake_item);
			}
			Properties item = (Properties)items.elementAt(0);
			String url2 = replace_vars_line(prefs.getProperty("cache_folder")+prefs.getProperty("cache_name"), item, info);
			if( url2.startsWith("/") ) {
				url2 = "file:/" + url2;
			}
			if( url2.indexOf(":////") < 0 ) {
				url2 = com.crushftp.client.Common.replace_str(url2, "\\", "/");
				url2 = com.crushftp.client.Common.replace_str(url2, "://", ":\\\\");
				url2 = com.crushftp.client.Common.replace_str(url2, "//", "/");
				url2 = com.crushftp.client.Common.replace_str(url2, ":\\\\", "://");
			}
			VRL vrl = new VRL(url2);
			msg("FindCache:" + vrl.safe());
			Properties tempPrefs = GenericClient.copyConnectionItems((Properties) items.get(0));
			GenericClient c = com.crushftp.client.Common.getClientReplication(vrl.toString(), "CrushTask7", null, prefs.getProperty("name", ""));
			setClientConfig(prefs, c, vrl);
            c.setupConfig(tempPrefs, null);
            if (c instanceof S3CrushClient){
            	c.login(vrl.getUsername(), vrl.getPassword(),Common.all_but_last(vrl.getPath()));
            }else {
            	c.login(vrl.getUsername(), vrl.getPassword(), "FindCacheTask");
            }
            
			Start.checkStatus(tracker, this);
			Vector listCache = null;
			try {
				if (prefs.getProperty("cache_mode", "read").equals("read")) {
					// A missing cache file gives an empty vector, but that vector is not put into
					// info.
					if (c.stat(vrl.getPath()) == null) {
						listCache = new Vector();
					} else {
						try (InputStream in = c.download(vrl.getPath(), 0, -1, true)) {
							ObjectInputStream ois = new ObjectInputStream(in);
							ois.setObjectInputFilter(FindCacheTask::checkCacheClass);
							// The filter installed above is checked during readUnshared. A stream
							// holding a null object yields an empty vector on the next lines.
							listCache = (Vector) ois.readUnshared();
							ois.close();
						}
						if( listCache == null ) {
							listCache = new Vector();
						}
						info.put("cache_" + prefs.getProperty("cache_name"), listCache);
					}
				} else {
					// Write mode only saves a vector that an earlier read put into info under the
					// same cache name. If there is none, nothing is written.
					listCache = (Vector) info.get("cache_" + prefs.getProperty("cache_name"));
					if (listCache != null) {
						synchronized (listCache) {
							VRL vrl_tmp = new VRL(replace_vars_line(prefs.getProperty("cache_folder")+prefs.getProperty("cache_name"), item, info));
							if (vrl_tmp.getProtocol().equalsIgnoreCase("FILE")){
								new File_U(vrl_tmp.getPath()).exists();
							}
							// Writing to ".tmp" first leaves the existing cache file in place if
							// serialization fails. In that case the temp file is deleted and the
							// error is rethrown.
							ObjectOutputStream oos = new ObjectOutputStream(c.upload(vrl.getPath()+".tmp", 0, true, true));
							try {
								oos.writeUnshared(listCache);
								oos.flush();
								oos.reset();
							} catch (Exception e) {
								oos.close();
								c.delete(vrl.getPath()+".tmp");
								throw e;
							}
							oos.close();
							// For file URLs the old file is deleted locally. For other protocols
							// it is deleted through the client, and only if stat finds it.
							if (vrl_tmp.getProtocol().equalsIgnoreCase("FILE")){
								new File_U(vrl_tmp.getPath()).delete();
							}
							else if (c.stat(vrl.getPath()) != null) {
								c.delete(vrl.getPath());
							}
							if (!c.rename(vrl.getPath()+".tmp", vrl.getPath(),true))
								throw new Exception("Rename of temp cache file to real name failed! " + vrl.safe() + ".tmp");
						}
					}
				}
				addStat(item,true);
			} catch (Exception e) {
				// Exceptions whose text contains "exists" are swallowed, which skips addStat. Any
				// other exception logs out and is recorded by the outer catch.
				if ((e + "").toLowerCase().indexOf("exists") < 0) {
					c.logout();
					throw e;
				}
			}
			
			c.logout();

		} catch (Exception e) {
			drainLog(true);
			error = e;
			msg(e);
			log(false, e.toString(), null);
		}
		// Removing the placeholder restores the caller's items vector to its original contents.
		if( fake_item != null ) {
			// remove the fake item again
			items.remove(fake_item);
		}
	}
}
