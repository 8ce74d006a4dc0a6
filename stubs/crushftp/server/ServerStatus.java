// Stand-in for the host program's server state: its settings, its run-time values and its
// event runner, which runs a saved job on this machine through the plug-in's Start.
package crushftp.server;

import CrushTask.Start;

import crushftp.handlers.SharedSessionReplicated;

import java.util.Properties;
import java.util.Vector;

public class ServerStatus {
	public static ServerStatus thisObj = new ServerStatus();
	public static Properties server_settings = new Properties();
	public static Properties server_info = new Properties();
	public Events events6 = new Events();

	public static Vector VG(String key) {
		return (Vector) server_settings.get(key);
	}

	public static Object siVG(String key) {
		return server_info.get(key);
	}

	public static void siPUT(String key, Object value) {
		server_info.put(key, value);
	}

	public static class Events {
		public void doEventPlugin(Properties jobInfo, Properties event, Object session, Vector items) {
			String name = event.getProperty("event_plugin_list", "").substring("Job:".length());
			try {
				Properties tracker = SharedSessionReplicated.runLocally(Start.loadJob(name), items, jobInfo);
				jobInfo.put("log", tracker.get("log"));
			} catch (Exception e) {
				jobInfo.put("errors", "" + e);
			}
		}
	}
}
